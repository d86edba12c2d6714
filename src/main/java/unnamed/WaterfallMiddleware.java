/*
 * Lets network modules rewrite a waterfall's line items before it is walked. init() creates one
 * WaterfallModifier for each module whose middleware factory returns one. modifyWaterfall() has
 * every modifier add to one shared WaterfallCommands, and those commands are then applied to the
 * line items from copyLineItems. init() must run before modifyWaterfall() for any change to
 * happen.
 */
package unnamed;

import by.pellevan.med.mediation.WaterfallData;

import java.util.ArrayList;

/**
 * Runs every module's waterfall plugin over a waterfall. A new waterfall is built only when some
 * plugin issued commands.
 */
public final class WaterfallMiddleware {
    private final SdkContext context;

    /**
     * Null until the first init(); empty when no module supplies a plugin, in which case every
     * waterfall passes through untouched.
     */
    private ArrayList<WaterfallModifier> modifiers;
    private AdEventBus emitter;


    public WaterfallMiddleware(SdkContext context) {
        this.context = context;
    }

    public void init(AdEventBus emitter) {
        this.emitter = emitter;
        // Plugins are created once. A later init only replaces the emitter field, and the plugins
        // keep the emitter passed on the first call.
        if (modifiers == null) createPlugins();
    }

    public WaterfallData modifyWaterfall(WaterfallData waterfallData) {
        // Before init, the waterfall passes through unchanged and error -900 is logged.
        if (modifiers==null) {
            context.serverLog.logError(ErrorCodes.ILLEGAL_STATE, "WaterfallMiddleware plugins == null");
            return waterfallData;
        }

        if (modifiers.isEmpty()) return waterfallData;

        // All modifiers add to this one command set, in the order NetworkRegistry.getAllModules
        // returns the modules.
        WaterfallCommands commands = new WaterfallCommands();
        for (WaterfallModifier modifier : modifiers) {
            // A plugin that throws is logged and skipped. Commands it added before throwing still
            // apply.
            try {
                modifier.modifyWaterfall(waterfallData, commands);
            } catch (Exception e) {
                context.serverLog.logException(e, modifier.getClass().getSimpleName());
            }
        }

        if (commands.isEmpty()) return waterfallData;

        return applyModifiers(waterfallData, commands);
    }

    private WaterfallData applyModifiers(WaterfallData waterfallData, WaterfallCommands commands) {
        // Id, ad type and walk strategy are carried over. Only the line item list is replaced by
        // the commanded one.
        ArrayList<LineItem> lineItemsCopy = waterfallData.copyLineItems();
        // apply works on the list it is given, and that list becomes the new waterfall's items.
        commands.apply(lineItemsCopy, context.serverLog, context.pluginDeps);
        return new WaterfallData(waterfallData.getId(), waterfallData.getAdType(), lineItemsCopy, waterfallData.getWalkStrategy());
    }

    private void createPlugins() {
        modifiers = new ArrayList<WaterfallModifier>();
        for (NetworkRegistry.NetworkModule module : NetworkRegistry.getAllModules()) {
            // Each factory receives the plugin dependencies and the emitter held at creation; a
            // null result means the module has no waterfall plugin.
            WaterfallModifier plugin = module.getMiddleware().create(context.pluginDeps, emitter);
            if (plugin!=null) modifiers.add(plugin);
        }
    }
}
