package org.dorleza.figura.server.protocol;

/**
 * A small token-bucket rate limiter. Not thread-safe.
 */
public final class TokenBucket {
    private final double ratePerNano;
    private final double capacity;
    private double tokens;
    private long lastRefill;

    /**
     * @param ratePerSecond  sustained allowance
     * @param capacity       burst size and initial allowance
     * @param nowNanos       current timestamp in nanoseconds
     */
    public TokenBucket(double ratePerSecond, double capacity, long nowNanos) {
        // The rate is converted once so refill can multiply it by elapsed nanoseconds. Example: 32
        // per second is 3.2e-8 tokens per nanosecond.
        this.ratePerNano = ratePerSecond / 1_000_000_000D;
        // A negative capacity becomes 0, which refuses every positive acquire.
        this.capacity = Math.max(capacity, 0);
        this.tokens = this.capacity;
        this.lastRefill = nowNanos;
    }

    /**
     * Attempts to consume a single token.
     *
     * @return true when the token was available
     */
    public boolean tryAcquire(long nowNanos) {
        return tryAcquire(1D, nowNanos);
    }

    /**
     * Attempts to consume {@code amount} tokens.
     *
     * @return true when the tokens were available
     */
    public boolean tryAcquire(double amount, long nowNanos) {
        refill(nowNanos);
        // A failed attempt consumes nothing.
        if (tokens >= amount) {
            tokens -= amount;
            return true;
        }
        return false;
    }

    private void refill(long nowNanos) {
        long elapsed = nowNanos - lastRefill;
        // A timestamp at or before lastRefill adds no tokens and leaves lastRefill unchanged, so a
        // clock that goes backwards neither mints nor drains tokens.
        if (elapsed > 0) {
            tokens = Math.min(capacity, tokens + elapsed * ratePerNano);
            lastRefill = nowNanos;
        }
    }
}
