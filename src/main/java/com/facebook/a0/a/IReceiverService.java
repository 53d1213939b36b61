package com.facebook.a0.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiverService extends IInterface {
    int i1(Bundle bundle) throws RemoteException;

    public abstract static class Stub extends Binder implements IReceiverService {
        /** A same-process implementation registers itself, so that asInterface() returns it without a proxy. */
        public Stub() {
            attachInterface(this, "com.facebook.ppml.receiver.IReceiverService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null binder gives null. A same-process implementation is returned directly; otherwise a
         * proxy wraps the binder.
         */
        public static IReceiverService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }
            // This descriptor must match the one written as the interface token below.
            IInterface iInterface = binder.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
            // still in the same process
            if(iInterface != null && iInterface instanceof IReceiverService) {
                return (IReceiverService) iInterface;
            }
            // binder is running on a different process
            return new IReceiverService.Stub.a_3(binder);
        }

        public static IReceiverService getDefaultImpl() {
            // Returns defaultImpl, which stays null unless assigned, and then no fallback is made.
            return a_3.defaultImpl;
        }

        /** Sets the implementation that answers when a transaction is not handled. */
        public static void setDefaultImpl(IReceiverService impl) {
            a_3.defaultImpl = impl;
        }

        private static class a_3 implements IReceiverService {
            public static IReceiverService defaultImpl;

            private IBinder remote;

            a_3(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int i1(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // the token that server checks
                    _data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // A leading 1 or 0 tells the receiving side whether a Bundle follows.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // fall back to the default implementation when the transaction is not handled
                    boolean handled = this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // The fallback gets the same bundle; it is not read back from the parcel.
                    if(!handled && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().i1(bundle);
                    }
                    // Rethrows an exception written by the remote side; it must be read before the
                    // int result.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
