/* Stand-in for the Fyber Marketplace (Inneractive) SDK: makes ad spots. A spot's request is answered on the main thread:
 * NO_FILL when the spot id contains "nofill", otherwise success with its first unit controller
 * selected. The spot is ready from the fill until its ad is shown or it is destroyed. */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager instance = new InneractiveAdSpotManager();

    private InneractiveAdSpotManager() {
    }

    public static InneractiveAdSpotManager get() {
        return instance;
    }

    public InneractiveAdSpot createSpot() {
        return new Spot();
    }

    static final class Spot implements InneractiveAdSpot {
        private final List<InneractiveUnitController> controllers = new ArrayList<>();
        private RequestListener listener;
        private InneractiveUnitController selected;
        boolean ready;

        /** Only reported to the vendor by the real SDK; nothing here reads it. */
        @Override
        public void setMediationName(String name) {
        }

        /** Only reported to the vendor by the real SDK; nothing here reads it. */
        @Override
        public void setMediationVersion(String version) {
        }

        @Override
        public void addUnitController(InneractiveUnitController controller) {
            controller.spot = this;
            controllers.add(controller);
        }

        @Override
        public void setRequestListener(RequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void requestAd(final InneractiveAdRequest request) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (String.valueOf(request.spotId).contains("nofill")) {
                        listener.onInneractiveFailedAdRequest(Spot.this, InneractiveErrorCode.NO_FILL);
                    } else {
                        selected = controllers.get(0);
                        ready = true;
                        listener.onInneractiveSuccessfulAdRequest(Spot.this);
                    }
                }
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public InneractiveUnitController getSelectedUnitController() {
            return selected;
        }

        @Override
        public void destroy() {
            ready = false;
            selected = null;
        }
    }
}
