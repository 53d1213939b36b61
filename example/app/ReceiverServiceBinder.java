/*
 * Stand-in for another app's receiver service (the bound service behind the
 * com.facebook.ppml.receiver.IReceiverService interface): a Binder in this process that reads the
 * interface token and the Bundle of transaction 1 and answers the sum of the Bundle's int values.
 */
package app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ReceiverServiceBinder never calls attachInterface, so in-process callers cannot get a local
 * object and always go through transact.
 */
public class ReceiverServiceBinder extends Binder {

    static final String DESCRIPTOR = "com.facebook.ppml.receiver.IReceiverService";

    /** The answer for {@code bundle}: the sum of its int values (0 for no bundle). */
    public static int answer(Bundle bundle) {
        int sum = 0;
        // A null bundle is replaced by an empty key set, so answer returns 0. getInt returns 0 for
        // any key that holds no int.
        for (String key : bundle == null ? java.util.Collections.<String>emptySet() : bundle.keySet()) {
            sum += bundle.getInt(key);
        }
        return sum;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Every code other than the first call transaction goes to Binder's default handling.
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // enforceInterface rejects a call whose interface token differs from DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        // By the AIDL convention a nonzero int means a Bundle follows, and 0 means null.
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        // The no-exception marker must come before the result, because the caller reads the
        // exception status first and then the int.
        reply.writeNoException();
        reply.writeInt(answer(bundle));
        return true;
    }
}
