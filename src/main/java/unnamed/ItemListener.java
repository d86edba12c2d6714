/*
 * Fetch-outcome callbacks from a network adapter, plus a wrapper that forwards each callback to a
 * delegate that can be replaced.
 */
package unnamed;

import androidx.annotation.NonNull;

public interface ItemListener {
    void itemReady();
    void itemFailed(int errorCode, String errorMessage);
    void itemExpired();
    void itemNoFill();

    class ItemListenerWrapper implements ItemListener {
        /**
         * Volatile, so a delegate set on one thread is seen by callbacks arriving on another. Each
         * call reads the current delegate, so events after setListener go to the new one.
         */
        private volatile ItemListener listener;

        public ItemListenerWrapper(@NonNull ItemListener listener) {
            this.listener = listener;
        }

        public void setListener(@NonNull ItemListener listener) {
            this.listener = listener;
        }

        @Override
        public void itemReady() {
            listener.itemReady();
        }

        @Override
        public void itemFailed(int errorCode, String errorMessage) {
            listener.itemFailed(errorCode, errorMessage);
        }

        @Override
        public void itemExpired() {
            listener.itemExpired();
        }

        @Override
        public void itemNoFill() {
            listener.itemNoFill();
        }
    }

}
