/*
 * Two-method callback: one delivers the bound IInterface, the other reports that the bind did not
 * start.
 */
package unnamed;

import android.os.IInterface;

/**
 * Told by an id manager how its bind of the vendor's id service ended: the interface it got, or a
 * failed bind.
 */
public interface IdServiceListener {

    void onServiceConnected(IInterface service);

    void onFailed();
}
