package unnamed;

/**
 * Lets RewardedAdapter drive one network's rewarded ad: fetch reports through an ItemListener, and
 * show through a RewardedCallback that carries the show-stage events.
 */
public interface RewardedNetwork {
    void fetch(ItemListener itemListener);
    void show(RewardedCallback rewardedCallback);

    interface RewardedCallback {
        void rewardedShowRequested();
        void rewardedShowStarted();
        void rewardedClicked();
        void rewardedGot();
        void rewardedDismissed();
        void rewardedShowFailed(int reason, String message);
    }

    interface Factory {
        RewardedNetwork create(LineItem lineItem, AdDependencies adDependencies);
    }

    /**
     * Always returns null, meaning no rewarded adapter is created.
     */
    Factory NONE = new Factory() {
        @Override
        public RewardedNetwork create(LineItem lineItem, AdDependencies adDependencies) {
            return null;
        }
    };
}
