/*
 * Exposes the ThirdIdManager singleton through the IdSupplier interface and listens for its
 * connection outcome. init registers this object with the manager. A successful connection reports
 * the manager's support flag to the constructor's IdCallback, and a failure reports false, each
 * paired with this supplier. getId and isSupported query the manager directly, and release
 * unregisters the context.
 */
package com.velbeno.kuaishou.addfp.ids.third;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.velbeno.kuaishou.addfp.device.ids.IdSupplier;

import unnamed.DebugLog;
import unnamed.IdCallback;
import unnamed.IdServiceListener;
import unnamed.ThirdIdManager;

public final class ThirdIdSupplier implements IdSupplier, IdServiceListener {
    private Context context;
    private IdCallback callback;

    public ThirdIdSupplier(Context context, IdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onServiceConnected(IInterface iInterface) {
        // With a null callback the connection result is dropped silently; otherwise the support
        // flag is read fresh from the manager.
        if (callback != null) {
            callback.onResult(ThirdIdManager.getInstance().isSupported(), this);
        }
    }

    @Override
    public final void init(final IdCallback callback) {
        ThirdIdManager.getInstance().register(context, this);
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
        // Support is checked before the id is read; both an unsupported source and a null id give
        // "".
        if (!ThirdIdManager.getInstance().isSupported()) {
            return "";
        }
        String oaid = ThirdIdManager.getInstance().getId();
        return oaid == null ? "" : oaid;
    }
    
    @Override
    public final boolean isSupported() {
        return ThirdIdManager.getInstance().isSupported();
    }

    @Override
    public final void release() {
        ThirdIdManager.getInstance().unregister(context);
    }

    @Override
    public final void onFailed() {
        if (callback != null) {
            DebugLog.log("failed here");
            callback.onResult(false, this);
        }
    }
}
