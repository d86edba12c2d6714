/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: a bid request for a slot. It is answered on the main thread with
 * a bid, or with NO_FILL when the slot UUID contains "nofill". */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize size;

    public void setSizes(DTBAdSize... sizes) {
        size = sizes[0];
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No network request: the slot UUID text alone decides, unlike the SDK, which asks
                // the ad server.
                if (String.valueOf(size.slotUUID).contains("nofill")) {
                    callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid for " + size.slotUUID));
                } else {
                    callback.onSuccess(new DTBAdResponse(size));
                }
            }
        });
    }
}
