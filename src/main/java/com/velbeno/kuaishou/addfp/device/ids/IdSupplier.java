/*
 * Extends Android's IInterface, so implementations also provide asBinder; call init before the
 * query methods and release when done with them.
 */
package com.velbeno.kuaishou.addfp.device.ids;

import android.os.IInterface;

import unnamed.IdCallback;

/**
 * A source of a device identifier backed by a vendor's id service. init starts it and the result
 * (whether the identifier is supported) arrives through a callback; release lets the service go.
 */
public interface IdSupplier extends IInterface {

    void init(IdCallback callback);

    boolean isLimited();

    String getId();

    boolean isSupported();

    void release();
}
