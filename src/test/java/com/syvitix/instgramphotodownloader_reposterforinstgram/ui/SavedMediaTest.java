/*
 * Exercises the saved-media screens under Robolectric: the image and video grids with selection
 * and deletion, the photo gallery pager, and the video player with its previous and next controls,
 * completion and repost. Files are laid out with MainActivityTest.saved and read back through each
 * adapter's private list with field. Each screen opens with the "position" extra it reads. The
 * helpers wrap repeated steps: item finds a grid cell's view after draining the main looper,
 * answerDialog presses a button on the latest dialog, and share clicks a menu item and unwraps the
 * chooser down to the shared content address.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import static com.syvitix.instgramphotodownloader_reposterforinstgram.ui.MainActivityTest.field;
import static com.syvitix.instgramphotodownloader_reposterforinstgram.ui.MainActivityTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syvitix.instgramphotodownloader_reposterforinstgram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SavedMediaTest {

    /**
     * The FileProvider authority the shared content addresses are expected to carry.
     */
    private static final String AUTHORITY = "com.syvitix.instgramphotodownloader_reposterforinstgram.provider";

    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T launch(Class<T> type, int position) {
        // Every screen here is opened with a "position" extra, which picks the starting item.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("position", position);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View item(Activity activity, int position, int id) {
        // Idling first binds pending adapter changes, such as those after a delete. If no holder
        // is laid out at the position, the lookup returns null and the next call throws.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.rvImages);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the button click posts to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the given menu item and expects a chooser wrapping ACTION_SEND, then returns that
     * intent's EXTRA_STREAM address.
     */
    private Uri share(Activity activity, int item) throws Exception {
        // FileProvider keeps its roots for the process, and each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(activity).clickMenuItem(item);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void imagesGridSelectsAndDeletesAndOpensTheGallery() throws Exception {
        // Upper-case .JPG, .gif and .jpeg are listed and .txt is not, which the three-item list
        // below confirms.
        File old = saved("InstImages", "old.JPG", 1_000_000L);
        File middle = saved("InstImages", "middle.gif", 2_000_000L);
        File newest = saved("InstImages", "newest.jpeg", 3_000_000L);
        saved("InstImages", "notes.txt", 4_000_000L);
        PicActivity activity = launch(PicActivity.class, 0);
        RecyclerView grid = activity.findViewById(R.id.rvImages);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList(newest.getPath(), middle.getPath(), old.getPath()), field(grid.getAdapter(), "mItemList"));

        // Outside selection mode, a click opens the gallery at the clicked position, here 1.
        item(activity, 1, R.id.image).performClick();
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(PicGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("position", -1));

        // A long click starts selection mode: the bar appears, cell 0 is marked selected and the
        // other cells show the unselected mark.
        item(activity, 0, R.id.image).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectionLayout).getVisibility());
        assertEquals(View.VISIBLE, item(activity, 0, R.id.imgSelect).getVisibility());
        assertEquals(View.VISIBLE, item(activity, 1, R.id.imgDeselect).getVisibility());
        // Clicking cell 2 selects it and clicking cell 0 deselects it, leaving only the oldest
        // file selected; no click starts an activity while selecting.
        item(activity, 2, R.id.image).performClick();
        item(activity, 0, R.id.image).performClick();
        assertEquals(View.VISIBLE, item(activity, 0, R.id.imgDeselect).getVisibility());
        assertEquals(View.VISIBLE, item(activity, 2, R.id.imgSelect).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Confirming deletes only the selected file, leaves selection mode and shrinks the grid to
        // two items.
        activity.findViewById(R.id.deleteAll).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(old.exists());
        assertTrue(newest.exists() && middle.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.selectionLayout).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());

        item(activity, 0, R.id.image).performLongClick();
        // Closing selection deletes nothing and clears the marks.
        activity.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.selectionLayout).getVisibility());
        assertTrue(newest.exists());
        assertEquals(View.GONE, item(activity, 0, R.id.imgSelect).getVisibility());
    }

    @Test
    public void videosGridOpensThePlayerAndDeletesTheSelection() throws Exception {
        // Upper-case .AVI is listed and .mov is not, so only two videos appear, newest first.
        File avi = saved("InstVideos", "a.AVI", 1_000_000L);
        File mp4 = saved("InstVideos", "b.mp4", 2_000_000L);
        saved("InstVideos", "c.mov", 3_000_000L);
        VidActivity activity = launch(VidActivity.class, 0);
        RecyclerView grid = activity.findViewById(R.id.rvImages);
        assertEquals(Arrays.asList(mp4.getPath(), avi.getPath()), field(grid.getAdapter(), "mItemList"));

        // A click opens the player at the clicked position.
        item(activity, 1, R.id.image).performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VidPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("position", -1));

        item(activity, 1, R.id.image).performLongClick();
        activity.findViewById(R.id.deleteAll).performClick();
        // The negative button keeps the file but still ends selection mode.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(avi.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.selectionLayout).getVisibility());

        // Selecting the same cell again and confirming deletes it.
        item(activity, 1, R.id.image).performLongClick();
        activity.findViewById(R.id.deleteAll).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(avi.exists());
        assertTrue(mp4.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void galleryOpensAtThePositionSharesAndDeletesPages() throws Exception {
        File old = saved("InstImages", "old.png", 1_000_000L);
        File newest = saved("InstImages", "newest.png", 2_000_000L);
        // Newest first, so position 1 is old.png.
        PicGalleryActivity activity = launch(PicGalleryActivity.class, 1);
        ViewPager pager = activity.findViewById(R.id.slider);
        assertEquals(1, pager.getCurrentItem());

        // The shared address is a content address under the provider authority whose path ends
        // with the file's folder and name.
        Uri shared = share(activity, R.id.action_share);
        assertEquals("content", shared.getScheme());
        assertEquals(AUTHORITY, shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/InstImages/old.png"));

        // Deleting one of two pages leaves one page and keeps the screen open.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(old.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(activity.isFinishing());

        // Removing the file outside the app makes the next delete fail: a toast shows its path and
        // the page stays.
        newest.delete();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(newest.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());

        // With the file back, the delete succeeds, the pager empties and the screen finishes.
        saved("InstImages", "newest.png", 2_000_000L);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, pager.getAdapter().getCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerPlaysMovesAndReposts() throws Exception {
        File first = saved("InstVideos", "first.mp4", 3_000_000L);
        File second = saved("InstVideos", "second.mp4", 2_000_000L);
        File third = saved("InstVideos", "third.mp4", 1_000_000L);
        // Position 7 is past the end of the three videos, and playback starts at the last one,
        // third.mp4.
        VidPlayerActivity activity = launch(VidPlayerActivity.class, 7);
        VideoView video = activity.findViewById(R.id.myvideoview);
        ShadowVideoView playing = shadowOf(video);
        assertEquals(third.getPath(), playing.getVideoURIString());
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());

        // The controller is read from VideoView's private field, and its previous and next buttons
        // are found by the platform's own ids.
        MediaController controls = field(video, "mMediaController");
        View previous = controls.findViewById(app.getResources().getIdentifier("prev", "id", "android"));
        View next = controls.findViewById(app.getResources().getIdentifier("next", "id", "android"));
        // Trace: previous goes from third to second, then first, and a further previous stays on
        // first; next then goes back to second.
        previous.performClick();
        assertEquals(second.getPath(), playing.getVideoURIString());
        previous.performClick();
        previous.performClick();
        assertEquals(first.getPath(), playing.getVideoURIString());
        next.performClick();
        assertEquals(second.getPath(), playing.getVideoURIString());

        // Completion moves to the next video, from second to third; at the last video, completion
        // stays on third.
        playing.getOnCompletionListener().onCompletion(null);
        assertEquals(third.getPath(), playing.getVideoURIString());
        playing.getOnCompletionListener().onCompletion(null);
        assertEquals(third.getPath(), playing.getVideoURIString());

        // Repost shares the video now playing.
        Uri shared = share(activity, R.id.action_repost);
        assertEquals(AUTHORITY, shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/InstVideos/third.mp4"));

        assertFalse(activity.isFinishing());
        // Unlike completion, next at the last video finishes the screen.
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerWithNoVideosCloses() {
        // With no saved videos, the player finishes as soon as it opens.
        assertTrue(launch(VidPlayerActivity.class, 0).isFinishing());
    }
}
