/*
 * Checked exception tied to one ad network; its message is that network's toString and nothing
 * more.
 */
package by.pellevan.med.plugins;

import unnamed.AdNetwork;

public final class RtbPluginNotInitializedException extends Exception {
    public RtbPluginNotInitializedException(AdNetwork adNetwork) {
        _network = adNetwork;
    }

    @Override
    public String getMessage() {
        return _network.toString();
    }

    private final AdNetwork _network;
}
