/*
 * Checks MainActivity under Robolectric through its views and what it asks the framework to do.
 * The areas covered are the saved-media list, the auto-download switch and its clipboard service,
 * opening Instagram, the rate dialog's launch counting, the drawer items and Back, and the
 * how-to-use screen. Each test first arranges files, installed packages or preferences, then
 * builds fresh activities with launch(). It then reads the started services and activities, toasts
 * and dialogs back from Robolectric's shadows. The static helpers saved and field are shared with
 * SavedMediaTest.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;

import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.AppPreferences;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.ClipboardMonitorService;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application for the running test; its shadow records the activities and
     * services started or stopped through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates an empty file in the given folder under external storage and sets its modified time
     * in milliseconds, which the screens sort by; 1_000_000L is 1000 seconds after the epoch.
     */
    static File saved(String folder, String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Instgram Photo Downloader/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Reads a private field by name, searching the owner's class and then each superclass. The
     * loop has no end test, so a name found nowhere ends in a NullPointerException once
     * getSuperclass passes Object. The unchecked cast lets the caller's variable type choose T,
     * and a wrong type fails with ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return (T) f.get(owner);
                }
            }
        }
    }

    /**
     * Each call builds a new activity through the full start-up, so each call counts as one launch
     * for the rate dialog.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsSavedImagesAndVideosNewestFirstOrTheEmptyText() throws Exception {
        // Nothing is saved yet, so the empty text shows and the list is hidden.
        MainActivity empty = launch();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtRecyclerView).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.imgRecyclerView).getVisibility());

        // The expected order, newest first across both folders, is c (5,000,000), b (3,000,000), a
        // (1,000,000). notes.txt and clip.mov are newer still, so their absence proves those
        // extensions are not listed, while upper-case .JPG is.
        File oldPhoto = saved("InstImages", "a.JPG", 1_000_000L);
        File video = saved("InstVideos", "b.mp4", 3_000_000L);
        File newPhoto = saved("InstImages", "c.png", 5_000_000L);
        saved("InstImages", "notes.txt", 9_000_000L);
        saved("InstVideos", "clip.mov", 9_000_000L);

        // A second launch is needed for the files created after the first one to appear.
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.imgRecyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtRecyclerView).getVisibility());
        // The list compares with equals on File, so the paths must match exactly and in this
        // order.
        assertEquals(Arrays.asList(newPhoto, video, oldPhoto), field(list.getAdapter(), "fileModelArrayList"));
    }

    @Test
    public void autoDownloadSwitchStartsAndStopsTheServiceAndIsKept() {
        MainActivity first = launch();
        Switch toggle = first.findViewById(R.id.sb_md);
        // The switch is on from the first launch, and that launch has already queued the service
        // start read below.
        assertTrue(toggle.isChecked());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardMonitorService.class.getName(), started.getComponent().getClassName());

        // Switching off stops the service and saves false through SessionManager.
        toggle.setChecked(false);
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new SessionManager(app).getAutoDownload());

        // The next launch reads the saved false, and the null start proves it starts no service.
        Switch next = launch().findViewById(R.id.sb_md);
        assertFalse(next.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        next.setChecked(true);
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new SessionManager(app).getAutoDownload());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheServiceStatus() {
        // The activity is destroyed before the status broadcast, so its receiver has to be gone by
        // then; the switch then keeps its checked state.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ClipboardMonitorService.NOTIFICATION_STATUS));
        // Local broadcasts are delivered through the main looper, so idling is what makes the one
        // above arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Switch) closed.get().findViewById(R.id.sb_md)).isChecked());
    }

    @Test
    public void openInstagramStartsTheInstalledAppOrShowsTheToasts() {
        MainActivity without = launch();
        without.findViewById(R.id.imgOpenInstagram).performClick();
        // With Instagram missing, the click shows two toasts, the latest being the install hint,
        // and starts no activity.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please Install Instagram first to save photos and videos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registers a package with the Instagram id and a MAIN/LAUNCHER activity named "Main", so
        // a launcher query for that package resolves to it.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = MainActivity.INSTA_PACKAGE_ID;
        shadowOf(app.getPackageManager()).installPackage(instagram);
        ComponentName main = new ComponentName(MainActivity.INSTA_PACKAGE_ID, "Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        MainActivity with = launch();
        with.findViewById(R.id.imgOpenInstagram).performClick();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // The toast count is still 2, so the installed case adds no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Lets the drawer's animation run: it moves as the screen is drawn. */
    private static void settle(MainActivity activity) {
        // Sixty frames of 16 ms advance the main looper by about 960 ms, and the decor view is
        // drawn into a 1x1 bitmap after each frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * Returns the dialog only if these launches showed a new one, judged by the shown-dialog count
     * before and after; if several showed, only the latest is returned.
     */
    private Dialog rateDialogAfterLaunches(int launches) {
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < launches; i++) {
            launch();
        }
        return ShadowDialog.getShownDialogs().size() > shown ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void rateDialogShowsOnTheThirdLaunchUntilRated() {
        // Launches 1 and 2 show nothing, launch 3 shows the dialog and launch 4 shows nothing
        // again.
        assertNull(rateDialogAfterLaunches(2));
        AlertDialog dialog = (AlertDialog) rateDialogAfterLaunches(1);
        assertNull(rateDialogAfterLaunches(1));
        // The neutral button resets the launch count to 0, so counting starts over.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppPreferences.getInstance(app).getLaunchCount());

        // After the reset, two launches are quiet and the third shows the dialog again.
        assertNull(rateDialogAfterLaunches(2));
        dialog = (AlertDialog) rateDialogAfterLaunches(1);
        // The positive button opens the store's market address for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());

        // Even with the count reset, three launches show nothing once the app is rated, so the
        // rate flag, not the count, ends the prompts.
        AppPreferences.getInstance(app).resetLaunchCount();
        assertNull(rateDialogAfterLaunches(3));
    }

    @Test
    public void rateOpensTheWebPageWhenNoStoreAppTakesIt() {
        // Only the web address resolves to an activity. checkActivities(true) makes startActivity
        // throw for an intent nothing resolves, such as the market address, so the app has to fall
        // back to the web page.
        String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        AlertDialog dialog = (AlertDialog) rateDialogAfterLaunches(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
        // Rating through the fallback path still clears the flag.
        assertFalse(AppPreferences.getInstance(app).getAppRate());
    }

    @Test
    public void drawerItemsStartTheirScreensAndCloseTheDrawer() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each row pairs a menu item's resource name with what it must start: an activity class
        // name, the chooser action, or a data address.
        String[][] expected = {
                {"nav_image", PicActivity.class.getName()},
                {"nav_videos", VidActivity.class.getName()},
                {"nav_use", WelcomeActivity.class.getName()},
                {"nav_invite", Intent.ACTION_CHOOSER},
                {"nav_rate", "market://details?id=" + app.getPackageName()},
                {"nav_more", "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"},
                {"nav_privacy", "https://apps.example/p/privacy-policy.html"}};
        for (String[] item : expected) {
            // The drawer is reopened without animation before each item, because the previous item
            // closed it.
            drawer.openDrawer(GravityCompat.START, false);
            // Looks up the item id by its resource name at run time.
            int id = app.getResources().getIdentifier(item[0], "id", app.getPackageName());
            menu.performIdentifierAction(id, 0);
            settle(activity);
            assertFalse(item[0], drawer.isDrawerOpen(GravityCompat.START));
            Intent started = shadowOf(app).getNextStartedActivity();
            // Takes the component class if there is one, else the data address, else the action.
            // The chooser has neither a component nor data, so it yields ACTION_CHOOSER.
            String what = started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getData() != null ? started.getDataString() : started.getAction();
            assertEquals(item[0], item[1], what);
            if (item[0].equals("nav_invite")) {
                // The chooser wraps the plain-text share intent whose text ends with this app's
                // store address.
                Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("text/plain", share.getType());
                assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
            }
        }

        // Back with the drawer open only closes the drawer; a second Back, with the drawer closed,
        // finishes the activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void howToUseShowsTheStepsAndItsButtonClosesIt() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ArrayList<View> steps = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the phrase, ignoring case, so
        // exactly one step may contain it.
        activity.getWindow().getDecorView().findViewsWithText(steps, "copy its link", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, steps.size());
        activity.findViewById(R.id.btnGotIt).performClick();
        assertTrue(activity.isFinishing());
    }
}
