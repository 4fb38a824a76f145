/*
 * Immutable record of one part's download outcome, built only through three static factories
 * because the constructor is private. init stands for a part not yet tried, success carries bytes
 * and time, and failed carries the error text, a retry label and a retryable flag. toString gives
 * a one-line summary per outcome.
 */
package com.jalrenor.storage.sonic;

/**
 * Result of single part download.
 */
public class PartResult {

    private final int partNumber;
    private final boolean success;
    private final long bytesWritten;
    private final long durationMs;
    private final String error;
    private final boolean retryable;
    private final String retryMetricLabel;

    /**
     * Reads as a failure with a fixed error and retryable false, so a part never attempted is
     * treated as a non-retryable failure until its result is replaced.
     */
    public static PartResult init(int partNumber) {
        return new PartResult(partNumber, false, 0, 0, "Download not attempted", false, null);
    }

    public static PartResult success(int partNumber, long bytesWritten, long durationMs) {
        return new PartResult(partNumber, true, bytesWritten, durationMs, null, false, null);
    }

    /**
     * bytesWritten is fixed at zero for failures, whatever was written before the error.
     */
    public static PartResult failed(int partNumber, String error, long durationMs, String retryMetricLabel, boolean retryable) {
        return new PartResult(partNumber, false, 0, durationMs, error, retryable, retryMetricLabel);
    }

    @Override
    public String toString() {
        if (success) {
            return String.format("Part %d: %d bytes in %dms", partNumber, bytesWritten, durationMs);
        } else {
            // A null label prints as "-", for example "Part 3: FAILED (-) - timeout".
            String label = retryMetricLabel != null ? retryMetricLabel : "-";
            return String.format("Part %d: FAILED (%s) - %s", partNumber, label, error);
        }
    }

    // Getters
    public int getPartNumber() {
        return partNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getError() {
        return error;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public String getRetryMetricLabel() {
        return retryMetricLabel;
    }

    private PartResult(final int partNumber, final boolean success, final long bytesWritten, final long durationMs, final String error, final boolean retryable, final String retryMetricLabel) {
        this.partNumber = partNumber;
        this.success = success;
        this.bytesWritten = bytesWritten;
        this.durationMs = durationMs;
        this.error = error;
        this.retryable = retryable;
        this.retryMetricLabel = retryMetricLabel;
    }
}
