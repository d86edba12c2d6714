/*
 * Stand-in for the binder interface of a device vendor's id service (open unique ids by key), as
 * unnamed.OuidManager uses it: an AIDL-style interface with its Stub (the service side). The
 * stand-in service runs in the app's own process, so asInterface hands out the local service.
 */
package com.vendor.ids.ouid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOuidService extends IInterface {

    String DESCRIPTOR = "com.vendor.ids.ouid.IOuidService";

    /** The id named by key (e.g. "OUID") that this service keeps for the app packageName. */
    String getValue(String packageName, String key) throws RemoteException;

    abstract class Stub extends Binder implements IOuidService {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A generated AIDL asInterface wraps a remote binder in a proxy; this one only finds a
         * local service and gives null for any other binder.
         */
        public static IOuidService asInterface(IBinder binder) {
            return (IOuidService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
