/*
 * Runs APS header bidding for each configured placement. It parses price points and line items
 * from config, requests one bid per slot, and holds the returned rendering map with its integer
 * price until the bid is used or expires. SDK callbacks, retries and the public consume, reload
 * and listener calls are posted to sdkContext.handler, so slot state, pendingRequests and
 * expiryListeners are changed on that handler's thread. The waterfall middleware calls
 * attachRenderData to turn an APS line item into a priced copy. The ad adapters call
 * consumeRender, reloadRender and addExpiryListener around fetch and show. init must run before
 * configure, because configure uses sdkContext.
 */
package unnamed;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.AdType;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ApsAdService implements Lifecycle.LifecycleListener, PrivacyManager.ConsentListener {
	private static final String RENDER_DATA_KEY = "apsRenderData";

	/**
	 * A held render is dropped after 10 minutes (600000 ms) by ExpiryTask. A failed request is
	 * retried after 5 seconds, or after 60 seconds when the network reported no fill.
	 */
	private static final long RENDER_TTL_MS = 600_000;
	private static final long ERROR_RETRY_MS = 5_000;
	private static final long NO_FILL_RETRY_MS = 60_000;

	private static final Gson GSON = new Gson();

	private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>(){}.getType();


	private RtbEventEmitter rtbEmitter;
	private AdDependencies sdkContext;

	/**
	 * Maps each price point id from config to its CPM times 100, so 1.25 is stored as 125. Each
	 * bid response's amznslots value is looked up here.
	 */
	private final HashMap<String, Integer>			pricePoints		= new HashMap<>();
	/**
	 * Keyed by placementId, with one SlotState per placement even when several line items share
	 * it.
	 */
	private final HashMap<String, SlotState>		slots			= new HashMap<>();
	/**
	 * Holds the placement ids that have a bid request in flight, so a second request for the same
	 * slot is skipped until the callback removes the id.
	 */
	private final HashSet<String>					pendingRequests	= new HashSet<>();

	/**
	 * Maps a placement id to the adapter waiting for that slot's current render to expire. The
	 * entry is removed when the render expires or is consumed.
	 */
	private final HashMap<String, ExpiryListener> expiryListeners = new HashMap<>();

	void init(AdDependencies sdkContext, RtbEventEmitter rtbEmitter) {
		this.sdkContext		= sdkContext;
		this.rtbEmitter		= rtbEmitter;
	}

	/**
	 * Price points are parsed before line items, and then every slot is requested. The listeners
	 * are added last, so resume and consent events only arrive once the slots exist.
	 */
	void configure(JsonObject config) {
		parsePricePoints(config);
		parseLineItems(config);

		requestAll();

		sdkContext.lifecycle.addListener(this);
		sdkContext.privacy.addConsentListener(this);
	}

	private void requestAll() {
		for (SlotState slot : slots.values()) {
			requestSlot(slot);
		}
	}

	/**
	 * Only slots already handed to a waterfall (needsReload) are requested again. requestSlot
	 * itself skips slots that hold a render or have a request in flight.
	 */
	@Override
	public void onResume(Activity activity) {
		for (SlotState slot : slots.values()) {
			if (slot.needsReload) {
				requestSlot(slot);
			}
		}
	}

	@Override
	public void onPause(Activity activity) {
		// nop
	}

	/**
	 * A consent change can turn a blocked request into an allowed one, so every slot is tried
	 * again.
	 */
	@Override
	public void onConsentChanged() {
		requestAll();
	}

	/**
	 * Starts a bid request for one slot. It is reached from configure, resume, consent changes,
	 * retries, expiry and reloads.
	 */
	private void requestSlot(SlotState slot) {
		if (!canRequestAds()) {
			return;
		}
		// Any scheduled retry is dropped first, so a direct request replaces it instead of running
		// beside it.
		slot.cancelRetry();

		if (slot.renderData != null) return;		// Pending rendered ad
		if (pendingRequests.contains(slot.getPlacementId())) return;	// Request in flight

		// Banners are requested as 320x50. Any ad type other than banner or interstitial is logged
		// and not requested.
		DTBAdSize adSize = null;
		if (slot.getAdType() == AdType.Banner) {
			adSize = new DTBAdSize(320, 50, slot.getPlacementId());
		} else if (slot.getAdType() == AdType.Interstitial) {
			adSize = new DTBAdSize.DTBInterstitialAdSize(slot.getPlacementId());
		}

		if (adSize == null) {
			sdkContext.log.logError(
					AdNetwork.APS,
					ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
					"APS unsupported AdType " + slot.getAdType()
			);
			return;
		}

		DTBAdRequest request = new DTBAdRequest();
		request.setSizes(adSize);

		// The slot is marked in flight before loadAd and is unmarked only in onRenderSuccess or
		// onRenderFailure.
		pendingRequests.add(slot.getPlacementId());
		rtbEmitter.emitRtbAttempt(slot.placement);

		request.loadAd(new DTBAdCallback() {
			@Override
			public void onFailure(@NonNull final AdError adError) {
				sdkContext.handler.post(new Runnable() {
					@Override
					public void run() {
						onRenderFailure(slot, adError);
					}
				});

			}

			@Override
			public void onSuccess(@NonNull final DTBAdResponse dtbAdResponse) {
				sdkContext.handler.post(new Runnable() {
					@Override
					public void run() {
						onRenderSuccess(slot, dtbAdResponse);
					}
				});
			}
		});
	}

	/**
	 * A null GDPR flag means applicability is not yet known, and it blocks requests. When GDPR
	 * applies, consent is required.
	 */
	private boolean canRequestAds() {
		Boolean gdprApplicable = sdkContext.privacy.isGdprApplicable();

		if (gdprApplicable == null) return false;

		if (gdprApplicable) {
			return sdkContext.privacy.hasGdprConsent();
		}
		return true;
	}

	/**
	 * Builds a RenderData from the rendering map and the price looked up for the response. Any
	 * exception, such as an unknown price point, is logged and reported as an RTB error, and no
	 * render is stored.
	 */
	private void onRenderSuccess(SlotState slot, DTBAdResponse dtbAdResponse) {
		pendingRequests.remove(slot.getPlacementId());
		try {
			RenderData renderData = new RenderData(dtbAdResponse.getRenderingMap(), parsePricePoint(dtbAdResponse));

			slot.renderData = renderData;

			rtbEmitter.emitRtbReady(slot.placement, renderData.price);
			// Starts the expiry timer for this exact render object.
			new ExpiryTask(slot, renderData, RENDER_TTL_MS).start();
		} catch (Exception e) {
			sdkContext.log.logException(AdNetwork.APS, e, "APSAdService.onItemSuccess");
			rtbEmitter.emitRtbError(slot.placement, ErrorCodes.UNKNOWN, e.toString());
		}
	}

	/**
	 * Reads the single amznslots value from the response's custom params and maps it through
	 * pricePoints. Zero or several values, or a value not in config, throws.
	 */
	private int parsePricePoint(DTBAdResponse dtbAdResponse) throws Exception {
		Map<String, List<String>> dfpParams = dtbAdResponse.getDefaultDisplayAdsRequestCustomParams();
		List<String> kvList = dfpParams.get("amznslots");
		if (kvList.size() != 1) throw new Exception("DTBAdResponse should have exact one price point");

		String kv = kvList.get(0);
		if (!pricePoints.containsKey(kv)) {
			throw new Exception(String.format("Unknown PricePoint %s in response", kv));
		}

		return pricePoints.get(kv);
	}

	/**
	 * Clears the in-flight mark and schedules a retry (60 s for no fill, 5 s otherwise). It then
	 * reports either no fill or an error with a mapped code.
	 */
	private void onRenderFailure(SlotState slot, AdError adError) {
		pendingRequests.remove(slot.getPlacementId());

		slot.scheduleRetry(
				retryDelayFor(adError)
		);

		if (adError.getCode() == AdError.ErrorCode.NO_FILL) {
			rtbEmitter.emitRtbNoFill(slot.placement);
		} else {
			rtbEmitter.emitRtbError(
					slot.placement,
					toFailureCode(adError),
					adError.getMessage()
			);
		}
	}


	/**
	 * Network, request and timeout errors map to code 4, and every other SDK error code maps to
	 * 100.
	 */
	private int toFailureCode(AdError adError) {
		switch (adError.getCode()) {
			case NETWORK_ERROR:
			case REQUEST_ERROR:
			case NETWORK_TIMEOUT:
				return 4;
		}
		return 100;
	}

	private long retryDelayFor(AdError error) {
		if (error.getCode() == AdError.ErrorCode.NO_FILL) {
			return NO_FILL_RETRY_MS;
		}
		return ERROR_RETRY_MS;
	}

	// Slot parsing

	private void parseLineItems(JsonObject initData) {
		// Each line item gives a placementId, a line item id (sid) and an adType number. Line
		// items that share a placement and adType are merged into one slot. A different adType for
		// an existing placement is logged and ignored. A missing lineItems array logs an error and
		// leaves slots empty.
		JsonArray lineItems = initData.getAsJsonArray("lineItems");
		if (lineItems == null) {
			sdkContext.log.logError(AdNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "APS misses lineItems config");
			return;
		}

		for (JsonElement config : lineItems) {
			JsonObject configObj = config.getAsJsonObject();
			String placementId	= configObj.get("placementId").getAsString();
			String sid			= configObj.get("sid").getAsString();
			int adTypeValue		= configObj.get("adType").getAsInt();
			AdType adType		= AdType.valueOf(adTypeValue);
			if (adType == null) {
				sdkContext.log.logError(AdNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Invalid adType " + adTypeValue);
				continue;
			}

			SlotState slot = slots.get(placementId);
			if (slot == null) {
				slots.put(placementId, new SlotState(placementId, adType, sid));
			} else {
				if (slot.getAdType() != adType) {
					sdkContext.log.logError(AdNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
							String.format(Locale.ENGLISH,
									"APS has conflicting LineItem definition. %s %s vs %s %s",
									slot.getPlacementId(), slot.getAdType(),
									placementId, adType)
					);
				} else {
					// A repeated placement keeps its single slot and adds the extra line item id
					// to its Placement.
					slot.placement = slot.placement.withNewLineItem(sid);
				}
			}
		}
	}

	/**
	 * Stores each price point id with its CPM times 100. A repeated id with the same CPM is
	 * ignored. A repeated id with a different CPM is logged, and the first value is kept.
	 */
	private void parsePricePoints(JsonObject initData) {
		JsonArray pricePoints = initData.getAsJsonArray("pricePoints");
		if (pricePoints == null) {
			sdkContext.log.logError(AdNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "APS misses pricePoints config");
			return;
		}

		for (JsonElement config : pricePoints) {
			JsonObject configObj = config.getAsJsonObject();
			String id	= configObj.get("pricePoints").getAsString();
			// CPM scaled by 100 to an integer
			int cpm		= configObj.get("cpm").getAsBigDecimal().multiply(BigDecimal.valueOf(100)).intValue();

			// intValue truncates the scaled value, so a cpm of 0.999 is stored as 99. existingCpm
			// is unboxed for the comparison below.
			Integer existingCpm = this.pricePoints.get(id);
			if (existingCpm == null) {
				this.pricePoints.put(id, cpm);
			} else if (existingCpm != cpm) {
				sdkContext.log.logError(AdNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
						String.format(Locale.ENGLISH, "APS has conflicting PricePoint definition. %s %d vs %s %d",
								id, existingCpm, id, cpm)
				);
			}
		}
	}

	/**
	 * Returns a copy of the line item priced at the held render's exact CPM, with the rendering
	 * map stored under apsRenderData in its extra JSON. It returns null when the placement is
	 * unknown, the adType differs, or no render is held.
	 */
	@Nullable
	LineItem attachRenderData(@NonNull LineItem lineItem) {
		SlotState slot = slots.get(lineItem.getPlacementId());
		if (slot == null) {
			sdkContext.log.logError(AdNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Unknown APS UUID " + lineItem.getPlacementId());
			return null;
		} else if (lineItem.getAdType() != slot.getAdType()) {
			sdkContext.log.logError(AdNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
					String.format("APS UUID adType mismatch. %s vs %s", lineItem.getAdType(), slot.getAdType())
			);
			return null;
		}

		// Marks the slot as used by a waterfall, so onResume will request it again.
		slot.needsReload = true;

		// With no render held, a bid is requested only while the app is in the foreground, and
		// this waterfall gets no APS item.
		if (slot.renderData == null) {
			if (sdkContext.lifecycle.isInForeground()) {
				requestSlot(slot);
			}
			return null;
		}

		int cpm = slot.renderData.price;

		// Both JSON objects are deep-copied, so the added cpm, precision and render data leave the
		// original line item unchanged.
		JsonObject moPubJson	= lineItem.toMoPubJson().deepCopy();
		moPubJson.addProperty("cpm", cpm);
		moPubJson.addProperty("precision", "exact");

		JsonObject extra		= lineItem.getSayMedJson().deepCopy();
		JsonElement json		= renderToJson(slot.renderData.renderingMap);
		LineItem.appendCustomData(extra, RENDER_DATA_KEY, json);

		return new LineItem(
				lineItem.getId(),
				lineItem.getWaterfallId(),
				lineItem.getAdType(),
				lineItem.getNetwork(),
				lineItem.getPlacementId(),
				cpm,
				"exact",
				extra,
				moPubJson
		);
	}

	private JsonElement renderToJson(HashMap<String, Object> renderingMap) {
		return GSON.toJsonTree(renderingMap);
	}

	/**
	 * Reads back the map that attachRenderData stored. The adapters pass it to the SDK's fetchAd.
	 */
	static Map<String, Object> extractRenderData(LineItem lineItem) {
		return GSON.fromJson(lineItem.getExtra().get(RENDER_DATA_KEY), MAP_TYPE);
	}


	// Data structures

	static final class RenderData {
		final int price;
		final HashMap<String, Object> renderingMap;

		RenderData(HashMap<String, Object> renderingMap, int price) {
			this.price			= price;
			this.renderingMap	= renderingMap;
		}
	}

	interface ExpiryListener {
		void onExpired();
	}

	final class ExpiryTask extends DelayedCallbacks<Void> {
		private final SlotState slot;
		private final RenderData renderData;

		ExpiryTask(SlotState slot, RenderData renderData, long timeoutMs) {
			super(sdkContext, timeoutMs, null);

			this.slot = slot;
			this.renderData = renderData;
		}

		@Override
		protected void onTimeout() {
			// This is an identity check: if the render was consumed, reloaded or replaced after
			// the task started, the timeout does nothing.
			if (slot.renderData == renderData) {
				slot.renderData = null;
				ExpiryListener listener = expiryListeners.get(slot.getPlacementId());
				expiryListeners.remove(slot.getPlacementId());

				rtbEmitter.emitRtbExpired(slot.placement);

				// A new bid is requested when an adapter was waiting on this render or the app is
				// in the foreground. The listener is told only after that request has started.
				if (listener != null || sdkContext.lifecycle.isInForeground()) {
					requestSlot(slot);
				}

				if (listener != null) {
					listener.onExpired();
				}
			}
		}
	}

	/**
	 * Per-placement state holding the Placement, which grows as line items merge, the held render,
	 * and one reusable retry runnable. scheduleRetry and cancelRetry both act on that same
	 * runnable.
	 */
	final class SlotState {
		Placement			placement;
		boolean				needsReload = false;

		RenderData			renderData;
		private final Runnable retryTask = new Runnable() {
			@Override
			public void run() {
				requestSlot(SlotState.this);
			}
		};

		SlotState(String placementId, AdType adType, String lineItemId) {
			this.placement = new Placement(placementId, AdNetwork.APS, adType, lineItemId);
		}

		String getPlacementId() {
			return placement.getPlacementId();
		}

		AdType getAdType() {
			return placement.getAdType();
		}

		void scheduleRetry(long delayMs) {
			sdkContext.handler.postDelayed(retryTask, delayMs);
		}

		void cancelRetry() {
			sdkContext.handler.removeCallbacks(retryTask);
		}
	}

	/**
	 * If the slot has already lost its render when this runs, the listener is told at once.
	 * Otherwise it replaces any earlier listener for that placement. Unknown placements are
	 * ignored.
	 */
	void addExpiryListener(final LineItem lineItem, final ExpiryListener listener) {
		sdkContext.handler.post(new Runnable() {
			@Override
			public void run() {
				SlotState slot = slots.get(lineItem.getPlacementId());
				if (slot != null) {
					if (slot.renderData == null) {
						listener.onExpired();
					} else {
						expiryListeners.put(lineItem.getPlacementId(), listener);
					}
				}
			}
		});
	}

	/**
	 * Drops the held render and its expiry listener without requesting a new bid. The pending
	 * ExpiryTask then sees a different render and does nothing.
	 */
	void consumeRender(final LineItem lineItem) {
		sdkContext.handler.post(new Runnable() {
			@Override
			public void run() {
				expiryListeners.remove(lineItem.getPlacementId());

				SlotState slot = slots.get(lineItem.getPlacementId());
				if (slot != null) {
					slot.renderData = null;
				}
			}
		});
	}

	/**
	 * Drops the held render and requests a new bid straight away.
	 */
	void reloadRender(final LineItem lineItem) {
		sdkContext.handler.post(new Runnable() {
			@Override
			public void run() {
				SlotState slot = slots.get(lineItem.getPlacementId());
				if (slot != null) {
					slot.renderData = null;
					requestSlot(slot);
				}
			}
		});
	}
}
