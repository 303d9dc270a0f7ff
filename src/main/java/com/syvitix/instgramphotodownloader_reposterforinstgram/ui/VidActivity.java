/*
 * Lists the saved videos from the InstVideos folder on external storage in a three-column grid and
 * lets the user delete a multi-selection. The grid adapter is rebuilt in onResume from
 * getAllVideos, so the folder is read again, newest first, each time the screen returns to the
 * front. Selection mode is held in the mSelectionActive flag together with the visibility of the
 * selection bar. showDeleteButton turns both on, and hideDeleteButton turns them off and clears
 * the adapter's selection. The delete-all action asks for confirmation, then the static deleteAll
 * removes each selected file from disk and from the adapter.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.adapter.VideoGridViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class VidActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    /**
     * True while the selection bar is visible. It is public and is set only through
     * showDeleteButton and hideDeleteButton.
     */
    public boolean mSelectionActive = false;
    private VideoGridViewAdapter mGridViewAdapter;
    private LinearLayout mSelectionLayout;
    private TextView mDeleteAll, mCancel;
    private AdView mAdView;
    File imageRoot = new File(Environment
            .getExternalStorageDirectory()
            + "/Instgram Photo Downloader/InstVideos");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_images);

        Toolbar toolbar = findViewById(R.id.imgtoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        MobileAds.initialize(this, getResources().getString(R.string.app_id));
        mAdView = findViewById(R.id.adViewImg);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mSelectionLayout = findViewById(R.id.selectionLayout);
        mDeleteAll = findViewById(R.id.deleteAll);
        mCancel = findViewById(R.id.closeButton);
        mDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAll();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeButton();
            }
        });


        mRecyclerView = findViewById(R.id.rvImages);
        // The grid has three columns. Its adapter is attached in onResume rather than here.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

    }

    /**
     * Forwards to the adapter, which holds the selection set.
     */
    public void selectAll() {
        mGridViewAdapter.selectAll();
    }

    private void closeButton() {
        hideDeleteButton();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on every resume picks up files added or removed while the screen was away,
        // and it also drops any earlier selection.
        mGridViewAdapter = new VideoGridViewAdapter(this, getAllVideos());
        mRecyclerView.setAdapter(mGridViewAdapter);
    }

    private void deleteAll() {

        // Deletion happens only from the positive button. The negative button leaves every file in
        // place and just ends selection mode.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete);
        builder.setPositiveButton(R.string.delete_caps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VidActivity.deleteAll(VidActivity.this, dialog, which);
            }
        });
        builder.setNegativeButton(R.string.cancel_caps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VidActivity.cancelDelete(VidActivity.this, dialog, which);
            }
        });

        // The dialog is built from the builder first so that the OnShowListener can reach its
        // buttons once they exist.
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                colorDialogButtons(VidActivity.this, alert, arg0);
            }
        });
        alert.show();
    }

    public static void deleteAll(VidActivity activity, DialogInterface dialog, int which) {
        // Only paths whose file existed and was actually deleted are removed from the adapter. A
        // missing or undeletable file stays in the grid.
        for (String s : activity.mGridViewAdapter.getSelectedItem()) {
            File file = new File(s);
            if (file.exists()) {
                if (file.delete()) {
                    activity.mGridViewAdapter.removeItem(s);
                }
            }
        }
        dialog.dismiss();
        // Ends selection mode, which also clears the adapter's selection set.
        activity.hideDeleteButton();
    }

    public static void cancelDelete(VidActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.hideDeleteButton();

    }

    /**
     * The negative button takes the primary colour and the positive button takes green. This must
     * run after show, because that is when getButton starts returning the buttons.
     */
    public static void colorDialogButtons(VidActivity activity, AlertDialog alert, DialogInterface arg0) {
        Button b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        Button c = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        c.setTextColor(activity.getResources().getColor(R.color.green));
    }

    /**
     * Called to enter selection mode. It sets the flag that hideDeleteButton checks.
     */
    public void showDeleteButton() {
        mSelectionActive = true;
        mSelectionLayout.setVisibility(View.VISIBLE);
    }

    public void hideDeleteButton() {
        // The flag guard means closing when selection mode is not active touches neither the
        // adapter nor the layout.
        if (mSelectionActive) {
            mGridViewAdapter.resetSelection();
            mSelectionActive = false;
            mSelectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the image gallery, a missing folder is not created here and the result is simply an
     * empty list.
     */
    private ArrayList<String> getAllVideos() {
        ArrayList<String> fileModels = new ArrayList<>();
        File file = new File(imageRoot + File.separator);
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try {
            // listFiles can return null. The resulting NullPointerException is caught and the
            // empty list built so far is returned.
            ArrayList<File> fileArrayList = new ArrayList<>(Arrays.asList(file.listFiles()));
            fileArrayList = sortByDate(fileArrayList);
            for (File singleFile : fileArrayList) {
                // Only names ending in .mp4 or .avi, checked in lower case, are kept, in
                // newest-first order.
                if (singleFile.getName().toLowerCase().endsWith(".mp4")
                        || singleFile.getName().toLowerCase().endsWith(".avi")) {
                    fileModels.add(singleFile.getPath());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return fileModels;
    }

    /**
     * Sorts in place by the static comparator below and returns the same list.
     */
    public ArrayList<File> sortByDate(ArrayList<File> files) {
        Collections.sort(files, new Comparator<File>() {
            public int compare(File object1, File object2) {
                return VidActivity.sortByDate(object1, object2);
            }
        });
        return files;
    }

    // Newest files first
    static int sortByDate(File object1, File object2) {
        // Newer lastModified sorts first. Stamps 300 and 150 give -1, so the 300 file leads, and
        // equal stamps keep their listing order.
        long returnValue = 0;
        if (object1.lastModified() > object2.lastModified()) {
            returnValue = -1;
        } else if (object1.lastModified() == object2.lastModified()) {
            returnValue = 0;
        } else if (object1.lastModified() < object2.lastModified()) {
            returnValue = 1;
        }
        return (int) returnValue;
    }


}
