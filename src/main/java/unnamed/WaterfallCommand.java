/*
 * One edit that changes a waterfall list in place.
 */
package unnamed;

import java.util.ArrayList;

public interface WaterfallCommand {
    void apply(ArrayList<LineItem> waterfall, AdDependencies context);
}
