package unnamed;

import by.pellevan.med.mediation.WaterfallData;

public interface WaterfallModifier2 {

    void modifyWaterfall(WaterfallData waterfall, WaterfallCommands commands);

    public interface WaterfallModifierFactory {
        WaterfallModifier2 create(AdDependencies context, RtbEventEmitter application);
    }

    /**
     * Factory for networks without a waterfall modifier. It always returns null, so callers must
     * handle a null modifier.
     */
    public static final WaterfallModifierFactory NONE = new WaterfallModifierFactory() {
        @Override
        public WaterfallModifier2 create(AdDependencies context, RtbEventEmitter application) {
            return null;
        }
    };
}
