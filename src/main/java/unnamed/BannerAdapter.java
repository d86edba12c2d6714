/*
 * Contract between a banner item and a network plugin: fetch reports its load result to an
 * ItemListener, show reports display outcomes through AdapterCallback, and AdapterFactory builds
 * one adapter per line item.
 */
package unnamed;

public interface BannerAdapter {
    void fetch(ItemListener callback);

    void show(AdViewContainer adView, AdapterCallback callback);

    interface AdapterCallback {
        void bannerShown(int widthDp, int heightDp);

        void bannerShowFailed(int code, String message);

        void bannerClicked();
    }

    interface AdapterFactory {
        BannerAdapter create(LineItem lineItem, AdDependencies dependencies);
    }

    /**
     * Factory whose create returns null for every line item and dependency set.
     */
    AdapterFactory NONE = new AdapterFactory() {
        @Override
        public BannerAdapter create(LineItem lineItem, AdDependencies dependencies) {
            return null;
        }
    };
}
