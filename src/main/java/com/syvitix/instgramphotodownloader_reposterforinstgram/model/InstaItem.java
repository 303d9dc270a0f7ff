package com.syvitix.instgramphotodownloader_reposterforinstgram.model;

/**
 * The post's JSON as the "?__a=1" address answers it, read by Gson.
 */
public class InstaItem {
    public Graphql graphql;
}
