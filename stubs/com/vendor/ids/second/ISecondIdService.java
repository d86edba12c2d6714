/*
 * Stand-in for the binder interface of a device vendor's id service (the device id), as
 * unnamed.SecondIdManager uses it: an AIDL-style interface with its Stub (the service side) and a
 * Proxy that calls the service over its binder when the service lives in another process.
 */
package com.vendor.ids.second;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISecondIdService extends IInterface {

    String DESCRIPTOR = "com.vendor.ids.second.ISecondIdService";

    /** The device id this service keeps. */
    String getId() throws RemoteException;

    abstract class Stub extends Binder implements ISecondIdService {

        static final int TRANSACTION_ID = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISecondIdService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISecondIdService ? (ISecondIdService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_ID) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String id = getId();
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }

        static class Proxy implements ISecondIdService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_ID, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
