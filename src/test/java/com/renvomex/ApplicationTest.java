/*
 * Robolectric tests that start the Application activity and check what it exposes to the game:
 * starting records the activity as UnityPlayer.currentActivity, Vibration reports on and drives
 * the device vibrator, and share results are forwarded to Unity. Unity messages are read back from
 * ShadowLog under the "Unity" tag by unityMessages, which PurchasesTest and the example reuse.
 */
package com.renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.renvomex.vibration.Vibration;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * Gathers the text of every log entry tagged "Unity", in logged order; each forwarded call
     * appears as a string such as "UnitySendMessage events.OnShare(Succeed)".
     */
    static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void startSetsCurrentActivityAndVibrates() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(Vibration.isAvailable());
        Vibration.vibrate(2);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The argument 2 given to vibrate must come out as a 30 ms vibration.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void vibrationUnavailableWithoutVibrator() {
        Robolectric.buildActivity(Application.class).setup();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator is removed only after the activity has started, so isAvailable has to look
        // at the vibrator when it is called rather than rely on a value taken at startup.
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(Vibration.isAvailable());
        // With no vibrator, vibrate must leave it off rather than start it.
        Vibration.vibrate(0);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void shareResultReachesUnity() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        // Four results go in and three messages come out: RESULT_OK and RESULT_CANCELED both map
        // to Succeed, RESULT_FIRST_USER maps to Failed, and a result for Request.None sends
        // nothing.
        activity.onActivityResult(Application.Request.Share, Activity.RESULT_OK, null);
        activity.onActivityResult(Application.Request.Share, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(Application.Request.Share, Activity.RESULT_FIRST_USER, null);
        activity.onActivityResult(Application.Request.None, Activity.RESULT_OK, null);
        List<String> messages = unityMessages();
        assertEquals(3, messages.size());
        assertEquals("UnitySendMessage events.OnShare(Succeed)", messages.get(0));
        assertEquals("UnitySendMessage events.OnShare(Succeed)", messages.get(1));
        assertEquals("UnitySendMessage events.OnShare(Failed)", messages.get(2));
    }
}
