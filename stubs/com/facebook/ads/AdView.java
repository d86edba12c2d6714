/* Stand-in for the Facebook Audience Network SDK: a banner view for one placement. A load fills unless the
 * placement id contains "nofill"; the listener is told on the main thread. destroy() invalidates
 * it. */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize size;
    private boolean invalidated;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        this.size = size;
    }

    /** The height is the size's, in dp; a width of -1 fills the width offered. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(size.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : Math.round(size.width * density),
                Math.round(size.height * density));
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        AudienceNetworkAds.load(placementId, this, config.listener, null);
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public void destroy() {
        invalidated = true;
        removeAllViews();
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }

    public static final class AdViewLoadConfig {
        final AdListener listener;

        AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }
}
