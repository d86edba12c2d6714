/*
 * Reads the active network from Android's connectivity service and maps it to one of five states,
 * each carrying the integer code getValue returns.
 */
package by.pellevan.med.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's current connection, with the code sent in the player data.
 */
public enum ConnectionType {
    Unknown(0),
    None(1),
    Wifi(2),
    Cellular(3),
    Ethernet(4);

    private final int value;

    ConnectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ConnectionType getCurrentConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the state cannot be read, so this reports Unknown, not None.
        if (manager == null) {
            return Unknown;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that exists but is not connected yet, counts as None.
        if (info == null || !info.isConnected()) {
            return None;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return Wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return Cellular;
            case ConnectivityManager.TYPE_ETHERNET:
                return Ethernet;
            // Other transports, such as Bluetooth or VPN, give Unknown.
            default:
                return Unknown;
        }
    }
}
