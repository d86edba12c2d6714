/*
 * Holds the view of the current ad in a frame without scroll bars and sizes that frame. When the
 * banner size is valid and an activity is available, the size comes from the banner size.
 * Otherwise the frame takes the ad's own size after its first layout pass. showAd replaces any
 * earlier ad and its listener. The frame itself is built by a runnable posted to the main handler,
 * and getView hands it to the code that places it on screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

public final class DefaultAdView implements AdViewContainer {
    /**
     * One static instance is returned for every ad: wrap content, centered inside the frame.
     */
    private static final FrameLayout.LayoutParams DEFAULT_LAYOUT_PARAMS =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    private final ActivityProvider activityProvider;
    private AdFrameLayout container;
    /**
     * The listener of the ad now shown; it is destroyed when the next ad replaces it.
     */
    private AdShowListener currentCallback;

    public DefaultAdView(ActivityProvider activityProvider, MainHandler mainHandler) {
        this.activityProvider = activityProvider;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createContainer();
            }
        });
    }

    private void createContainer() {
        // Built with the application context rather than an activity, so one frame can be moved
        // between activities.
        container = new AdFrameLayout(activityProvider.getAppContext());
    }

    @UiThread
    @Override
    public void showAd(final View ad, @NonNull final BannerSize bannerSize, @Nullable final AdShowListener callback) {
        // The old listener is destroyed before it is replaced, so only the listener of the newest
        // ad stays live.
        if (currentCallback != null) {
            currentCallback.destroy();
        }
        currentCallback = callback;
        container.removeAllViews();

        Activity activity = activityProvider.getActivity();
        // With an invalid size or no activity, the frame keeps its current size until the layout
        // listener below sets it.
        if (bannerSize.isValid() && activity != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            // getRealWidth and getRealHeight take the activity, so the frame gets a pixel size for
            // that activity's display.
            layoutParams.width = bannerSize.getRealWidth(activity);
            layoutParams.height = bannerSize.getRealHeight(activity);
            container.setLayoutParams(layoutParams);
        }

        // The listener is registered before addView, so the first layout pass after the ad is
        // attached is caught.
        ad.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself at once, so the sizing and onShown run only once per ad.
                ad.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The ad's size is known only after layout; for example, an ad laid out at 320 by
                // 50 pixels gives the frame 320 by 50.
                if (!bannerSize.isValid()) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    layoutParams.width = ad.getWidth();
                    layoutParams.height = ad.getHeight();
                    container.setLayoutParams(layoutParams);
                }
                // onShown fires after the frame has been sized, and only when a listener was
                // passed in.
                if (callback != null) {
                    callback.onShown(ad);
                }
            }
        });

        container.addView(ad, layoutParamsFor(ad, bannerSize));
    }

    /**
     * Its arguments are not read; it always returns the shared centered parameters.
     */
    private FrameLayout.LayoutParams layoutParamsFor(View ad, BannerSize bannerSize) {
        return DEFAULT_LAYOUT_PARAMS;
    }

    /**
     * Returns the frame, not the ad itself; the frame stays the same view across ads.
     */
    @UiThread
    View getView() {
        return container;
    }

    static class AdFrameLayout extends FrameLayout {
        public AdFrameLayout(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
        }
    }
}
