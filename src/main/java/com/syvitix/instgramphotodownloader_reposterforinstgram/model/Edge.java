/*
 * Wraps one child item of a multi-item post for Gson.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.model;

public class Edge {
    public Node node;
}
