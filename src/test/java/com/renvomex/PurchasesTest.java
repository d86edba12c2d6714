package com.renvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.renvomex.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * The component the bind resolves to; the same name is handed to onServiceDisconnected.
     */
    static final ComponentName STORE = new ComponentName("com.android.vending", PlayStoreBillingService.class.getName());

    /** Has Robolectric serve the billing bind with the stand-in, as the Play Store would. */
    static PlayStoreBillingService serveStore() {
        PlayStoreBillingService store = new PlayStoreBillingService();
        Intent bind = new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, STORE, store);
        return store;
    }

    Application activity;
    PlayStoreBillingService store;

    @Before
    public void initialize() {
        activity = Robolectric.buildActivity(Application.class).setup().get();
        store = serveStore();
        Purchases.Initialize();
        // Delivers the queued onServiceConnected, without which Purchases.service would still be
        // unset.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectKeepsServiceAndDisconnectDropsIt() {
        assertSame(store, Purchases.service);
        // Calls the connection's disconnect callback directly, as the system would when the store
        // process goes away.
        Purchases.connection.onServiceDisconnected(STORE);
        assertNull(Purchases.service);
    }

    @Test
    public void purchaseWithoutBuyIntentStartsNothing() {
        Purchases.Purchase("coins");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void purchaseStartsBuyIntentForPurchaseRequest() {
        PendingIntent buy = PendingIntent.getActivity(activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
        // With a buy intent set, Purchase must launch its IntentSender for result under
        // Request.Purchase, so the outcome returns to onActivityResult under that code.
        store.setBuyIntent(buy);
        Purchases.Purchase("coins");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(Application.Request.Purchase, request.requestCode);
        assertEquals(buy.getIntentSender(), request.intentSender);
    }

    @Test
    public void restoreAndProductsReachUnity() {
        Purchases.Restore();
        Purchases.validateProducts(new String[] {"coins", "gems"});
        assertEquals(Arrays.asList("UnitySendMessage events.OnRestore([])", "UnitySendMessage events.OnProducts([])"), ApplicationTest.unityMessages());
    }
}
