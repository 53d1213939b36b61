/*
 * Runnable whose run method returns at once without doing any work.
 */
package com.dralelix.sdk.core;

class ScanTask implements Runnable
{
    @Override
    public void run()
    {
    }
}
