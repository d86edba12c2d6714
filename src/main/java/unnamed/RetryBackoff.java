package unnamed;

public final class RetryBackoff {
    private long currentDelay;
    private final long initialDelay;
    private final long maxDelay;

    public RetryBackoff(long initialDelay, long maxDelay) {
        this.initialDelay = currentDelay = initialDelay;
        this.maxDelay = maxDelay;
    }

    // Doubles the interval until it reaches the maximum, then starts over from the initial one.
    public void advance() {
        if (currentDelay >= maxDelay) {
            currentDelay = initialDelay;
        } else {
            currentDelay = Math.min(currentDelay * 2, maxDelay);
        }
    }

    public void reset() {
        currentDelay = initialDelay;
    }

    public long getInterval() {
        return currentDelay;
    }
}
