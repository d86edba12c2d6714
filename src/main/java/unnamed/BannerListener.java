/*
 * Callback for a banner that has been shown, with its line item and size.
 */
package unnamed;

public interface BannerListener {
    void onBannerShown(LineItem item, int width, int height);
}
