/*
 * Immutable outcome of one health check: whether it passed and how many milliseconds it took. The
 * one-argument constructor, used for untimed runs, records a duration of zero.
 */
package com.galroto.gerrit.health;

public class CheckResult {

    private final long duration;
    private final boolean healthy;

    public CheckResult(long duration, boolean healthy) {
        this.duration = duration;
        this.healthy = healthy;
    }

    public CheckResult(boolean healthy) {
        this.duration = 0;
        this.healthy = healthy;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isHealthy() {
        return healthy;
    }

}
