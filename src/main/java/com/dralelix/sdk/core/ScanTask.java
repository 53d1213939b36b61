package com.dralelix.sdk.core;

import android.content.Context;
import android.util.SparseArray;

/**
 * Starts every registered channel, so units are looked for on each transport. Needs the context
 * set on CoreRegistry first.
 */
class ScanTask implements Runnable
{
    @Override
    public void run()
    {
        Context context;
        try {
            context = CoreRegistry.MAIN_INSTANCE.getContext();
        } catch (ContextUnavailableException e) {
            CoreLogic.MAIN_INSTANCE.onFailure(new DqError(e.getMessage()));
            return;
        }
        SparseArray<ChannelBase> channels = CoreRegistry.MAIN_INSTANCE.channels;
        for (int i = 0; i < channels.size(); i++) {
            channels.valueAt(i).start(context);
        }
    }
}
