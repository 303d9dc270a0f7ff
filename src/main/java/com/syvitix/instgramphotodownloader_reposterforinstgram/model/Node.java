package com.syvitix.instgramphotodownloader_reposterforinstgram.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One photo or video: a video has its address in videoUrl, a photo its sizes in displayResources.
 */
public class Node {
    @SerializedName("is_video")
    public boolean isVideo;
    @SerializedName("video_url")
    public String videoUrl;
    @SerializedName("display_resources")
    public List<DisplayResource> displayResources;
}
