package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.android.vending.billing.PlayStoreBillingService;
import com.renvomex.Application;
import com.renvomex.purchases.Purchases;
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

    @Test
    public void purchases() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        // The host's part: the Play Store serves the billing bind (here its unpaid stand-in).
        Intent bind = new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), new PlayStoreBillingService());

        Purchases.Initialize();
        shadowOf(Looper.getMainLooper()).idle();
        print("Initialize -> bound service: " + Purchases.service.getClass().getSimpleName());

        Purchases.Purchase("coins");
        print("Purchase(coins) -> purchase flow started: " + (shadowOf(activity).getLastIntentSenderRequest() != null) + " (the store gave no buy intent)");

        Purchases.Restore();
        Purchases.validateProducts(new String[] {"coins", "gems"});
        printUnityMessages();
    }
}
