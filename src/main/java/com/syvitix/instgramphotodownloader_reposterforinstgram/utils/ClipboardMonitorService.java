/*
 * Runs as a foreground service that watches the clipboard and, for each copied post link, fetches
 * the post's JSON and queues its media with the system DownloadManager. onStartCommand posts the
 * ongoing notification with a Stop action, then installs the clipboard listener and a
 * download-complete receiver. A Stop intent instead saves auto-download as off, tells the activity
 * and ends the service. The listener rewrites the link to ask for the JSON form, follows one 301
 * redirect, and hands a successful response to getItem, which picks a video or image URL per item
 * for startDownload. Each queued download id is kept in mDownloadList, and the receiver posts a
 * "done" notification once that list empties.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.utils;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.model.Edge;
import com.syvitix.instgramphotodownloader_reposterforinstgram.model.InstaItem;
import com.syvitix.instgramphotodownloader_reposterforinstgram.retrofit.ApiService;
import com.syvitix.instgramphotodownloader_reposterforinstgram.retrofit.RetroClient;
import com.syvitix.instgramphotodownloader_reposterforinstgram.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClipboardMonitorService extends Service {

    private ClipboardManager mClipboardManager;
    /**
     * Last parsed response body, overwritten by every getItem call.
     */
    private InstaItem mInstaItem;
    private DownloadManager mDownloadManager;
    /**
     * Id of the most recently enqueued download; the same value is also appended to mDownloadList.
     */
    private Long mDownloadRefId;
    /**
     * Download ids still in progress: startDownload adds them and the completion receiver removes
     * them, so the success notification waits until every queued file has finished.
     */
    private ArrayList<Long> mDownloadList = new ArrayList<>();
    /**
     * Extra key carrying the monitoring state in the local broadcast; it is only ever sent as
     * false.
     */
    public static final String STATUS = "status";
    /**
     * Action of the local broadcast that sendMessageToActivity sends when the Stop action ends
     * monitoring.
     */
    public static final String NOTIFICATION_STATUS = "notificationStatus";


    File imageRoot = new File(Environment.getExternalStorageDirectory()
            + "/Instgram Photo Downloader");

    /**
     * Action put on the notification's Stop intent so onStartCommand can tell a stop request from
     * a normal start.
     */
    private static final String ACTION_STOP = "actionStop";

    /**
     * Added in onStartCommand and removed in onDestroy; it fires on every primary clip change,
     * whatever the clip holds.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

        @Override
        public void onPrimaryClipChanged() {

            CharSequence textToPaste = getText(mClipboardManager.getPrimaryClip());
            // String.valueOf turns a missing clip text into the string "null", so a request is
            // still made with it.
            String link = String.valueOf(textToPaste);



            // Drops any query and appends __a=1 so the endpoint returns JSON; for example
            // "p/abc/?igshid=x" becomes "p/abc/?__a=1", and "p/abc/" also becomes "p/abc/?__a=1".
            if (link.contains("?")) {
                String cutVal = link.substring(0, link.indexOf("?"));
                link = cutVal + "?__a=1";

            } else {
                link = link + "?__a=1";
            }

            ApiService apiService = RetroClient.getApiService();

            Call<InstaItem> call = apiService.getMyJSON(link);
            // enqueue runs the request off the calling thread; network failures are ignored
            // without any message.
            call.enqueue(new Callback<InstaItem>() {
                @Override
                public void onResponse(@NonNull Call<InstaItem> call, @NonNull Response<InstaItem> response) {
                    // A 301 redirect is followed once: the Location header is cut at its "?" and
                    // re-requested with __a=1 through getFinalUrl.
                    if (response.code() == 301) {
                        String keyValue = response.headers().get("location"); // Get header in response
                        if (keyValue != null && keyValue.length() > 0) {
                            try {
                                // If the header has no "?", indexOf returns -1 and substring
                                // throws, which the catch turns into a toast.
                                String cutVal = keyValue.substring(0, keyValue.indexOf("?"));
                                keyValue = cutVal + "?__a=1";
                                Call<InstaItem> call2 = apiService.getFinalUrl(keyValue);
                                call2.enqueue(new Callback<InstaItem>() {
                                    @Override
                                    public void onResponse(@NonNull Call<InstaItem> call2, @NonNull Response<InstaItem> response2) {
                                        if (response2.isSuccessful()) {
                                            getItem(response2);
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<InstaItem> call2, @NonNull Throwable t) {
                                    }
                                });
                            } catch (StringIndexOutOfBoundsException e) {
                                Toast.makeText(ClipboardMonitorService.this, "Copy a valid url to download"
                                        , Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    // A 301 is outside the 2xx range, so only direct successes reach getItem here;
                    // redirected posts are handled by the nested callback.
                    if (response.isSuccessful()) {
                        getItem(response);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<InstaItem> call, @NonNull Throwable t) {
                }
            });
        }
    };


    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Stop action reaches the service through this intent. The choice is
        // kept and the activity is told monitoring is off before the service stops.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_STOP)) {
            new SessionManager(this).setAutoDownload(false);
            sendMessageToActivity();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;

        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String NOTIFICATION_CHANNEL_ID = "InstantSaver";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ClipboardMonitorService.this, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(getString(R.string.inst_save_active));
        builder.setContentText(getString(R.string.copy_to_download));

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);
        // The Stop button sends ACTION_STOP back to this same service, where it takes the
        // early-return branch above.
        Intent stopIntent = new Intent(this, ClipboardMonitorService.class);
        stopIntent.setAction(ACTION_STOP);
        builder.addAction(new NotificationCompat.Action(android.R.color.transparent,
                getString(R.string.stop), PendingIntent.getService(this, 0, stopIntent, 0)));

        // On API 26 and later the channel must exist before startForeground posts to it; creating
        // an existing channel id again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // The ongoing notification uses id 1 and the completion notice uses id 2, so neither
        // replaces the other.
        startForeground(1, builder.build());

        // The download manager is fetched before the listener is added, because the listener's
        // downloads go through startDownload, which uses it.
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (mClipboardManager != null) {
            // Removing first keeps a repeated start command from registering the same listener
            // twice.
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
            mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }

        // A repeated start command replaces the receiver instead of adding a second one.
        if (mOnDownloadComplete != null) {
            unregisterReceiver(mOnDownloadComplete);
        }
        mOnDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The long extra is boxed, so this removes by value rather than by index; an id
                // not in the list, such as the -1 default, leaves the list unchanged.
                mDownloadList.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
                if (mDownloadList.isEmpty()) {
                    /**** CREATE NOTIFICATION ****/
                    String NOTIFICATION_CHANNEL_ID = "InstantSaver";

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ClipboardMonitorService.this, NOTIFICATION_CHANNEL_ID);
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                    builder.setContentTitle(getString(R.string.successfully_downloaded));
                    builder.setContentText(getString(R.string.download_success));
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                    NotificationManagerCompat managerCompat = NotificationManagerCompat.from(ClipboardMonitorService.this);
                    managerCompat.notify(2, builder.build());
                }
            }
        };

        registerReceiver(mOnDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Creates the "InstantSaver" channel that the ongoing and the "done" notifications post to.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("InstantSaver",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * Tells the activity, through LocalBroadcastManager, that monitoring has stopped, with STATUS
     * set to false.
     */
    private void sendMessageToActivity() {
        Intent intent = new Intent(NOTIFICATION_STATUS);
        intent.putExtra(STATUS, false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding.
        return null;
    }

    /**
     * Null until the first start command, replaced on each later one, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mOnDownloadComplete;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations are undone here so clipboard changes and download broadcasts no
        // longer reach a destroyed service.
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }

        if (mOnDownloadComplete != null) {
            unregisterReceiver(mOnDownloadComplete);
        }

    }

    /**
     * Queues one download per media item: each child of a multi-item post, or the single top-level
     * media when there are no children.
     */
    private void getItem(Response<InstaItem> response) {


        mInstaItem = response.body();
        if (mInstaItem == null) {
            return;
        }

        // edgeSidecarToChildren is present for multi-item posts; a null or empty edge list falls
        // back to the top-level media.
        if (mInstaItem.graphql.shortcodeMedia.edgeSidecarToChildren != null) {

            List<Edge> edges = mInstaItem.graphql.shortcodeMedia.edgeSidecarToChildren.edges;
            if (edges != null && edges.size() > 0) {

                for (Edge edge : edges) {
                    if (edge.node.isVideo) {
                        startDownload(edge.node.videoUrl, "InstVideos");
                    } else {
                        // Images take the URL at index 2 of displayResources, so at least three
                        // resources must be present.
                        startDownload(edge.node.displayResources.get(2).src, "InstImages");
                    }
                }

            } else {
                if (mInstaItem.graphql.shortcodeMedia.isVideo) {

                    startDownload(mInstaItem.graphql.shortcodeMedia.videoUrl, "InstVideos");
                } else {

                    startDownload(mInstaItem.graphql.shortcodeMedia.displayResources.get(2).src, "InstImages");
                }
            }

        } else {
            if (mInstaItem.graphql.shortcodeMedia.isVideo) {

                startDownload(mInstaItem.graphql.shortcodeMedia.videoUrl, "InstVideos");

            } else {

                startDownload(mInstaItem.graphql.shortcodeMedia.displayResources.get(2).src, "InstImages");
            }
        }
    }

    /**
     * Queues url with DownloadManager over Wi-Fi or mobile data and records its id in
     * mDownloadList for the completion receiver.
     */
    private void startDownload(String url, String folder) {

        Uri photoUri = Uri.parse(url);
        // The file name is the text after the last "/", query included; for "a/b/c.jpg?x=1" it is
        // "c.jpg?x=1".
        String fileName = url.substring(url.lastIndexOf("/") + 1);

        DownloadManager.Request request = new DownloadManager.Request(photoUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(getString(R.string.downloading_files));
        request.setDescription(getString(R.string.downloading) + fileName);
        request.setVisibleInDownloadsUi(true);
        // Files land under the public external-storage folder "Instgram Photo Downloader", in the
        // InstImages or InstVideos subfolder.
        request.setDestinationInExternalPublicDir("Instgram Photo Downloader", folder + "/" + fileName);
        mDownloadRefId = mDownloadManager.enqueue(request);
        mDownloadList.add(mDownloadRefId);
    }


    private CharSequence getText(ClipData clipData) {
        // Returns the first clip item coerced to text, or null when there is no clip or it has no
        // items.
        return clipData != null && clipData.getItemCount() > 0 ? clipData.getItemAt(0).coerceToText(this) : null;
    }


}
