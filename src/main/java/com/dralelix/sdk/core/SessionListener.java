/*
 * Receives status text and errors for a DQUnit session.
 */
package com.dralelix.sdk.core;

interface SessionListener {

    void onStatus( DQUnit session, String newStatus );

    void onError( DQUnit session, DqError error );

}
