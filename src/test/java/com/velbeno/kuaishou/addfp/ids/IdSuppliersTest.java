/*
 * Robolectric tests for three IdSupplier implementations, each of which binds one vendor's id
 * service and reports the outcome through an IdCallback. When the service is served, init binds,
 * idling the looper delivers the connection, the callback gets (true, supplier), getId returns the
 * service's id, and release unbinds and resets the supplier to unsupported with an empty id. When
 * the component is declared unbindable, the callback gets (false, supplier) straight from init.
 * The shared results list holds each report as a flag and supplier pair, and it is cleared after
 * every supplier so the next one starts empty.
 */
package com.velbeno.kuaishou.addfp.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.vendor.ids.ouid.OuidService;
import com.vendor.ids.second.SecondIdService;
import com.vendor.ids.third.ThirdIdService;
import com.velbeno.kuaishou.addfp.device.ids.IdSupplier;
import com.velbeno.kuaishou.addfp.ids.ouid.OuidIdSupplier;
import com.velbeno.kuaishou.addfp.ids.second.SecondIdSupplier;
import com.velbeno.kuaishou.addfp.ids.third.ThirdIdSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.IdCallback;

/** Each case runs the three suppliers in turn: OUID, second, third. */
@RunWith(RobolectricTestRunner.class)
public class IdSuppliersTest {

    /**
     * Index i matches suppliers() and the binders array, so entry i is the service that supplier i
     * binds to.
     */
    static final ComponentName[] SERVICES = {
            new ComponentName("com.vendor.ids.ouid", OuidService.class.getName()),
            new ComponentName("com.vendor.ids.second", SecondIdService.class.getName()),
            new ComponentName("com.vendor.ids.third", ThirdIdService.class.getName())};

    final Application context = RuntimeEnvironment.getApplication();
    final List<Object> results = new ArrayList<>();
    /**
     * Each report appends two entries, so exactly one report leaves results as [supported,
     * supplier].
     */
    final IdCallback callback = new IdCallback() {
        @Override
        public void onResult(boolean supported, IdSupplier supplier) {
            results.add(supported);
            results.add(supplier);
        }
    };

    /**
     * Builds new suppliers for each test; they share the same context and callback.
     */
    IdSupplier[] suppliers() {
        return new IdSupplier[] {new OuidIdSupplier(context, callback), new SecondIdSupplier(context, callback), new ThirdIdSupplier(context, callback)};
    }

    @Test
    public void withServiceSupportedGivesItsIdAndReleaseUnbinds() throws Exception {
        OuidService ouid = new OuidService();
        SecondIdService second = new SecondIdService();
        ThirdIdService third = new ThirdIdService();
        IBinder[] binders = {ouid, second, third};
        // The expected ids come from the services themselves; the OUID one is read with getValue
        // using this app's package name and "OUID", so the supplier's id must equal that answer.
        String[] ids = {ouid.getValue(context.getPackageName(), "OUID"), second.getId(), third.getId()};
        IdSupplier[] suppliers = suppliers();
        for (int i = 0; i < 3; i++) {
            String name = suppliers[i].getClass().getSimpleName();
            // The bind is matched by explicit component alone.
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(SERVICES[i]), SERVICES[i], binders[i]);
            // init is given null, yet results still fill, so the report goes to the callback that
            // was passed to the constructor.
            suppliers[i].init(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, Arrays.asList(true, suppliers[i]), results);
            assertTrue(name, suppliers[i].isSupported());
            assertEquals(name, ids[i], suppliers[i].getId());
            suppliers[i].release();
            // Unbound connections build up on the shared context across the loop, so after
            // supplier i the count is i + 1; for example, it is 3 after the third supplier.
            assertEquals(name, i + 1, shadowOf(context).getUnboundServiceConnections().size());
            assertFalse(name, suppliers[i].isSupported());
            assertEquals(name, "", suppliers[i].getId());
            results.clear();
        }
    }

    @Test
    public void withoutServiceUnsupported() {
        IdSupplier[] suppliers = suppliers();
        for (int i = 0; i < 3; i++) {
            String name = suppliers[i].getClass().getSimpleName();
            // Makes bindService fail for this component.
            shadowOf(context).declareComponentUnbindable(SERVICES[i]);
            suppliers[i].init(null);
            // No looper idle is needed: on a failed bind the report is made inside init itself.
            assertEquals(name, Arrays.asList(false, suppliers[i]), results);
            assertFalse(name, suppliers[i].isSupported());
            assertEquals(name, "", suppliers[i].getId());
            // release is also called on a supplier that never bound, and it must not throw.
            suppliers[i].release();
            results.clear();
        }
    }
}
