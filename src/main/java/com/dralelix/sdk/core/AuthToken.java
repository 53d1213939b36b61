package com.dralelix.sdk.core;

import android.util.Base64;

enum AuthToken {
    MAIN_INSTANCE;

    private String token = null;
    private long tokenExpiry = 0L;

    /**
     * Returns the bearer token while its expiry, in epoch seconds, has not passed. Otherwise it
     * clears the token and falls back to Basic with the client credentials, Base64-encoded without
     * line breaks.
     */
    String getAuthorization(){
        // return a valid token in case it's not expired
        if(this.token != null && this.token.length() != 0
                && (this.tokenExpiry >= (System.currentTimeMillis() / 1000))) {
            return "Bearer " + this.token;
        } else {
            // expired or non existent
            this.token = null;
            this.tokenExpiry = 0;
            String base64 = Base64.encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(), Base64.NO_WRAP);
            return "Basic " + base64;
        }
    }

}
