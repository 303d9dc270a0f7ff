/*
 * Holds one size of a post's photo as Gson reads it.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.model;

public class DisplayResource {
    public String src;
}
