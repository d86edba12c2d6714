/*
 * Contract for one ad slot: fetch a line item, track busy state, show.
 */
package unnamed;

import by.pellevan.med.AdType;

public interface AdUnit {
    void reset();
    boolean isBusy();

    void show();
    boolean canShowAd();

    void fetch(LineItem item);

    boolean isCurrentLineItem(LineItem lineItem);

    AdType getAdType();
}
