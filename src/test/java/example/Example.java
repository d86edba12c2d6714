package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.renvomex.Application;
import com.renvomex.vibration.Vibration;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The runnable example: it does the host's part (Android launches the game's activity) and then
 * calls what the game's scripts call, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    static void printUnityMessages() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            print("Unity received: " + item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void game() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        print("activity started: " + activity.getClass().getName() + ", currentActivity set: " + (UnityPlayer.currentActivity == activity));

        activity.onActivityResult(Application.Request.Share, Activity.RESULT_OK, null);
        activity.onActivityResult(Application.Request.Share, Activity.RESULT_FIRST_USER, null);
        printUnityMessages();

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        print("vibration available: " + Vibration.isAvailable());
        Vibration.vibrate(3);
        print("vibrate(3) -> vibrator on for " + shadowOf(vibrator).getMilliseconds() + " ms");
    }
}
