/*
 * Robolectric tests for ClipboardMonitorService. They copy text to the clipboard and let the
 * service fetch post JSON from the local PostServer. They then check the DownloadManager requests
 * it queues, its notifications and its Stop action. The PostServer is started lazily by post(),
 * which also sets the "post.server" system property that is the app's base address. copy() then
 * polls and idles the main looper until the expected number of requests appears.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;

import postserver.PostServer;

@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorServiceTest {

    /**
     * Static, so one server on one free port serves every test in this class; it is started on
     * first use and never stopped here.
     */
    private static PostServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests address requests by id 0, 1, 2, so they assume each test's downloads are numbered from
     * 0.
     */
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** An address on the post server over the sample posts, which is also the app's base address. */
    private static String post(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the JDK pick a free port.
            server = new PostServer(0, new File("stubs/postserver/posts"));
            // The base address ends in "/", so it must be set before the service needs it.
            System.setProperty("post.server", server.address() + "/");
        }
        return server.address() + path;
    }

    private ServiceController<ClipboardMonitorService> startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(ClipboardMonitorService.class).create().startCommand(0, 1);
    }

    /** Copies the text as a user would and lets the requests run; returns the downloads queued. */
    private int copy(String text, int expected) throws InterruptedException {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", text));
        // Polls at most 40 times at 50 ms, about 2 s. With expected 3 it stops once three requests
        // exist. With expected 0 it always runs all 40 rounds, giving any stray request time to
        // show up.
        for (int i = 0; i < 40 && (expected == 0 || downloads.getRequestCount() < expected); i++) {
            Thread.sleep(50);
            // Runs the callbacks posted to the main thread, such as the queueing of a download.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count is cumulative, so a second copy that queues one more file returns 2.
        return downloads.getRequestCount();
    }

    private void assertQueued(long id, String source, String destination) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(source, request.getUri().toString());
        // The failure message is the actual path.
        assertTrue(request.getDestination().getPath(),
                request.getDestination().getPath().endsWith("/Instgram Photo Downloader/" + destination));
    }

    @Test
    public void copiedPhotoAndVideoLinksQueueTheirMediaIntoTheirFolders() throws Exception {
        startService();
        assertEquals(1, copy(post("/p/Bphoto1/?utm_source=ig_web_copy_link"), 1));
        // Of the 640, 750 and 1080 sources the server lists for a photo, the 1080 one is expected.
        assertQueued(0, post("/media/1080/Bphoto1/photo1.jpg"), "InstImages/photo1.jpg");

        assertEquals(2, copy(post("/p/Bvideo1/?utm_source=ig_web_copy_link"), 2));
        assertQueued(1, post("/media/1080/Bvideo1/clip1.mp4"), "InstVideos/clip1.mp4");
    }

    @Test
    public void multiItemLinkWithoutFinalSlashFollowsTheRedirectAndQueuesEveryChild() throws Exception {
        startService();
        // With no final slash the server answers 301 to /p/Balbum1/?__a=1. Its three children come
        // in name order, so they get ids 0, 1 and 2.
        assertEquals(3, copy(post("/p/Balbum1"), 3));
        assertQueued(0, post("/media/1080/Balbum1/a_photo.jpg"), "InstImages/a_photo.jpg");
        assertQueued(1, post("/media/1080/Balbum1/b_photo.png"), "InstImages/b_photo.png");
        assertQueued(2, post("/media/1080/Balbum1/c_clip.mp4"), "InstVideos/c_clip.mp4");
    }

    @Test
    public void textThatIsNoLinkAndUnknownPostsQueueNothing() throws Exception {
        // Starts the server and sets the base address before the service starts and before plain
        // text, which calls no post(), is copied.
        post("/");
        startService();
        assertEquals(0, copy("just some words", 0));
        assertEquals(0, copy(post("/p/Bnothing/?utm_source=x"), 0));
        // An unknown post answers 404 both with and without the final slash.
        assertEquals(0, copy(post("/p/Bnothing"), 0));
    }

    @Test
    public void doneNotificationWaitsForEveryDownloadAndTheOngoingOneIsUp() throws Exception {
        startService();
        assertNotNull(notifications.getNotificationChannel("InstantSaver"));
        // The ongoing notification has id 1; the done notification, checked below, has id 2.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.inst_save_active), shadowOf(ongoing).getContentTitle());

        assertEquals(3, copy(post("/p/Balbum1/"), 3));
        for (long id = 0; id < 3; id++) {
            // The done notification must stay absent until the third completion is broadcast.
            assertNull(shadowOf(notifications).getNotification(2));
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification done = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.successfully_downloaded), shadowOf(done).getContentTitle());
    }

    /** Runs the service the screen started, then taps the Stop action of its ongoing notification. */
    private ServiceController<ClipboardMonitorService> startedByTheScreenThenStopped() throws Exception {
        // Uses the intent MainActivity started, so the caller must build the activity first.
        ServiceController<ClipboardMonitorService> service = Robolectric.buildService(
                ClipboardMonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Sends the notification's first action. The service intent it starts is delivered below
        // as start id 2.
        shadowOf(notifications).getNotification(1).actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void stopActionTurnsTheSwitchOffAndStopsTheService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<ClipboardMonitorService> service = startedByTheScreenThenStopped();

        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(((Switch) activity.findViewById(R.id.sb_md)).isChecked());
        assertFalse(new SessionManager(app).getAutoDownload());
        // The stop must reach the system as a stopService for this class.
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopActionWithTheScreenClosedStopsTheServiceAndIsKept() throws Exception {
        // The screen is fully destroyed before the service starts, so the Stop action has no
        // switch to update.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ServiceController<ClipboardMonitorService> service = startedByTheScreenThenStopped();

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(new SessionManager(app).getAutoDownload());
    }
}
