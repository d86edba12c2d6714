/*
 * Places one ad view at a chosen screen position over the current activity's content, and can
 * move, swap, show or hide it. A full-screen RelativeLayout is added through addContentView, and
 * its gravity places the single child inside it. Every use of that layout happens inside a
 * runnable posted to mainHandler. The constructor posts the runnable that creates the layout
 * before any other method on the instance can post.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import by.pellevan.med.BannerPosition;

public final class BannerContainer {
    private final Activity activity;
    private RelativeLayout container;
    private final MainHandler mainHandler;
    /**
     * Starts true to match the VISIBLE default of a new view, so a first setVisibility(true)
     * changes nothing.
     */
    private boolean visible = true;

    /**
     * Returns before the layout exists; it is built and attached later, when the posted runnable
     * runs.
     */
    public BannerContainer(Activity activity, final BannerPosition position, MainHandler mainHandler) {
        this.activity = activity;
        this.mainHandler = mainHandler;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createContainer();
                applyPosition(position);
            }
        });
    }

    /**
     * Also used to move the container: it is detached from its old parent first, so a second call
     * re-adds it instead of adding it twice.
     */
    @SuppressLint("RtlHardcoded")
    private void applyPosition(BannerPosition position) {
        // The parent is cast to FrameLayout and is null on the first call, before addContentView
        // has run.
        FrameLayout currentParent = (FrameLayout)container.getParent();
        if (currentParent != null) {
            currentParent.removeView(container);
        }

        // Any position not listed below keeps NO_GRAVITY. For example, BottomCenter becomes
        // BOTTOM|CENTER_HORIZONTAL, which puts the ad at the middle of the bottom edge.
        int gravity= Gravity.NO_GRAVITY;
        switch(position) {
            case TopLeft:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TopCenter:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case TopRight:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case Centered:
                gravity = Gravity.CENTER;
                break;
            case BottomLeft:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BottomCenter:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case BottomRight:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                break;
        }
        container.setGravity(gravity);
        // MATCH_PARENT on both axes makes the container cover the whole content area, so only its
        // gravity decides where the ad sits.
        activity.addContentView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private void createContainer() {
        container = new RelativeLayout(activity);
    }

    /**
     * Can be called any number of times; each call detaches the container and re-adds it with the
     * new gravity.
     */
    public void setPosition(final BannerPosition position) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                applyPosition(position);
            }
        });
    }

    public void setView(final DefaultAdView adView) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Holds a single ad view; any previous one is removed. A view moving from another
                // activity's overlay leaves that one first.
                container.removeAllViews();
                View view = adView.getView();
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                container.addView(view);
            }
        });
    }

    /**
     * The flag is read and written only inside the posted runnable, so all checks happen on the
     * handler's thread.
     */
    public void setVisibility(final boolean visible) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An unchanged value returns early and does not touch the view.
                if (BannerContainer.this.visible == visible) {
                    return;
                }
                BannerContainer.this.visible = visible;
                applyVisibility();
            }
        });
    }

    private void applyVisibility() {
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        container.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    }
}
