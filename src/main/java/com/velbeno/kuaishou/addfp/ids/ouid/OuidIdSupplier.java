/*
 * Supplies a device identifier read through the OuidManager singleton and reports through an
 * IdCallback whether that source is supported. init registers this object as the manager's
 * listener. The manager later calls onServiceConnected or onFailed, which pass a supported flag
 * (false on failure) and this supplier to the callback. After that, getId reads the value and
 * release unregisters the context.
 */
package com.velbeno.kuaishou.addfp.ids.ouid;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.velbeno.kuaishou.addfp.device.ids.IdSupplier;

import unnamed.DebugLog;
import unnamed.IdCallback;
import unnamed.IdServiceListener;
import unnamed.OuidManager;

public final class OuidIdSupplier implements IdSupplier, IdServiceListener {
    /**
     * Shared by every manager call here: register in init, the value lookup in getId and
     * unregister in release.
     */
    private Context context;
    private IdCallback callback;

    public OuidIdSupplier(Context context, IdCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    @Override
    public final void onServiceConnected(IInterface iInterface) {
        if (callback != null) {
            // Support is asked of the manager at connect time and not cached, so later isSupported
            // calls ask it again.
            callback.onResult(OuidManager.getInstance().isSupported(), this);
        }
    }

    @Override
    public final void init(final IdCallback callback) {
        // The callback argument is not used; connection results go to the callback stored by the
        // constructor.
        OuidManager.getInstance().register(context, this);
    }
    
    @Override
    public final boolean isLimited() {
        return false;
    }
    
    @Override
    public final IBinder asBinder() {
        return null;
    }

    @Override
    public final String getId() {
        // Starts as the empty string, so a thrown exception is logged and yields "", while a null
        // returned by the manager comes back as null.
        String oaid = "";
        try {
            oaid = OuidManager.getInstance().getValue(context, "OUID");
            if (null != oaid) {
                return oaid;
            }
        } catch (Throwable e) {
            DebugLog.logError(e);
        }
        return oaid;
    }

    @Override
    public final boolean isSupported() {
        return OuidManager.getInstance().isSupported();
    }

    @Override
    public final void release() {
        OuidManager.getInstance().unregister(context);
    }

    @Override
    public final void onFailed() {
        if (callback != null) {
            DebugLog.log("failed here");
            callback.onResult(false, this);
        }
    }
}
