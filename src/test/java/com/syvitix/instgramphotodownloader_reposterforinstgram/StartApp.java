/*
 * Drives a full launch of MainActivity under Robolectric and reports what a user would see.
 * Control runs in a fixed order. The activity is set up, each service it asked for is built and
 * started, and the main looper is drained. The screen's texts and pixels are then taken. Only
 * after that is an optional link put on the clipboard, and the queued downloads are polled until
 * their number stops changing.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvitix.instgramphotodownloader_reposterforinstgram.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a launcher would: runs MainActivity, starts the
 * services it asks for, prints the texts of its screen and saves the screen to target/screen.png.
 * With -Dlink=ADDRESS the address is copied to the clipboard, as a user would, and the downloads
 * that the app queues are printed. Run: mvn -B test -Dtest=StartApp [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The same MAIN/LAUNCHER intent a launcher sends; setup() takes the activity through
        // create, start, resume and becoming visible.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        // Robolectric only records startService calls, so this loop builds and starts each
        // recorded service itself, with flags 0 and start id 1, until none are left.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type.asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            System.out.println("service started: " + type.getSimpleName());
        }
        // Runs the work the activity and services posted to the main thread, so the screen is read
        // in its settled state.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("--- screen ---");
        printTexts(root);
        // createBitmap throws if the width or height is 0, so the decor view must already be laid
        // out.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());

        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
            ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
            // Starting at -1, a count no real request total can equal, keeps the first poll from
            // counting as quiet.
            int count = -1;
            // the post server answers on other threads; its callbacks come back to the main looper
            for (int quiet = 0; quiet < 10; ) {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                // Any change resets quiet to 0. With a steady count of 0, the first poll moves
                // count from -1 to 0 and ten more equal polls end the loop: at least eleven polls,
                // about 2.2 seconds.
                quiet = downloads.getRequestCount() == count ? quiet + 1 : 0;
                count = downloads.getRequestCount();
            }
            System.out.println("--- downloads queued for " + link + ": " + count + " ---");
            // Requests are read by id from 0 up to count minus one.
            for (long id = 0; id < count; id++) {
                DownloadManager.Request request = downloads.getRequest(id);
                System.out.println(shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
            }
        }
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView in layout order, buttons
     * included. A view that is not VISIBLE returns before its children, so its whole subtree is
     * skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
