/*
 * Queues ad lifecycle events and later hands each one to every registered listener. Each public
 * emit method wraps one listener callback and its arguments in a ListenerCall, and postEmission
 * queues it on the handler. When the handler runs it, deliverEmission walks copies of the priority
 * map and of each listener set. A listener that throws is logged and does not stop the others.
 * addListener and removeListener change the live map, and the dispatching flag and
 * removedDuringDispatch let a removal made during a delivery take effect within that same
 * delivery.
 */
package unnamed;

import by.pellevan.med.LogLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fans ad lifecycle events out to listeners. Every emit is posted to handler, so listeners
 * never run inside the emit call. They run later, on the handler's thread. Delivery goes in
 * ascending priority order, because the map is a TreeMap. Order within one priority is
 * unspecified, because each priority holds a HashSet.
 */
public class AdEventBus implements RtbEventEmitter {
    /**
     * Lower numbers are delivered first, so callback listeners (0) see an event before cleanup (1)
     * and finalize (2) listeners.
     */
    public static final int PRIORITY_CALLBACK = 0;
    public static final int PRIORITY_CLEANUP = 1;
    public static final int PRIORITY_FINALIZE = 2;

    /**
     * Holds one listener callback together with its captured arguments, so all emit methods share
     * the same queueing and delivery path.
     */
    interface ListenerCall { void emit(AdEventListener listener); }

    /**
     * Every callback has an empty body, so a subclass overrides only the events it cares about and
     * all other events do nothing.
     */
    public static class AdEventListener {
        public void onWaterfallFailed(String waterfallId, int code, String message) {}

        public void onItemAttempt(LineItem item) {}
        public void onItemReady(LineItem item) {}
        public void onItemExpired(LineItem item) {}
        public void onItemNoFill(LineItem item) {}
        public void onItemError(LineItem item, int code, String message) {}
        public void onItemConsumed(LineItem item) {}

        public void onClick(LineItem item) {}
        public void onDismissed(LineItem item) {}
        public void onRewarded(LineItem item) {}
        public void onShowRequested(LineItem item) {}
        public void onShowStarted(LineItem item) {}
        public void onShowFailed(LineItem item, int code, String message) {}

        public void onRtbAttempt(Placement placement) {}
        public void onRtbReady(Placement placement, int cpm) {}
        public void onRtbExpired(Placement placement) {}
        public void onRtbNoFill(Placement placement) {}
        public void onRtbError(Placement placement, int code, String message) {}
    }

    /**
     * addListener keeps each listener in at most one priority set.
     */
    private final TreeMap<Integer, HashSet<AdEventListener>> listenersByPriority = new TreeMap<>();
    private final ThreadHandler handler;
    private final EventReporter serverLog;
    /**
     * True only while deliverEmission runs; removeListener reads it to decide whether the removal
     * must also be recorded in removedDuringDispatch.
     */
    private boolean dispatching = false;
    // Listeners removed while an event is being delivered are skipped for the rest of that delivery.
    private final HashSet<AdEventListener> removedDuringDispatch = new HashSet<>();

    public AdEventBus(ThreadHandler handler, EventReporter serverLog) {
        this.handler = handler;
        this.serverLog = serverLog;
    }

    private void postEmission(final ListenerCall emission) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliverEmission(emission);
            }
        });
    }

    /**
     * Iterating copies means a listener that calls addListener or removeListener does not change
     * the collections being walked. A priority created during a delivery is not in the copied
     * entry list, so it is not visited for that event.
     */
    private void deliverEmission(ListenerCall emission) {
        dispatching = true;
        for (Map.Entry<Integer, HashSet<AdEventListener>> entry: new ArrayList<>(listenersByPriority.entrySet())) {
            for (AdEventListener l: new HashSet<>(entry.getValue())) {
                // The copied set can still hold a listener that removeListener has just taken out,
                // so this check stops it from getting the rest of this event.
                if (removedDuringDispatch.contains(l)) { continue; }
                try {
                    emission.emit(l);
                } catch (Exception e) {
                    // The failing listener is logged under its simple class name, and the
                    // remaining listeners still receive the event.
                    serverLog.logException(e, l.getClass().getSimpleName());
                }
            }
        }
        dispatching = false;
        // Cleared after each delivery, so a recorded removal only affects the event being
        // delivered. A listener added again later gets future events.
        removedDuringDispatch.clear();
    }

    /**
     * Arguments are final so the anonymous ListenerCall can capture them. The method returns
     * before any listener sees the event.
     */
    public void emitWaterfallFailed(final String waterfallId, final int code, final String message) {
        postEmission(new ListenerCall() {
            @Override
            public void emit(AdEventListener l) { l.onWaterfallFailed(waterfallId, code, message); }
        });
    }

    public void emitItemAttempt(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onItemAttempt(item); } });
    }

    public void emitItemError(final LineItem item, final int code, final String message) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onItemError(item, code, message); } });
    }

    public void emitItemNoFill(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onItemNoFill(item); } });
    }

    public void emitItemReady(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onItemReady(item); } });
    }

    public void emitItemExpired(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onItemExpired(item); } });
    }

    public void emitItemConsumed(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onItemConsumed(item); } });
    }

    public void emitShowRequested(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onShowRequested(item); } });
    }

    public void emitShowStarted(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onShowStarted(item); } });
    }

    public void emitRewarded(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onRewarded(item); } });
    }

    public void emitClick(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onClick(item); } });
    }

    public void emitDismissed(final LineItem item) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onDismissed(item); } });
    }

    public void emitShowFailed(final LineItem item, final int code, final String message) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onShowFailed(item, code, message); } });
    }

    /**
     * These five Rtb emitters implement RtbEventEmitter but use the same queued delivery as the
     * other emit methods.
     */
    @Override
    public void emitRtbAttempt(final Placement placement) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onRtbAttempt(placement); } });
    }

    @Override
    public void emitRtbError(final Placement placement, final int code, final String message) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onRtbError(placement, code, message); } });
    }

    @Override
    public void emitRtbReady(final Placement placement, final int cpm) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onRtbReady(placement, cpm); } });
    }

    @Override
    public void emitRtbNoFill(final Placement placement) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onRtbNoFill(placement); } });
    }

    @Override
    public void emitRtbExpired(final Placement placement) {
        postEmission(new ListenerCall() { @Override public void emit(AdEventListener l) { l.onRtbExpired(placement); } });
    }

    /**
     * A listener that is already registered under any priority stays where it is. For example,
     * add(L, 2) followed by add(L, 0) logs an error and leaves L at priority 2. Adding it again at
     * the same priority does nothing.
     */
    public void addListener(int priority, AdEventListener listener) {
        for (Map.Entry<Integer, HashSet<AdEventListener>> e: listenersByPriority.entrySet()) {
            HashSet<AdEventListener> listeners = e.getValue();
            if (listeners.contains(listener)) {
                if (priority != e.getKey()) {
                    MedLogger.log(LogLevel.Error, "Your are trying to reinstall bus listener with different priority. Rejecting it.");
                }
                return;
            }
        }

        // The set for a priority is created when its first listener is added.
        HashSet<AdEventListener> listeners = listenersByPriority.get(priority);
        if (listeners == null) {
            listeners = new HashSet<>();
            listenersByPriority.put(priority, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes the listener from every priority set. An emptied set stays in the map.
     */
    public void removeListener(AdEventListener listener) {
        for (Map.Entry<Integer, HashSet<AdEventListener>> e: listenersByPriority.entrySet()) {
            HashSet<AdEventListener> listeners = e.getValue();
            listeners.remove(listener);
        }
        // During a delivery the snapshot still holds this listener, so it is recorded and
        // deliverEmission skips it for the rest of that event.
        if (dispatching) { removedDuringDispatch.add(listener); }
    }
}
