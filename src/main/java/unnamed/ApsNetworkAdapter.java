/*
 * Initializes the APS SDK from network config and then starts bidding. It checks the appId and the
 * current activity, registers the app with AdRegistration and may turn on test mode. It then
 * reports success and posts ApsAdService.configure to sdkContext.handler.
 */
package unnamed;

import android.app.Activity;

import by.pellevan.med.LogLevel;

import com.amazon.device.ads.AdRegistration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class ApsNetworkAdapter implements InitAdapter {

	static final InitAdapter.InitAdapterFactory FACTORY = new InitAdapter.InitAdapterFactory() {
		@Override
		public InitAdapter create(AdDependencies adDependencies) {
			return new ApsNetworkAdapter(adDependencies);
		}
	};

	private final AdDependencies sdkContext;
	private final AdapterConfig config;

	private ApsNetworkAdapter(AdDependencies sdkContext) {
		this.sdkContext	= sdkContext;

		this.config		= new AdapterConfig.Builder(ApsModule.pluginConfig).build();
	}

	@Override
	public AdapterConfig getConfig() {
		return config;
	}

	@RunAsync
	@Override
	public void init(final JsonObject config, InitAdapter.Callback initCallback) {
		JsonElement appIdElement = config.get("appId");
		String appId = appIdElement == null ? null : appIdElement.getAsString();
		// A missing or empty appId stops init with a configuration error before anything is
		// registered.
		if (appId == null || appId.isEmpty()) {
			initCallback.onError(
					ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
					"ASP appId is empty or null",
					null);
			return;
		}

		Activity activity = sdkContext.contextReference.getActivity();
		if (activity == null) {
			initCallback.onError(
					ErrorCodes.ILLEGAL_STATE,
					"Can't get activity to init APS",
					null);
			return;
		}

		AdRegistration.getInstance(appId, activity);
		// In test mode, logging is enabled, and the private testMode flag and DtbLog caller info
		// are set by reflection. A failure there is only logged, and init continues.
		if (DebugOverrides.isNetworkInTestMode(AdNetwork.APS)) {
			AdRegistration.enableLogging(true);
			try {
				Field testModeField = AdRegistration.class.getDeclaredField("testMode");
				testModeField.setAccessible(true);
				testModeField.setBoolean(null, true);

				Class<?> dtbLogClass = Class.forName("com.amazon.device.ads.DtbLog");
				Method enableCallerInfoMethod = dtbLogClass.getDeclaredMethod("enableCallerInfo", boolean.class);
				enableCallerInfoMethod.setAccessible(true);
				enableCallerInfoMethod.invoke(null, true);
			} catch (Exception e) {
				MedLogger.log(LogLevel.Error, "Can't set test mode is ASP", e);
			}
		}
		// Success is reported before configure runs. configure is posted so the slots are built
		// and requested on the same handler as the rest of ApsAdService's state.
		initCallback.onInitialized();

		sdkContext.handler.post(new Runnable() {
			@Override
			public void run() {
				ApsModule.adService.configure(config);
			}
		});
	}
}
