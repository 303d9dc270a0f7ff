/*
 * Shows the saved images from the InstImages folder on external storage as a swipeable full-screen
 * pager, opening at the page given by the launching intent's "position" extra. onCreate sets up
 * the toolbar back arrow and the ads, then setSliderLayout builds a newest-first path list through
 * getAllImages and sortByDate and hands it to ImageSliderAdapter. The share and delete menu
 * actions both turn the pager's current item back into a path through fileModelArrayList, so that
 * list and the pager index are the shared state. Deletion goes through a confirmation dialog whose
 * callbacks are the static deleteConfirmed and colorDialogButtons. Leaving through back bumps a
 * counter in preferences and shows an interstitial ad when one has loaded.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.adapter.ImageSliderAdapter;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class PicGalleryActivity extends AppCompatActivity {

    private ImageSliderAdapter mImageSliderAdapter;
    /**
     * Absolute image paths in page order, newest first. Page i of the pager shows entry i, and the
     * same list object is passed to ImageSliderAdapter.
     */
    ArrayList<String> fileModelArrayList;
    /**
     * Index of the page to open first, taken from the "position" extra. It is 0 when the extra is
     * absent.
     */
    int intentFilePosition;
    ViewPager mSlider;
    private AdView mAdView;
    public InterstitialAd mInterstitialAd;
    AlertDialog alertDialogue;
    String TAG = "Image Gallery Activity";
    File file, listFile[];
    String intentFileName;
    File imageRoot = new File(Environment.getExternalStorageDirectory()
            + "/Instgram Photo Downloader");
    TextView txtSlider;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullview);

        Toolbar toolbar = findViewById(R.id.fulltoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar arrow goes through onBackPressed rather than finish, so the ad counter also
        // runs for this exit.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The SDK is initialised with the app id before either ad below is requested.
        MobileAds.initialize(this, getResources().getString(R.string.app_id));
        mAdView = findViewById(R.id.adViewFull);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The interstitial is requested up front so that it may be ready by the time onBackPressed
        // checks isLoaded.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        setSliderLayout();
    }


    private void setSliderLayout() {

        // The index is read before the list is built and is used unchecked as a page number in
        // that newest-first list.
        intentFilePosition = getIntent().getIntExtra("position", 0);
        fileModelArrayList = getAllImages();
        mSlider = findViewById(R.id.slider);
        mImageSliderAdapter = new ImageSliderAdapter(this, fileModelArrayList);
        mSlider.setAdapter(mImageSliderAdapter);
        // setCurrentItem follows setAdapter because the pager can only move to a page the adapter
        // supplies.
        mSlider.setCurrentItem(intentFilePosition);

    }


    private ArrayList<String> getAllImages() {

        ArrayList<String> fileModels = new ArrayList<>();
        String path = Environment
                .getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path + "/Instgram Photo Downloader/InstImages/");
        // Creates the folder on first run so that listing it has a directory to read.
        if (!file.exists()) {
            file.mkdirs();
        }
        try {

            // listFiles returns null when the folder can't be read. Arrays.asList then throws
            // NullPointerException, which the catch below turns into an empty list.
            ArrayList<File> fileArrayList = new ArrayList<>(Arrays.asList(file.listFiles()));
            fileArrayList = sortByDate(fileArrayList);
            for (File singleFile : fileArrayList) {
                // Matching is on the lower-cased name, so "Shot.JPG" passes through ".jpg". Files
                // with any other extension are skipped, and the newest-first order from sortByDate
                // is kept.
                if (singleFile.getName().toLowerCase().endsWith(
                        ".jpeg")
                        || singleFile.getName().toLowerCase().endsWith(
                        ".png")
                        || singleFile.getName().toLowerCase().endsWith(".gif")
                        || singleFile.getName().toLowerCase()
                        .endsWith(".jpg")) {
                    fileModels.add(singleFile.getPath());
                }


            }


            return fileModels;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    public ArrayList<File> sortByDate(ArrayList<File> files) {
        Collections.sort(files, new Comparator<File>() {
            public int compare(File object1, File object2) {
                return PicGalleryActivity.sortByDate(object1, object2);
            }
        });
        return files;
    }

    // Newest files first
    static int sortByDate(File object1, File object2) {
        // Orders by lastModified in reverse. A file stamped 200 against one stamped 100 gives -1,
        // so the 200 file sorts first. Equal stamps give 0, and Collections.sort is stable, so
        // those files keep their listing order.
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



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_detail, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Share sends the image on the page now showing. The MIME type is fixed to image/png
        // whatever the file's extension.
        if (itemId == R.id.action_share) {
            File file = new File(fileModelArrayList.get(mSlider.getCurrentItem()));
            // The authority has to match a FileProvider declared for the app, otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri path = FileProvider.getUriForFile(PicGalleryActivity.this,
                    "com.syvitix.instgramphotodownloader_reposterforinstgram.provider", file);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, path);
            startActivity(Intent.createChooser(sendIntent, "Share image via..."));

            return true;
        } else if (itemId == R.id.action_delete) {
            // The file is fixed when Delete is tapped and is declared final so that the Yes
            // listener can capture it.
            final File file = new File(fileModelArrayList.get(mSlider.getCurrentItem()));
            alertDialogue = new AlertDialog.Builder(
                    this).create();
            alertDialogue.setTitle(Constants.titleConfirm);
            alertDialogue.setMessage("Are you sure to delete this Image ?");
            alertDialogue.setCancelable(true);

            // Button colours are set in onShow because getButton returns the buttons only once the
            // dialog has been shown.
            alertDialogue.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    colorDialogButtons(PicGalleryActivity.this, alertDialogue, dialog);
                }
            });

            alertDialogue.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            deleteConfirmed(PicGalleryActivity.this, file, dialog, which);
                        }
                    });

            alertDialogue.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            alertDialogue.dismiss();
                        }
                    });

            alertDialogue.show();
            // The window exists only after show, so centring happens here.
            alertDialogue.getWindow().setGravity(Gravity.CENTER);

        }

        // Both handled branches also fall through to the superclass, so the Delete branch returns
        // its result too.
        return super.onOptionsItemSelected(item);
    }

    public static void deleteConfirmed(PicGalleryActivity activity, File file, DialogInterface dialog, int which) {

        // A file that is already gone only gets its path toasted and a media scan. The pager is
        // left unchanged.
        if
                (!file.exists()) {
            Toast.makeText(activity.getApplicationContext(), file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            // The scan broadcast tells the media store to re-check this path, so galleries drop or
            // refresh the entry.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } else if
                (file.delete()) {
            Toast.makeText(activity.getApplicationContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // The page removed is the pager's current item when Yes is tapped, not an index saved
            // when the menu opened.
            activity.mImageSliderAdapter.removeView(activity.mSlider.getCurrentItem());
            // Removing the last image leaves nothing to show, so the activity closes.
            if (activity.mImageSliderAdapter.getCount() <= 0) {
                activity.finish();
            }

        } else {
            // A failed delete leaves the page in place and shows the error string.
            Toast.makeText(activity.getApplicationContext(), R.string.couldnot_delete_file, Toast.LENGTH_SHORT).show();
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }

        // The dialog is dismissed on every path, including both failure branches.
        dialog.dismiss();

    }


    /**
     * Colours both dialog buttons the same holo blue. It is called from onShow because the buttons
     * don't exist earlier.
     */
    public static void colorDialogButtons(PicGalleryActivity activity, AlertDialog alertDialogue, DialogInterface dialog) {
        Button b = alertDialogue.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextColor(activity.getResources().getColor(android.R.color.holo_blue_dark));

        Button c = alertDialogue.getButton(AlertDialog.BUTTON_POSITIVE);
        c.setTextColor(activity.getResources().getColor(android.R.color.holo_blue_dark));
    }



    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first, and the ad then appears over whatever screen
        // comes back.
        super.onBackPressed();
        try {
            // getPreferences is private to this activity, so the counter is kept per activity
            // under "ad_count_val".
            int adCount = this.getPreferences(Context.MODE_PRIVATE).getInt("ad_count_val", 0);
            adCount++;
            // The count wraps at 100. A stored 100 becomes 101 here and is reset to 1.
            if (adCount > 100) {
                adCount = 1;
            }
            this.getPreferences(Context.MODE_PRIVATE).edit().putInt("ad_count_val", adCount).commit();
            // Any int modulo 1 is 0, so the ad is shown on every back press once it has loaded.
            if (adCount % 1 == 0) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is forwarded the activity's resume, pause and destroy so that it stops and
        // releases its work along with the screen.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }
}
