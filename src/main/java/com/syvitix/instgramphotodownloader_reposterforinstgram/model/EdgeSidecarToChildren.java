/*
 * Lists a multi-item post's children, each wrapped in an Edge.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.model;

import java.util.List;

public class EdgeSidecarToChildren {
    public List<Edge> edges;
}
