/*
 * Inserts a line item into a waterfall kept in descending CPM order, ahead of any items that have
 * an equal CPM.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class AddByCpmCommand implements WaterfallCommand {
    private final LineItem lineItem;

    public AddByCpmCommand(@NonNull LineItem lineItem) {
        this.lineItem = lineItem;
    }

    @Override
    public void apply(ArrayList<LineItem> waterfall, AdDependencies context) {
        // Example: with CPMs [5, 3, 1], a new item with CPM 3 stops at index 1, giving [5, 3new,
        // 3, 1].
        int i = 0;
        while (i < waterfall.size() && waterfall.get(i).getCpm() > lineItem.getCpm())
            i++;

        if (i >= waterfall.size())
            waterfall.add(lineItem);
        else
            waterfall.add(i, lineItem);
    }
}
