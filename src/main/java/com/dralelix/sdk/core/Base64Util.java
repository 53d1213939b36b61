/*
 * Decodes Base64 text to bytes using Android's default Base64 flags.
 */
package com.dralelix.sdk.core;

import android.util.Base64;

public class Base64Util {
    public static byte[] decodeBase64(String str){
        return Base64.decode(str, Base64.DEFAULT);
    }
}
