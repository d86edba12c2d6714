/*
 * Forwards impressions to registered ImpressionListener objects: a rewarded line item counts once
 * its reward arrives, and any other ad type counts once its show starts.
 */
package unnamed;

import by.pellevan.med.AdType;

import java.util.ArrayList;

public final class ImpressionDispatcher extends AdEventBus.AdEventListener {
    private final ArrayList<ImpressionListener> logPlugins = new ArrayList<>();

    private void notifyImpression(LineItem li) {
        final ArrayList<ImpressionListener> listeners;
        synchronized (this.logPlugins) {
            // Listeners run on a copy taken under the lock, so a listener added during dispatch is
            // not called this round and the loop cannot hit a concurrent modification.
            listeners = new ArrayList<>(this.logPlugins);
        }
        for (ImpressionListener listener: listeners) {
            listener.logImpression(li);
        }
    }

    @Override
    public void onShowStarted(LineItem li) {
        if (li.getAdType() != AdType.Rewarded) {
            notifyImpression(li);
        }
    }

    @Override
    public void onRewarded(LineItem li) {
        if (li.getAdType() == AdType.Rewarded) {
            notifyImpression(li);
        }
    }

    public void addLogPlugin(ImpressionListener listener) {
        synchronized (this.logPlugins) {
            // contains uses equals, so adding the same listener twice registers it once.
            if (!this.logPlugins.contains(listener)) {
                this.logPlugins.add(listener);
            }
        }
    }
}
