/*
 * Home screen with a navigation drawer, banner and interstitial ads, an auto-download switch and a
 * newest-first list of saved images and videos. onCreate sets everything up once. The switch saves
 * its state through SessionManager and starts or stops ClipboardMonitorService, and a local
 * broadcast from that service pushes its status back into the switch. A system receiver posts a
 * notification when DownloadManager reports finished downloads. onResume rescans the media folders
 * under imageRoot, merges and re-sorts them, and rebuilds the list each time the screen returns.
 * Tapping the Instagram icon shows an interstitial if one is loaded and opens Instagram after it
 * closes, or opens Instagram at once otherwise.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.adapter.PicAdapter;
import com.syvitix.instgramphotodownloader_reposterforinstgram.model.InstaItem;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.AppPreferences;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.ClipboardMonitorService;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Package name used both to test whether the app is installed and to get its launch intent.
     */
    public static final String INSTA_PACKAGE_ID = "com.instagram.android";
    ImageView imgOpenInstagram;
    /**
     * Base folder for saved media; getAllImages and getAllVideos read its InstImages and
     * InstVideos subfolders.
     */
    File imageRoot = new File(Environment.getExternalStorageDirectory() + "/Instgram Photo Downloader");
    Switch switchButton;
    TextView txtRecycler;
    InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private DownloadManager mDownloadManager;
    private Long mDownloadRefId;
    private InstaItem mInstaItem;
    private ClipboardManager mClipboardManager;
    private BroadcastReceiver mOnDownloadComplete, mMessageReceiver;
    private Intent mServiceIntent;
    private SessionManager mSessionManager;
    /**
     * Ids of downloads still in flight; the completion receiver removes each finished id and
     * notifies only when none remain.
     */
    private ArrayList<Long> mDownloadList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The app id comes from resources and must be set before the banner and interstitial
        // requests below are loaded.
        MobileAds.initialize(this, getResources().getString(R.string.app_id));

        // Initialize AdView.
        mAdView = findViewById(R.id.adView);

// Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

// Load an ad into the AdView.
        mAdView.loadAd(adRequest);
// Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
        AdRequest request = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(request);


        mServiceIntent = new Intent(this, ClipboardMonitorService.class);
        mSessionManager = new SessionManager(this);


        txtRecycler = findViewById(R.id.txtRecyclerView);
        imgOpenInstagram = findViewById(R.id.imgOpenInstagram);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        switchButton = findViewById(R.id.sb_md);

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSessionManager.setAutoDownload(true);
                    startService(mServiceIntent);
                } else {
                    mSessionManager.setAutoDownload(false);
                    stopService(mServiceIntent);
                }
            }
        });

        // The change listener is attached before the stored state is applied, so a saved true both
        // re-saves the setting and starts the service; a saved false on an unchecked switch fires
        // nothing.
        switchButton.setChecked(mSessionManager.getAutoDownload());

        // setChecked here also runs the switch's change listener, so a status of false from the
        // service both stores auto-download as off and calls stopService; a missing extra counts
        // as false.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean status = intent.getBooleanExtra(ClipboardMonitorService.STATUS, false);
                switchButton.setChecked(status);
            }
        };

        // Registered through LocalBroadcastManager, so it only hears broadcasts sent inside this
        // app; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(ClipboardMonitorService.NOTIFICATION_STATUS));


        imgOpenInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showads();
                // The listener is set after show() returns, but the ad closes later, so Instagram
                // opens only once the user dismisses it.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        boolean installed = appInstalledOrNot(INSTA_PACKAGE_ID);

                        if (installed) {
                            Intent sendIntent1 = getPackageManager().getLaunchIntentForPackage(INSTA_PACKAGE_ID);
                            sendIntent1.putExtra("my_text", "This is my text to send.");
                            startActivity(sendIntent1);
                        } else {
                            Toast.makeText(MainActivity.this, "plese install instgram first", Toast.LENGTH_LONG).show();

                            Toast.makeText(MainActivity.this, "Please Install Instagram first to save photos and videos", Toast.LENGTH_LONG).show();

                            // A shown interstitial cannot be shown again, so a new one is
                            // requested for the next tap.
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }
                });
            }
        });


        // The launch is counted before showRateAppDialogIfNeeded reads the count, so this launch
        // is part of the comparison.
        AppPreferences.getInstance(getApplicationContext()).incrementLaunchCount();
        showRateAppDialogIfNeeded();

        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);


        mOnDownloadComplete = new BroadcastReceiver() {

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {

                // getLongExtra returns a primitive long, which boxes to Long and selects
                // remove(Object), so the id is removed by value rather than used as an index; a
                // missing extra gives -1, which matches no id.
                mDownloadList.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L));
                if (mDownloadList.isEmpty()) {
                    String CHANNEL_ID = "InstantSaver";
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this, CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                    R.mipmap.ic_launcher))
                            .setContentTitle(getString(R.string.successfully_downloaded))
                            .setContentText(getString(R.string.download_success))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity.this);
                    // A fixed id of 2 means later completions replace this notification instead of
                    // stacking new ones.
                    notificationManager.notify(2, mBuilder.build());
                }
            }
        };
        registerReceiver(mOnDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void showRateAppDialogIfNeeded() {
        boolean showDialog = AppPreferences.getInstance(
                getApplicationContext()).getAppRate();
        int launchCount = AppPreferences.getInstance(
                getApplicationContext()).getLaunchCount();

        // Exact equality means the prompt shows only on the launch where the count is 3; higher
        // counts never show it unless Ask later resets the count.
        if (showDialog && launchCount == 3) {
            AlertDialog alertDialog = createAppRatingDialog(
                    getString(R.string.rate_app_title),
                    getString(R.string.rate_app_message)
            );
            alertDialog.show();
        }
    }

    /**
     * Builds the rating dialog without showing it. Rate opens the store page and turns the rate
     * flag off, so the prompt stops for good. Ask later resets the launch count so the equal-to-3
     * test can be met again after more launches.
     */
    private AlertDialog createAppRatingDialog(String title, String message) {
        return new AlertDialog.Builder(MainActivity.this)
                .setPositiveButton(getString(R.string.dialog_app_rate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme needs a store app; without one, startActivity throws
                        // ActivityNotFoundException and the web listing is opened instead.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        AppPreferences.getInstance(getApplicationContext()).setAppRate(false);
                    }
                })
                .setNeutralButton(getString(R.string.dialog_ask_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppPreferences.getInstance(
                                getApplicationContext()).resetLaunchCount();
                    }
                })
                .setMessage(message)
                .setTitle(title)
                .create();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each branch starts an activity or an outside intent. After any item, known or not, the
     * drawer closes and true marks the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_image) {
            startActivity(new Intent(MainActivity.this, PicActivity.class));

        } else if (id == R.id.nav_videos) {

            startActivity(new Intent(MainActivity.this, VidActivity.class));
        } else if (id == R.id.nav_use) {
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));

        } else if (id == R.id.nav_invite) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().
                    getString(R.string.share_subject));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, this.getResources().
                    getString(R.string.share_data) + " http://play.google.com/store/apps/details?id="
                    + this.getPackageName());
            try {
                startActivity(Intent.createChooser(sharingIntent, this.getResources().
                        getString(R.string.share_with)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } else if (id == R.id.nav_rate) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }

        } else if (id == R.id.nav_more) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
        } else if (id == R.id.nav_privacy) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://apps.example/p/privacy-policy.html")));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Takes a package name; getPackageInfo throws NameNotFoundException when nothing by that name
     * is installed, which becomes false.
     */
    private boolean appInstalledOrNot(String url) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sets a new adapter with the given list on each call; an empty list hides the RecyclerView
     * and shows the empty-state text instead.
     */
    private void circularImageRecyclerView(final ArrayList<File> finalPhotoLIst) {
        RecyclerView card_recycler_view = findViewById(R.id.imgRecyclerView);

        card_recycler_view.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        card_recycler_view.setAdapter(new PicAdapter(this, finalPhotoLIst));

        if (finalPhotoLIst.size() == 0) {
            card_recycler_view.setVisibility(View.GONE);
            txtRecycler.setVisibility(View.VISIBLE);
        } else {
            card_recycler_view.setVisibility(View.VISIBLE);
            txtRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Images and videos are each sorted on their own, so the merged list is sorted again to
        // interleave them; files changed at 300, 200 and 100 end up in that order whatever their
        // type.
        ArrayList<File> photoLIst = new ArrayList<>();
        photoLIst.addAll(getAllImages());
        photoLIst.addAll(getAllVideos());
        final ArrayList<File> finalPhotoLIst = sortByDate(photoLIst);

        circularImageRecyclerView(finalPhotoLIst);


        // Resume the AdView.
        if (mAdView != null) {
            mAdView.resume();
        }
        // A fresh request on every resume means showads usually finds an ad ready.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause the AdView.
        if (mAdView != null) {
            mAdView.pause();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy the AdView.
        if (mAdView != null) {
            mAdView.destroy();
        }

        // Both receivers registered in onCreate are removed here so the system no longer holds
        // this activity through them.
        if (mOnDownloadComplete != null) {
            unregisterReceiver(mOnDownloadComplete);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    private ArrayList<File> getAllImages() {


        ArrayList<File> aList_img = new ArrayList<>();

        final File Dir = new File(imageRoot + File.separator + "InstImages/");
        // The folder is created when absent so the listing below finds a directory on first run.
        if (!Dir.exists()) {
            Dir.mkdirs();

        }

        final File[] listFile;
        // listFiles returns null when the path cannot be listed; Arrays.asList then throws
        // NullPointerException, which the catch turns into an empty list.
        listFile = Dir.listFiles();
        try {
            ArrayList<File> temp = new ArrayList<File>(Arrays.asList(listFile));
            temp = sortByDate(temp);
            for (File aListFile : temp) {

                // Lower-casing makes the match case-insensitive, so PHOTO.JPG is kept while a
                // .webp file is skipped.
                if (aListFile.getName().toLowerCase().endsWith(".jpeg") || aListFile.getName().toLowerCase().endsWith(".png") || aListFile.getName().toLowerCase().endsWith(".gif") || aListFile.getName().toLowerCase().endsWith(".jpg")) {
                    aList_img.add(aListFile);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            aList_img = new ArrayList<>();
        }

        return aList_img;


    }

    public ArrayList<File> sortByDate(ArrayList<File> array) {

        // Sorts the given list in place and returns that same list.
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
        // Worked case: o1 changed at 2000 and o2 at 1000 gives 1000, which maps to -1 and puts o1
        // first; equal times give 0; an older o1 gives 1.
        long i1 = o1.lastModified() - o2.lastModified();
        return i1 >= 0 ? i1 > 0 ? -1 : 0 : 1;
    }

    private ArrayList<File> getAllVideos() {

        ArrayList<File> aList_vid = new ArrayList<>();

        // Same approach as getAllImages, with only .mp4 and .avi names kept.
        final File Dir = new File(imageRoot + File.separator + "InstVideos/");
        if (!Dir.exists()) {
            Dir.mkdirs();
        }

        final File[] listFile;
        listFile = Dir.listFiles();
        try {
            ArrayList<File> temp = new ArrayList<File>(Arrays.asList(listFile));
            temp = sortByDate(temp);
            for (File aListFile : temp) {

                if (aListFile.getName().toLowerCase().endsWith(".mp4") || aListFile.getName().toLowerCase().endsWith(".avi")) {
                    aList_vid.add(aListFile);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            aList_vid = new ArrayList<>();
        }

        return aList_vid;

    }

    /**
     * Returns the first clip item as text, coerced from a URI or intent if needed; null when the
     * clip is null or has no items.
     */
    private CharSequence getText(ClipData clip) {
        CharSequence text = null;
        if (clip != null && clip.getItemCount() > 0) {
            text = clip.getItemAt(0).coerceToText(this);
        }
        return text;
    }

    public void showads() {
        // With an ad ready, only the ad is shown here; Instagram opens from the listener's
        // onAdClosed.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {


            // With no ad loaded, Instagram opens at once, or the user is told to install it.
            boolean installed = appInstalledOrNot(INSTA_PACKAGE_ID);

            if (installed) {
                Intent sendIntent = getPackageManager().getLaunchIntentForPackage(INSTA_PACKAGE_ID);
                sendIntent.putExtra("my_text", "This is my text to send.");
                startActivity(sendIntent);
            } else {
                Toast.makeText(MainActivity.this, "plese install instgram first", Toast.LENGTH_LONG).show();

                Toast.makeText(MainActivity.this, "Please Install Instagram first to save photos and videos", Toast.LENGTH_LONG).show();

            }


        }
    }
}
