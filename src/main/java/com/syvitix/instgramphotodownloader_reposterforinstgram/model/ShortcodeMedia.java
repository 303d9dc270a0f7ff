package com.syvitix.instgramphotodownloader_reposterforinstgram.model;

import com.google.gson.annotations.SerializedName;

/**
 * The post itself: its own media, and for a multi-item post the list of its children.
 */
public class ShortcodeMedia extends Node {
    @SerializedName("edge_sidecar_to_children")
    public EdgeSidecarToChildren edgeSidecarToChildren;
}
