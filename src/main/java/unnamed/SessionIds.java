/*
 * Supplies a process-wide session id and a sequence counter for stamping outgoing reports. The id
 * is resolved once under double-checked locking: first read by reflection from another component's
 * singleton if that class is present, otherwise a random 16-character string is generated, and it
 * is then kept for the rest of the process.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionIds {

    /**
     * volatile so the unlocked first check in getSessionId sees a fully published value.
     */
    private static volatile String sessionId;
    private static final AtomicInteger seqCounter = new AtomicInteger(0);

    public static String getSessionId() {
        if (sessionId == null) {
            synchronized (SessionIds.class) {
                if (sessionId == null) {
                    sessionId = readSayKitSession();
                }
                // Also reached when the reflective read gave null, so the id is never left null
                // after this block.
                if (sessionId == null) {
                    sessionId = generateSessionId();
                }
            }
        }
        return sessionId;
    }

    public static int getNextSeq() {
        // Starts at 1 and rises by one per call across all threads; past Integer.MAX_VALUE it
        // wraps to negative.
        return seqCounter.addAndGet(1);
    }

    @Nullable
    private static String readSayKitSession() {
        try {
            Class<?> SayKitEventsClass = Class.forName("by.pellevan.SayKitEvents");
            Method _getInstance = SayKitEventsClass.getDeclaredMethod("getInstance");
            _getInstance.setAccessible(true);
            Method _getSession = SayKitEventsClass.getDeclaredMethod("getSession");
            _getSession.setAccessible(true);
            Object instance = _getInstance.invoke(null);
            // Reads the session under that instance's monitor, excluding other code synchronized
            // on the same object.
            synchronized (instance) {
                return (String)_getSession.invoke(instance);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    private static String generateSessionId() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 16; i++) {
            // Each of the 16 positions takes a character at a random index into the literal
            // alphabet.
            sb.append("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890".charAt((int) (Math.random()
                    * "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890".length())));
        }
        return sb.toString();
    }
}
