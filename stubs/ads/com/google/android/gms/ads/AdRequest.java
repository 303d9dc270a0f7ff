/*
 * Stand-in for the mobile ads service (not rebuilt here): it lets the app's code run, and no ad
 * ever loads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
