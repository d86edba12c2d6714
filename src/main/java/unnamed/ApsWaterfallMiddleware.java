/*
 * Rewrites each waterfall so APS line items carry a current bid. Every APS item is removed, and a
 * priced copy from ApsAdService is added by CPM when a render is held. create passes the SDK
 * dependencies to the shared service and returns this same instance.
 */
package unnamed;

import by.pellevan.med.mediation.WaterfallData;

final class ApsWaterfallMiddleware implements WaterfallModifier, WaterfallModifier.WaterfallModifierFactory {

	private final ApsAdService adService;

	ApsWaterfallMiddleware(ApsAdService adService) {
		this.adService = adService;
	}

	@Override
	public void modifyWaterfall(WaterfallData initialWaterfall, WaterfallCommands commands) {
		for (int i = 0; i < initialWaterfall.size(); i++) {
			LineItem lineItem = initialWaterfall.getLineItem(i);
			if (lineItem.getNetwork() == AdNetwork.APS) {
				// The original is always queued for removal, and a replacement is added only when
				// attachRenderData returns one.
				commands.addCommand(new RemoveLineItemCommand(lineItem));

				LineItem newLineItem = adService.attachRenderData(lineItem);
				if (newLineItem != null) {
					commands.addCommand(new AddByCpmCommand(newLineItem));
				}
			}
		}
	}

	@Override
	public WaterfallModifier create(AdDependencies sdkContext, RtbEventEmitter emitter) {
		adService.init(sdkContext, emitter);
		return this;
	}
}
