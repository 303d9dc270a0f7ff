package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.ClipboardMonitorService;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static File saved(String folder, String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Instgram Photo Downloader/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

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

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsSavedImagesAndVideosNewestFirstOrTheEmptyText() throws Exception {
        MainActivity empty = launch();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtRecyclerView).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.imgRecyclerView).getVisibility());

        File oldPhoto = saved("InstImages", "a.JPG", 1_000_000L);
        File video = saved("InstVideos", "b.mp4", 3_000_000L);
        File newPhoto = saved("InstImages", "c.png", 5_000_000L);
        saved("InstImages", "notes.txt", 9_000_000L);
        saved("InstVideos", "clip.mov", 9_000_000L);

        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.imgRecyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtRecyclerView).getVisibility());
        assertEquals(Arrays.asList(newPhoto, video, oldPhoto), field(list.getAdapter(), "fileModelArrayList"));
    }

    @Test
    public void autoDownloadSwitchStartsAndStopsTheServiceAndIsKept() {
        MainActivity first = launch();
        Switch toggle = first.findViewById(R.id.sb_md);
        assertTrue(toggle.isChecked());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardMonitorService.class.getName(), started.getComponent().getClassName());

        toggle.setChecked(false);
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new SessionManager(app).getAutoDownload());

        Switch next = launch().findViewById(R.id.sb_md);
        assertFalse(next.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        next.setChecked(true);
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new SessionManager(app).getAutoDownload());
    }
}
