/*
 * Queues waterfall edits and applies them to one list in the order they were added, so each edit
 * sees the changes made by those before it.
 */
package unnamed;

import java.util.ArrayList;

public final class WaterfallCommands {
    private final ArrayList<WaterfallCommand> commands = new ArrayList<WaterfallCommand>();

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    public void addCommand(WaterfallCommand command) {
        commands.add(command);
    }

    public void apply(ArrayList<LineItem> waterfall, EventReporter log, AdDependencies context) {
        for (WaterfallCommand command : commands) {
            try {
                command.apply(waterfall, context);
            } catch (Exception e) {
                log.logException(e, command.getClass().getSimpleName());
            }
        }
    }
}
