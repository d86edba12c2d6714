/*
 * Lets a plugin change a waterfall through the given commands; its factory receives dependencies
 * and an RTB event emitter, and NONE always creates nothing.
 */
package unnamed;

import by.pellevan.med.mediation.WaterfallData;

public interface WaterfallModifier {

    void modifyWaterfall(WaterfallData waterfall, WaterfallCommands commands);

    public interface WaterfallModifierFactory {
        WaterfallModifier create(AdDependencies deps, RtbEventEmitter emitter);
    }

    public static final WaterfallModifierFactory NONE = new WaterfallModifierFactory() {
        @Override
        public WaterfallModifier create(AdDependencies deps, RtbEventEmitter emitter) {
            return null;
        }
    };
}
