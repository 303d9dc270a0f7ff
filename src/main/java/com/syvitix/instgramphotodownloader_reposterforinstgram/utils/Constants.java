/*
 * Holds one static, non-final string field with the text "Confirm".
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.utils;

public class Constants {
    public static String titleConfirm = "Confirm";

}
