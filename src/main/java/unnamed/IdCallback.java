/*
 * Single-method callback that receives the supported flag and the supplier together in one call.
 */
package unnamed;

import com.velbeno.kuaishou.addfp.device.ids.IdSupplier;

/**
 * Receives an id supplier's result: whether its identifier is supported, and the supplier to read
 * it from.
 */
public interface IdCallback {

    void onResult(boolean supported, IdSupplier supplier);
}
