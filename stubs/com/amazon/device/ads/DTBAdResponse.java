/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: a bid: the price point key under "amznslots" (o<width>x<height>p1
 * for the slot's size) and the rendering map that DTBAdView / DTBAdInterstitial.fetchAd take. */
package com.amazon.device.ads;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DTBAdResponse {
    private final HashMap<String, Object> renderingMap = new HashMap<>();
    private final Map<String, List<String>> customParams = new HashMap<>();

    DTBAdResponse(DTBAdSize size) {
        String pricePoint = "o" + size.width + "x" + size.height + "p1";
        // A random bidId and a fixed p1 price point, where the real SDK returns the server's bid.
        renderingMap.put("bidId", UUID.randomUUID().toString());
        renderingMap.put("slotUUID", size.slotUUID);
        renderingMap.put("amznslots", pricePoint);
        customParams.put("amznslots", Collections.singletonList(pricePoint));
    }

    public HashMap<String, Object> getRenderingMap() {
        return renderingMap;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return customParams;
    }
}
