package com.syvitix.instgramphotodownloader_reposterforinstgram;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The host's part. The app targets SDK 28, so on a device it keeps legacy external storage, where
 * DownloadManager saves into any public folder (only apps that target 29 or later are held to the
 * standard ones). Robolectric's request holds every app to the standard folders from SDK 29 on,
 * and puts public folders apart from external storage; this shadow, named in
 * robolectric.properties, gives the legacy behaviour, in external storage as on a device.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequestShadow extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
