/*
 * Single shared event dispatcher between the core and the app's DraleLixEventListener. Its
 * constructor starts one background HandlerThread. Every dispatch method posts the listener call
 * to that thread's Handler, so callbacks run one at a time, in the order posted, off the caller's
 * thread. Each dispatch reads the listener field once and posts nothing when it is null; reset,
 * reportError and reportStatus instead call the listener directly on the caller's thread.
 * setListener also sets the registry context, and registerModules fills CoreRegistry's
 * initialChannels from channel classes.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.util.Logger;

import java.util.Date;
import java.util.List;
import java.util.Map;

public enum DQManager
{
    MAIN_INSTANCE;

    /**
     * Started once when the enum constant is built; nothing here quits it.
     */
    private HandlerThread handlerThread = new HandlerThread("com.dralelix.sdk.core.DQManager.mHandlerThread");
    private Handler handler;

    DQManager()
    {
        handlerThread.start();
        // Handler bound to that thread's looper; getLooper waits until the started thread has one.
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Replaces initialChannels. For each class it reuses an existing channel of the same class, or
     * builds one with CoreLogic.MAIN_INSTANCE as its DeviceListener.
     */
    public void registerModules(SparseArray<Class<?>> channels)
    {
        // Built fresh on each call, so channels from an earlier call that are not listed again are
        // dropped from it.
        CoreRegistry.MAIN_INSTANCE.initialChannels = new SparseArray<ChannelBase>();
        for(int i = 0; i < channels.size(); i++)
        {
            // Classes must be ChannelBase subclasses with a (DeviceListener) constructor. Any
            // exception skips that class and is logged.
            Class<ChannelBase> channelClass = (Class<ChannelBase>) channels.get(channels.keyAt(i));
            ChannelBase channel = null;
            try
            {
                //searching in already created channels
                for(int j = 0; j < CoreRegistry.MAIN_INSTANCE.channels.size(); j++)
                {
                    ChannelBase searchedChannel = CoreRegistry.MAIN_INSTANCE.channels.get(CoreRegistry.MAIN_INSTANCE.channels.keyAt(j));
                    // Exact class match: an instance of a subclass is not reused for its parent
                    // class.
                    if(searchedChannel.getClass().equals(channelClass))
                    {
                        channel = searchedChannel;
                        break;
                    }
                }

                if(channel == null)
                {
                    // creating a new instance
                    channel = channelClass.getDeclaredConstructor(new Class[]{DeviceListener.class}).newInstance(new Object[]{CoreLogic.MAIN_INSTANCE});
                }

                // check if this channel id is not already present
                if(CoreRegistry.MAIN_INSTANCE.initialChannels.get(channel.getId()) != null)
                {
                    // A duplicate channel id skips this class; the remaining classes are still
                    // registered.
                    continue;
                }

                // Keyed by the channel's own id, not by the key the class had in the input array.
                CoreRegistry.MAIN_INSTANCE.initialChannels.put(channel.getId(), channel);
            }
            catch(Exception e)
            {
                // The failing class is logged and skipped; later classes are still tried.
                Logger.error("DQManager", "Cannot register channel {}: {}", channelClass, e);
            }
        }
    }

    void dispatchTimeUpdate(final DqObject obj, final int delta, final Date newTime)
    {
        // Read once into a local so the null check and the posted call use the same listener, even
        // if setListener runs in the meantime.
        final DraleLixEventListener listener = this.listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTimeUpdate(obj, delta, newTime);
                }
            });
        }
    }

    void dispatchPropertyList(final DqObject obj, final List<Pair<DqProperty, DataValue>> properties)
    {
        final DraleLixEventListener listener = this.listener;
        if(listener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onPropertyList(obj, properties);
                }
            });
        }
    }

    void dispatchValues(final DqObject obj, final Map<DqProperty, List<DataValue>> values)
    {
        // Every value's text is logged at debug level on the caller's thread before posting; the
        // map itself, not a copy, reaches the listener.
        for(DqProperty dqp : values.keySet())
        {
            List<DataValue> entries = values.get(dqp);
            for(DataValue e : entries)
            {
                Logger.debug("DQManager", e.getText());
            }
        }
        
        final DraleLixEventListener listener = this.listener;
        if(listener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onValues(obj, values);
                }
            });
        }
    }

    public void dispatchData(final DqObject object, final byte[] data)
    {
        final DraleLixEventListener listener = this.listener;
        if(listener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onData(object, data);
                }
            });
        }
    }

    void dispatchError(final DqError error)
    {
        final DraleLixEventListener listener = this.listener;

        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(error);
                }
            });
    }

    void dispatchFatal(final DqError error)
    {
        final DraleLixEventListener listener = this.listener;

        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFatal(error);
                }
            });
    }

    void reset()
    {
        // Called directly on the caller's thread, not posted to the handler.
        listener.onStarted();
    }

    void dispatchObjectDiscovered(final DqObject obj)
    {
        final DraleLixEventListener listener = this.listener;
        // Logged on the caller's thread even when no listener is set.
        Logger.debug("DQManager", "onNewObjectDiscovered(): {}", obj.getObjectId());
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onObjectDiscovered(obj);
                }
            });
    }

    void dispatchObjectConnected(final DqObject obj)
    {
        final DraleLixEventListener listener = this.listener;
        Logger.debug("DQManager", "onObjectConnected(): {}", obj.getObjectId());
        // Each property's unit connection state is logged before the event is posted.
        for (DqProperty p : obj.getProperties().values())
        {
            Logger.debug("DQManager", "  " + p.getObjectId() + " (" + (p.getUnitId().connected ? "Available" : "NotAvailable") + ")");
        }
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onObjectConnected(obj);
                }
            });
    }

    void dispatchConnectFailed(final DqObject obj, final DqError error)
    {
        final DraleLixEventListener listener = this.listener;
        // error.message is the DqError text, e.g. "Timeout" for code 1.
        Logger.error("DQManager", "DQObject (" + obj.getObjectId() + ") failed connection (" + error.message + ")");
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectFailed(obj, error);
                }
            });
        }
    }

    void dispatchObjectDisconnected(final DqObject obj)
    {
        // Same as the error variant with no error, so only onObjectDisconnected is delivered.
        this.dispatchObjectDisconnectedWithError(obj, null);
    }
    void dispatchObjectDisconnectedWithError(final DqObject obj, final DqError error)
    {
        final DraleLixEventListener listener = this.listener;
        if (error != null)
        {
            Logger.error("DQManager", "onObjectDisonnected(): " + obj.getObjectId() + " (" + error.message + ")");
        }
        else
        {
            Logger.debug("DQManager", "onObjectDisonnected(): " + obj.getObjectId());
        }

        for (DqProperty p : obj.getProperties().values())
        {
            Logger.debug("DQManager", "  " + p.getObjectId() + " (" + (p.getUnitId().connected ? "Available" : "NotAvailable") + ")");
        }
        if (listener != null)
        {
            // Both callbacks run in one task, so onFatal always directly follows
            // onObjectDisconnected with no other callback between them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onObjectDisconnected(obj);

                    if (error != null)
                    {
                        listener.onFatal(error);
                    }
                }
            });
        }
    }

    void dispatchPropertiesUpdated(final DqObject obj)
    {
        final DraleLixEventListener listener = this.listener;
        Logger.debug("DQManager", "onObjectPropertiesUpdated(): " + obj.getObjectId());
        for (DqProperty p : obj.getProperties().values())
        {
            Logger.debug("DQManager", "  " + p.getObjectId() + " (" + (p.getUnitId().connected ? "Available" : "NotAvailable") + ")");
        }
        if (listener != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPropertiesUpdated(obj);
                }
            });
    }

    void dispatchRequestResult(final DqObject obj, final AbstractMessage command)
    {
        final DraleLixEventListener listener = this.listener;
        if(listener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A WRITE command must be a WriteRequest and any other type a MultiMessage;
                    // otherwise the cast throws on the handler thread.
                    if(command.getType() == OperationType.WRITE)
                    {
                        listener.onWriteResult(obj, ((WriteRequest) command).getValues());
                    }
                    else
                    {
                        listener.onReadResult(obj, command.getType(), ((MultiMessage) command).getItems());
                    }
                }
            });
        }
    }

    /**
     * Called directly on the caller's thread, like reportStatus, not posted to the handler.
     */
    public void reportError(Error error)
    {
        listener.onError(error);
    }

    public void reportStatus(int currentStep, int numOfSteps)
    {
        listener.onProgress(currentStep, numOfSteps);
    }

    /**
     * Written by setListener and read by the dispatch methods, whose posted tasks run on the
     * handler thread.
     */
    private DraleLixEventListener listener;
    public void setListener(DraleLixEventListener listener)
            throws ContextUnavailableException
    {
        this.listener = listener;
        // A null listener clears the listener but leaves the registry context as it was.
        if (listener != null)
        {
            CoreRegistry.MAIN_INSTANCE.setContext(listener.getContext());
        }
    }
}
