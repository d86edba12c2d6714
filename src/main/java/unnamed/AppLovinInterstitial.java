/*
 * Shows AppLovin interstitials through the InterstitialNetworkAdapter interface. fetch reports no
 * fill for a zone marked failed or a disabled SDK, reports ready when the static cache already
 * holds an ad for the placement, and otherwise requests one; adReceived caches it. show takes the
 * cached ad on the calling thread, then on the main handler opens a dialog with this object as
 * display, click and playback listener. Display events set adShown and shownAtMillis, which
 * adHidden uses to tell a normal dismissal from an early close that excludes the zone from later
 * fetches.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Locale;

final class AppLovinInterstitial implements InterstitialNetworkAdapter, AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener {

    static final InterstitialAdapterFactory factory = new InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies context) {
            return new AppLovinInterstitial(lineItem, context);
        }
    };

    private final AdDependencies context;
    private final LineItem placement;

    private static final AdStorage<AppLovinAd> adCache = new AdStorage<>();

    private AppLovinInterstitial(LineItem placement, AdDependencies context) {
        this.context = context;
        this.placement = placement;
    }

    /**
     * Set by adDisplayed; together with shownAtMillis it decides whether adHidden counts as an
     * early close.
     */
    private boolean adShown = false;
    private long shownAtMillis = 0;

    private volatile ItemListener fetchCallback;
    private volatile InterstitialCallback showCallback;

    private volatile AppLovinSdk sdk;

    @Override
    public void fetch(final ItemListener onFetchCallback) {
        fetchCallback = onFetchCallback;

        // Read before the zone and SDK checks; the show task later passes this sdk to the dialog.
        this.sdk = AppLovinHelper.getSdk();
        if (AppLovinHelper.isZoneFailed(placement.getPlacementId()) || AppLovinHelper.isSdkDisabled()) {
            fetchCallback.itemNoFill();
            return;
        }

        if (adCache.hasAd(placement)) {
            fetchCallback.itemReady();
        } else if (TextUtils.isEmpty(placement.getPlacementId())) {
            sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        } else {
            sdk.getAdService().loadNextAdForZoneId(placement.getPlacementId(), this);
        }

    }

    @Override
    public void show(final InterstitialCallback onShowCallback) {
        showCallback = onShowCallback;

        final AppLovinAd ad = AppLovinInterstitial.adCache.dequeueAd(placement);
        // Checked before posting, so a missing ad fails synchronously without going through the
        // main thread.
        if (ad == null) {
            showCallback.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "Can't find fetched item for zone " + placement.getPlacementId());
            return;
        }

        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showCallback.interstitialShowRequested();
                try {
                    // Recorded before the dialog is created so the early-close window covers the
                    // whole setup; uptimeMillis is monotonic and ignores wall-clock changes.
                    shownAtMillis = SystemClock.uptimeMillis();
                    AppLovinInterstitialAdDialog interstitialAdDialog = AppLovinInterstitialAd.create(sdk, context.contextReference.getAppContext());
                    interstitialAdDialog.setAdDisplayListener(AppLovinInterstitial.this);
                    interstitialAdDialog.setAdClickListener(AppLovinInterstitial.this);
                    interstitialAdDialog.setAdVideoPlaybackListener(AppLovinInterstitial.this);
                    interstitialAdDialog.showAndRender(ad);
                } catch (Exception e) {
                    context.log.logException(placement, e, "AppLovinInterstitial.show");
                    showCallback.interstitialShowFailed(ErrorCodes.UNKNOWN, e.toString());
                }
            }
        });
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        AppLovinInterstitial.adCache.swapAd(placement, appLovinAd);
        fetchCallback.itemReady();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if (AppLovinHelper.isNoFillError(errorCode)) {
            fetchCallback.itemNoFill();
        } else {
            fetchCallback.itemFailed(AppLovinHelper.toNetworkErrorCode(errorCode), "AppLovin error code " + errorCode);
        }
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        context.log.logEvent(placement, "AppLovinInterstitial.adDisplayed");
        adShown = true;
        showCallback.interstitialShowStarted();
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        context.log.logEvent(placement, "AppLovinInterstitial.adHidden");

        if (isClosedTooQuickly()) {
            // Hidden right after show() without adDisplayed: report a show failure and stop using this zone
            String m = String.format(Locale.ENGLISH,
                    "AppLovin interstitial called adHidden without calling adDisplayed in %d ms. This is an error. %s",
                    SystemClock.uptimeMillis() - shownAtMillis, placement.toString());
            context.log.logEvent(placement, m);
            showCallback.interstitialShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, m);
            // Later fetches for this zone id return no fill, because isZoneFailed now reports it.
            AppLovinHelper.markZoneFailed(placement.getPlacementId());
        } else {
            showCallback.interstitialDismissed();
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        showCallback.interstitialClicked();
    }


    /**
     * True only when adDisplayed never ran and less than 500 ms passed since show; for example a
     * hide 120 ms after show without a display is an early close, while one at 800 ms is a normal
     * dismissal.
     */
    private boolean isClosedTooQuickly() {
        return !adShown && SystemClock.uptimeMillis() - shownAtMillis < AppLovinHelper.hiddenThresholdMs;
    }


    /**
     * Playback events are only logged; display and hide events drive the show callback.
     */
    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        context.log.logEvent(placement, "AppLovinInterstitial.videoPlaybackBegan");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        context.log.logEvent(placement, "AppLovinInterstitial.videoPlaybackEnded");
    }

}
