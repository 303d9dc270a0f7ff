/*
 * Grid of saved images from the InstImages folder, with a banner ad and a multi-select delete
 * mode. onResume rebuilds the GridViewAdapter from a fresh newest-first scan each time the screen
 * returns, so any selection is dropped. showDeleteButton starts selection mode and shows the bar
 * with delete and close actions. deleteAll asks for confirmation and deletes the selected files,
 * and hideDeleteButton clears the adapter's selection and hides the bar.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.adapter.GridViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class PicActivity extends AppCompatActivity {

    /**
     * Points straight at the image folder, unlike MainActivity, which keeps the base folder and
     * adds the subfolder.
     */
    File imageRoot = new File(Environment.getExternalStorageDirectory() + "/Instgram Photo Downloader/InstImages");
    private RecyclerView mRecyclerView;
    /**
     * True while the selection bar is shown; hideDeleteButton acts only when it is set.
     */
    public boolean mSelectionActive = false;
    private AdView mAdView;
    private GridViewAdapter mGridViewAdapter;
    private LinearLayout mSelectionLayout;
    private TextView mDeleteAll, mCancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_images);

        // Set a Toolbar to replace the ActionBar.
        Toolbar imgtoolbar = findViewById(R.id.imgtoolbar);
        setSupportActionBar(imgtoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        imgtoolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        MobileAds.initialize(this, getResources().getString(R.string.app_id));

        // Initialize AdView.
        mAdView = findViewById(R.id.adViewImg);

// Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

// Load an ad into the AdView.
        mAdView.loadAd(adRequest);
        mRecyclerView = findViewById(R.id.rvImages);
        // Grid of three columns.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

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
    }

    /**
     * Passes straight to the adapter, which exists only after onResume has run.
     */
    public void selectAll() {
        mGridViewAdapter.selectAll();
    }

    private void closeButton() {
        hideDeleteButton();
    }

    private void deleteAll() {
        final Context context = this;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(R.string.confirm_delete);
        alertDialogBuilder.setPositiveButton(R.string.delete_caps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Each selected path is removed from the adapter only when its file is deleted, so
                // a file that is missing or fails to delete stays in the grid.
                for (String str : mGridViewAdapter.getSelectedItem()) {
                    File toDelete = new File(str);
                    if (toDelete.exists()) {
                        if (toDelete.delete()) {
                            mGridViewAdapter.removeItem(str);
                        }
                    }
                }
                dialog.dismiss();
                // Both dialog buttons end selection mode, whatever the outcome of the deletions.
                hideDeleteButton();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel_caps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                hideDeleteButton();
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Button colours are set on show because getButton returns the dialog's buttons only once
        // it is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
            }
        });
        alertDialog.show();
    }

    public void showDeleteButton() {
        // Sets the flag that hideDeleteButton checks before it resets the selection.
        mSelectionActive = true;
        mSelectionLayout.setVisibility(View.VISIBLE);
    }

    public void hideDeleteButton() {
        // When not in selection mode this has no effect, so the adapter's selection is not reset a
        // second time.
        if (mSelectionActive) {
            mGridViewAdapter.resetSelection();
            mSelectionActive = false;
            mSelectionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on each resume picks up files added or removed while away, and discards
        // any earlier selection.
        mGridViewAdapter = new GridViewAdapter(this, getAllImages());

        mRecyclerView.setAdapter(mGridViewAdapter);

    }

    private ArrayList<String> getAllImages() {

        ArrayList<String> aList_img = new ArrayList<>();

        final File Dir = new File(imageRoot + File.separator);
        // A missing folder yields an empty list; unlike MainActivity, this does not create it.
        if (!Dir.exists()) {
            return new ArrayList<>();
        }

        final File[] listFile;
        // If listFiles returns null, Arrays.asList throws before the loop, so the caught case
        // returns the list while it is still empty.
        listFile = Dir.listFiles();
        try {
            ArrayList<File> temp = new ArrayList<File>(Arrays.asList(listFile));
            temp = sortByDate(temp);
            for (File aListFile : temp) {

                if (aListFile.getName().toLowerCase().endsWith(".jpeg") || aListFile.getName().toLowerCase().endsWith(".png") || aListFile.getName().toLowerCase().endsWith(".gif") || aListFile.getName().toLowerCase().endsWith(".jpg")) {
                    // Paths are kept as strings; deleteAll later builds File objects from these
                    // same strings.
                    aList_img.add(aListFile.getPath());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return aList_img;
    }

    public ArrayList<File> sortByDate(ArrayList<File> array) {

        Collections.sort(array, new Comparator<File>() {
            @Override
            public int compare(final File object1, final File object2) {
                return sortByDate(object1, object2);
            }
        });

        return array;
    }

    // Newest files first.
    static int sortByDate(File o1, File o2) {
        // Worked case: o1 at 500 and o2 at 800 gives -300, which maps to 1 and places the older o1
        // after o2.
        long i1 = o1.lastModified() - o2.lastModified();
        return i1 >= 0 ? i1 > 0 ? -1 : 0 : 1;
    }

}
