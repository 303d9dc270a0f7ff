/*
 * Maps the JSON "shortcode_media" object onto the post's ShortcodeMedia for Gson.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.model;

import com.google.gson.annotations.SerializedName;

public class Graphql {
    @SerializedName("shortcode_media")
    public ShortcodeMedia shortcodeMedia;
}
