package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import com.android.vending.billing.PlayStoreBillingService;
import com.renvomex.Application;
import com.renvomex.purchases.Purchases;
import com.renvomex.vibration.Vibration;
import com.vendor.ids.ouid.OuidService;
import com.vendor.ids.second.SecondIdService;
import com.vendor.ids.third.ThirdIdService;
import com.velbeno.kuaishou.addfp.device.ids.IdSupplier;
import com.velbeno.kuaishou.addfp.ids.ouid.OuidIdSupplier;
import com.velbeno.kuaishou.addfp.ids.second.SecondIdSupplier;
import com.velbeno.kuaishou.addfp.ids.third.ThirdIdSupplier;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import unnamed.IdCallback;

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

    @Test
    public void idSuppliers() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        IdCallback callback = new IdCallback() {
            @Override
            public void onResult(boolean supported, IdSupplier supplier) {
                print(supplier.getClass().getSimpleName() + " -> onResult(supported: " + supported + "), getId: \"" + supplier.getId() + "\"");
            }
        };
        IdSupplier[] suppliers = {new OuidIdSupplier(activity, callback), new SecondIdSupplier(activity, callback), new ThirdIdSupplier(activity, callback)};
        ComponentName[] services = {new ComponentName("com.vendor.ids.ouid", OuidService.class.getName()),
                new ComponentName("com.vendor.ids.second", SecondIdService.class.getName()),
                new ComponentName("com.vendor.ids.third", ThirdIdService.class.getName())};
        IBinder[] binders = {new OuidService(), new SecondIdService(), new ThirdIdService()};
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());

        print("with the vendors' id services on the device:");
        for (int i = 0; i < suppliers.length; i++) {
            // The host's part: the device serves the bind with its vendor's id service.
            device.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(services[i]), services[i], binders[i]);
            suppliers[i].init(callback);
            shadowOf(Looper.getMainLooper()).idle();
            suppliers[i].release();
            print(suppliers[i].getClass().getSimpleName() + " released, supported now: " + suppliers[i].isSupported());
        }

        print("without them (the device refuses each bind):");
        for (int i = 0; i < suppliers.length; i++) {
            device.declareComponentUnbindable(services[i]);
            suppliers[i].init(callback);
            shadowOf(Looper.getMainLooper()).idle();
            suppliers[i].release();
        }
    }
}
