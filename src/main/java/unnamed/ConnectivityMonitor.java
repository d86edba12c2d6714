package unnamed;

/**
 * Current connectivity, plus callbacks when the device connects or disconnects.
 */
public interface ConnectivityMonitor {
    public static interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }

    public boolean isConnected();

    public void addListener(ConnectivityListener listener);
    public void removeListener(ConnectivityListener listener);
}
