/*
 * Immutable description of an ad placement: id, network, ad type and the ids of its line items.
 * The list is copied in the constructor and on every getLineItems call, so callers can't change
 * the stored one; withNewLineItem builds a new Placement with one more id appended.
 */
package unnamed;

import by.pellevan.med.AdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Placement {
    private final String placementId;
    private final AdNetwork network;
    private final AdType adType;
    private final ArrayList<String> lineItems;
    public Placement(String placementId, AdNetwork network, AdType adType, List<String> existingLineItems) {
        this.placementId = placementId;
        this.network = network;
        this.adType = adType;
        this.lineItems = new ArrayList<>(existingLineItems);
    }

    public Placement(String placementId, AdNetwork network, AdType adType, String existingLineItem) {
        // Wraps the single id in a one-element list, which the main constructor then copies.
        this(placementId, network, adType, Collections.singletonList(existingLineItem));
    }

    public String getPlacementId() {
        return placementId;
    }

    public ArrayList<String> getLineItems() {
        return new ArrayList<>(lineItems);
    }

    public AdNetwork getNetwork() {
        return network;
    }

    public AdType getAdType() {
        return adType;
    }

    /**
     * Duplicates are not checked: adding an id that is already present lists it twice.
     */
    public Placement withNewLineItem(String lineItemId) {
        final ArrayList<String> newLineItems = getLineItems();
        newLineItems.add(lineItemId);
        return new Placement(placementId, network, adType, newLineItems);
    }
}
