/*
 * Removes the first waterfall entry equal to the given line item, as ArrayList.remove(Object)
 * decides by equals; it does nothing when no entry matches.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class RemoveLineItemCommand implements WaterfallCommand {
    private final LineItem lineItem;

    public RemoveLineItemCommand(@NonNull LineItem lineItem) {
        this.lineItem = lineItem;
    }

    @Override
    public void apply(ArrayList<LineItem> waterfall, AdDependencies context) {
        waterfall.remove(lineItem);
    }
}
