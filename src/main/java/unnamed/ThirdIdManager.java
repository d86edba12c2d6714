/*
 * Manages the binding to a second external id service and reads its id. A single shared instance
 * binds the service in register(), stores the remote interface once it connects and reports
 * support while that interface is held. getId() queries the remote side, and unregister() unbinds
 * and forgets the interface.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.vendor.ids.third.IThirdIdService;

/**
 * Binds the vendor's id service and keeps the interface it gets. The id is supported while the
 * service stays bound.
 */
public final class ThirdIdManager {
    private static final ThirdIdManager INSTANCE = new ThirdIdManager();

    /**
     * Remembered so that unregister() unbinds exactly this connection; it is null before any
     * register() and after unregister().
     */
    private ServiceConnection connection;
    private IThirdIdService service;

    public static ThirdIdManager getInstance() {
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
                // Assigned before the listener hears of it, so code in the listener already sees
                // isSupported() as true.
                service = IThirdIdService.Stub.asInterface(binder);
                listener.onServiceConnected(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Support is lost until the system brings the service back and onServiceConnected
                // sets the field again.
                service = null;
            }
        };
        Intent intent = new Intent().setComponent(new ComponentName("com.vendor.ids.third", "com.vendor.ids.third.ThirdIdService"));
        // A false result means the bind was refused outright, and only onFailed is reported.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onFailed();
        }
    }

    public void unregister(Context context) {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        // Cleared unconditionally, so isSupported() turns false even if register() was never
        // called.
        service = null;
    }

    /**
     * The bound service's id; callers check isSupported first. A failed call is logged and gives
     * null.
     */
    public String getId() {
        try {
            return service.getId();
        } catch (RemoteException e) {
            DebugLog.logError(e);
            return null;
        }
    }
}
