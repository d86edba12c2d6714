/*
 * Process-wide singleton that binds a vendor service by explicit component and caches the AIDL
 * interface it returns. register creates the connection and starts the bind. The connection stores
 * the interface, passes it to the listener and clears it on disconnect. getValue calls the service
 * with the app's package name, so it needs a connect to have happened first. unregister unbinds
 * and clears both fields.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.vendor.ids.ouid.IOuidService;

/**
 * Binds the vendor's open-id service and keeps the interface it gets. Ids are supported while the
 * service stays bound.
 */
public final class OuidManager {
    private static final OuidManager INSTANCE = new OuidManager();

    /**
     * Kept so that unregister can unbind the same connection; a second register overwrites it.
     */
    private ServiceConnection connection;
    private IOuidService service;

    public static OuidManager getInstance() {
        return INSTANCE;
    }

    public boolean isSupported() {
        return service != null;
    }

    /**
     * Binds the service with an explicit intent; the listener hears of the interface once it
     * connects, or at once of a bind the device refuses.
     */
    public void register(Context context, final IdServiceListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IOuidService.Stub.asInterface(binder);
                listener.onServiceConnected(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent().setComponent(new ComponentName("com.vendor.ids.ouid", "com.vendor.ids.ouid.OuidService"));
        // A true return only starts the bind; the interface arrives later in onServiceConnected on
        // the main thread.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onFailed();
        }
    }

    public void unregister(Context context) {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    /**
     * Asks the bound service for the app's id named by key; throws when no service is bound.
     */
    public String getValue(Context context, String key) throws RemoteException {
        return service.getValue(context.getPackageName(), key);
    }
}
