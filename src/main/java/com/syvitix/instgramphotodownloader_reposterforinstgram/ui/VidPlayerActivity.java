/*
 * Plays the saved videos from the InstVideos folder full screen, one at a time, starting at the
 * index passed in the "position" extra that start puts on the intent. onCreate reads the
 * newest-first list from getAllVideos, clamps mPosition with checkVideoPosition and starts
 * playback. mPosition is the cursor shared by the completion callback playNext, the controller's
 * next and previous listeners and the repost action. When a video ends, playback moves on by
 * itself and halts after the last one, while the next button at the end closes the screen. A back
 * press counts visits in this activity's preferences and shows an interstitial once it has loaded.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class VidPlayerActivity extends AppCompatActivity {
    VideoView myVideoView;
    private int mPosition;
    /**
     * Absolute video paths, newest first. mPosition indexes into this list.
     */
    ArrayList<String> savefiles = new ArrayList<>();
    int type;
    File imageRoot = new File(Environment
            .getExternalStorageDirectory()
            + "/Instgram Photo Downloader/InstVideos");

    /**
     * Builds the intent this screen reads, with "position" as an int index into the newest-first
     * video list.
     */
    public static void start(Context context, int position) {
        Intent intent = new Intent(context, VidPlayerActivity.class);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    /**
     * Loaded in onCreate and shown from onBackPressed only if isLoaded reports true.
     */
    public InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Toolbar toolbar = findViewById(R.id.vidtoolbar);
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

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        myVideoView = findViewById(R.id.myvideoview);
        // A missing extra gives 0, the newest video.
        mPosition = getIntent().getIntExtra("position", 0);
        savefiles = getAllVideos();

        MediaController mediaController = new MediaController(this);
        // The controller is anchored to the video view and drives it as its media player.
        mediaController.setAnchorView(myVideoView);
        mediaController.setMediaPlayer(myVideoView);
        // Clamping happens before the list is indexed, so a stale or out-of-range position lands
        // on a real entry when there is one.
        checkVideoPosition();
        Uri video = null;
        // With no videos, mPosition stays at 0 and get(0) throws, so finish is requested.
        try {
            video = Uri.parse(savefiles.get(mPosition));
        } catch (IndexOutOfBoundsException e) {
            finish();
        }
        myVideoView.setMediaController(mediaController);
        myVideoView.setVideoURI(video);
        myVideoView.start();
        // When a clip ends, playNext moves to the following one.
        myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VidPlayerActivity.playNext(VidPlayerActivity.this, mp);
            }
        });
        // The argument order is next, then previous, as setPrevNextListeners expects.
        mediaController.setPrevNextListeners(onClickListenerNext, onClickListenerPrevious);

    }


    private void setMediaController() {

        MediaController mediaController = new MediaController(VidPlayerActivity.this);
        myVideoView.setMediaController(mediaController);


    }

    private String getViewSrc() {
        savefiles.clear();
        filename = getIntent().getExtras().getString("position").substring(getIntent().getExtras().getString("position").lastIndexOf("/") + 1);
        savefiles.add(filename);
        return getIntent().getExtras().getString("position");
    }

    String filename;

    // Plays the next video when the current one finishes
    public static void playNext(VidPlayerActivity activity, MediaPlayer mp) {
        // With 3 videos and mPosition at 2, this makes 3, which fails the size check, so mPosition
        // returns to 2 and playback stays stopped on the last clip.
        activity.mPosition = activity.mPosition + 1;
        if (activity.mPosition < activity.savefiles.size()) {
            activity.myVideoView.setVideoURI(Uri.parse((activity.savefiles.get(activity.mPosition))));
            activity.myVideoView.start();
            return;
        }
        activity.mPosition = activity.savefiles.size() - 1;
    }

    private View.OnClickListener onClickListenerNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike automatic advance, pressing next past the last clip closes the screen.
            mPosition = mPosition + 1;
            if (mPosition < savefiles.size()) {
                try {
                    myVideoView.setVideoURI(Uri.parse((savefiles.get(mPosition))));
                    myVideoView.start();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                mPosition = savefiles.size() - 1;
                finish();
            }
        }
    };


    private View.OnClickListener onClickListenerPrevious = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // At the first clip, mPosition drops to -1 and is reset to 0 without restarting the
            // video.
            mPosition = mPosition - 1;
            if (mPosition >= 0) {
                try {
                    myVideoView.setVideoURI(Uri.parse((savefiles.get(mPosition))));
                    myVideoView.start();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                mPosition = 0;

            }
        }

    };


    /**
     * Clamps mPosition into the list. For example, size 5 and position 7 give 4, a negative value
     * gives 0, and an empty list gives 0.
     */
    private void checkVideoPosition() {
        if (savefiles.size() == 0) {
            mPosition = 0;
        } else if (mPosition >= savefiles.size()) {
            mPosition = savefiles.size() - 1;
        } else if (mPosition < 0) {
            mPosition = 0;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.repost, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_repost) {
            // Keeps mPosition within the list before it is used.
            checkVideoPosition();
            File file = new File(savefiles.get(mPosition));
            Uri video = FileProvider.getUriForFile(VidPlayerActivity.this,
                    "com.syvitix.instgramphotodownloader_reposterforinstgram.provider", file);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, video);
            startActivity(Intent.createChooser(sendIntent,"Share Video via..."));
        }
        // The repost branch also falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // The activity is finished first, then the ad is shown over the screen that comes back.
        super.onBackPressed();
        try {
            int value = this.getPreferences(Context.MODE_PRIVATE)
                    .getInt("ad_count_val", 0);
            ++value;
            // Wraps at 100 back to 1, so a stored 100 becomes 1.
            if (value > 100) {
                value = 1;
            }
            this.getPreferences(Context.MODE_PRIVATE).edit()
                    .putInt("ad_count_val", value).commit();
            // Because value modulo 1 is always 0, every back press tries to show the ad, and it
            // appears if it has loaded.
            if (value % 1 == 0) {
                if (this.mInterstitialAd.isLoaded()) {
                    this.mInterstitialAd.show();
                }
            }
        } catch (Exception e) {
            // Do Nothing
        }
    }

    private ArrayList<String> getAllVideos() {
        ArrayList<String> fileModels = new ArrayList<>();
        File videoRoot = new File(imageRoot + File.separator);
        // Creates the folder so that the listing below has a directory to read on first run.
        if (!videoRoot.exists()) {
            videoRoot.mkdirs();
        }

        try {
            // A null from listFiles makes Arrays.asList throw, and the catch returns an empty
            // list.
            ArrayList<File> fileArrayList = new ArrayList<>(Arrays.asList(videoRoot.listFiles()));
            fileArrayList = sortByDate(fileArrayList);
            for (File singleFile : fileArrayList) {
                // Keeps only .mp4 and .avi names, compared in lower case, in the sorted order.
                if (singleFile.getName().toLowerCase().endsWith(".mp4") || singleFile.getName().toLowerCase().endsWith(".avi")) {
                    fileModels.add(singleFile.getPath());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return fileModels;
    }

    /**
     * Sorts the list in place, newest first, using the static comparator, and hands back the same
     * list.
     */
    public ArrayList<File> sortByDate(ArrayList<File> files) {
        Collections.sort(files, new Comparator<File>() {
            public int compare(File object1, File object2) {
                return VidPlayerActivity.sortByDate(object1, object2);
            }

        });
        return files;
    }

    // Newest files first
    static int sortByDate(File object1, File object2) {
        // Reverse lastModified order. A file at 500 against one at 400 gives -1 and goes first,
        // and ties give 0.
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
