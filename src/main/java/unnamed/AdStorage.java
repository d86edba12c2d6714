/*
 * Keeps at most one ad per line-item id, plus one shared ad under a single fixed key, in one map.
 * Every public method is synchronized on the instance, and the private helpers rely on their
 * callers holding that lock. Swaps replace and hand back the displaced ad, try-gets only peek, and
 * dequeues remove.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.util.HashMap;

public final class AdStorage<Ad> {
    private final HashMap<String, Ad> ads = new HashMap<>();

    //BEGIN item storage

    @Nullable
    public synchronized Ad swapAd(LineItem lineItem, Ad ad) {
        return putAd(lineItem.getId(), ad, lineItem);
    }

    @Nullable
    public synchronized Ad swapSharedAd(LineItem lineItem, Ad ad) {
        return putAd("", ad, lineItem);
    }

    public synchronized boolean hasAd(LineItem item) {
        return getAdByKey(item.getId()) != null;
    }

    public synchronized boolean hasSharedAd() {
        return getAdByKey("") != null;
    }

    @Nullable
    public synchronized Ad tryGetAd(LineItem lineItem) {
        return getAdByKey(lineItem.getId());
    }

    @Nullable
    public synchronized Ad tryGetSharedAd() {
        return getAdByKey("");
    }

    @Nullable
    public synchronized Ad dequeueAd(LineItem lineItem) {
        return removeAdByKey(lineItem.getId());
    }

    @Nullable
    public synchronized Ad dequeueSharedAd() {
        return removeAdByKey("");
    }

    //BEGIN HashMap wrapper

    @Nullable
    private Ad getAdByKey(String key) {
        return ads.get(key);
    }

    @Nullable
    private Ad removeAdByKey(String key) {
        // An absent key returns null and leaves the map untouched.
        Ad ad = ads.get(key);
        if (ad == null) return null;

        ads.remove(key);

        return ad;
    }

    /**
     * @return old Ad if put override happened
     */
    @Nullable
    private Ad putAd(String key, Ad ad, LineItem lineItem) {
        Ad oldAd = ads.get(key);

        ads.put(key, ad);

        // Putting the same instance again returns null, so callers only get back an ad that was
        // really replaced. For example, putting A and then B returns A, and putting B again
        // returns null.
        return oldAd != ad ? oldAd : null;
    }
}
