/*
 * Stand-in for the binder interface of a device vendor's id service (the device id), as
 * unnamed.ThirdIdManager uses it: an AIDL-style interface with its Stub (the service side). The
 * stand-in service runs in the app's own process, so asInterface hands out the local service.
 */
package com.vendor.ids.third;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IThirdIdService extends IInterface {

    String DESCRIPTOR = "com.vendor.ids.third.IThirdIdService";

    /** The device id this service keeps. */
    String getId() throws RemoteException;

    abstract class Stub extends Binder implements IThirdIdService {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A generated AIDL asInterface wraps a remote binder in a proxy; this one only finds a
         * local service and gives null for any other binder.
         */
        public static IThirdIdService asInterface(IBinder binder) {
            return (IThirdIdService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
