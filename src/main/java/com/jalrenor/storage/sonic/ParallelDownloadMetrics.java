package com.jalrenor.storage.sonic;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import lombok.NonNull;

import org.apache.http.HttpStatus;

/**
 * All counters are lock-free and may be read while downloads run; a reader can see a started
 * download whose completion is not yet counted.
 */
public class ParallelDownloadMetrics {

    /**
     * Used as a reason key for part retries, not as a status.
     */
    public static final String SUSPENDED = "suspended";

    // Cache the HTTP 206 status code as it's used frequently
    public static final String PART_COMPLETED_KEY = String.valueOf(HttpStatus.SC_PARTIAL_CONTENT);

    private final ThreadPoolExecutor executor;
    /**
     * Not volatile: a supplier set on one thread is not guaranteed visible to others without
     * external synchronization.
     */
    private BooleanSupplier suspensionSupplier = () -> false;

    // Download counters
    private final AtomicLong activeDownloads = new AtomicLong(0);
    private final AtomicLong successCount = new AtomicLong(0);
    private final AtomicLong failedCount = new AtomicLong(0);
    private final AtomicLong totalBytes = new AtomicLong(0);

    // Part statistics by failure reason/status
    private final ConcurrentHashMap<String, AtomicLong> partsByStatus = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> partRetriesByReason = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> partNonRetryableFailures = new ConcurrentHashMap<>();

    public ParallelDownloadMetrics(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Records that a download has started.
     */
    public void downloadStarted() {
        activeDownloads.incrementAndGet();
    }

    /**
     * Records the completion of a download, attributing {@code bytes} to the success total only
     * when {@code success} is true; failed downloads contribute no bytes.
     *
     * @param success true if the download completed successfully
     * @param bytes   size of the downloaded content; ignored when {@code success} is false
     */
    public void downloadCompleted(boolean success, long bytes) {
        // Must be called exactly once per downloadStarted, or the active count drifts and can go
        // negative.
        activeDownloads.decrementAndGet();
        if (success) {
            successCount.incrementAndGet();
            // totalBytes therefore counts only successful downloads; bytes from failed attempts
            // are never included.
            totalBytes.addAndGet(bytes);
        } else {
            failedCount.incrementAndGet();
        }
    }

    /**
     * Records that a part completed successfully (HTTP 206 Partial Content response).
     */
    public void partCompleted() {
        // Successful parts share the "206" key with any status-keyed entries, so
        // getPartsForStatus("206") returns this count.
        partsByStatus.computeIfAbsent(PART_COMPLETED_KEY, k -> new AtomicLong(0)).incrementAndGet();
    }

    /**
     * Records that a part download attempt failed and will be retried.
     *
     * @param reason The failure reason.
     */
    public void partRetried(@NonNull String reason) {
        // Each distinct reason creates a permanent map entry; reasons should be drawn from a small
        // fixed set to keep the map bounded.
        partRetriesByReason.computeIfAbsent(reason, k -> new AtomicLong(0)).incrementAndGet();
    }

    /**
     * Records that a part download failed with a non-retryable error.
     *
     * @param reason The failure reason.
     */
    public void partFailedNonRetryable(@NonNull String reason) {
        partNonRetryableFailures.computeIfAbsent(reason, k -> new AtomicLong(0)).incrementAndGet();
    }

    /**
     * @param status HTTP status code as string, or PART_COMPLETED_KEY for successful parts, or other error key
     */
    public long getPartsForStatus(@NonNull String status) {
        return countForKey(partsByStatus, status);
    }

    /**
     * @param reason The failure reason, e.g.
     *               {@link com.jalrenor.storage.sonic.ParallelDownloadMetrics#SUSPENDED}.
     */
    public long getPartRetriesForReason(@NonNull String reason) {
        return countForKey(partRetriesByReason, reason);
    }

    /**
     * @param reason The failure reason
     */
    public long getPartNonRetryableFailuresForReason(@NonNull String reason) {
        return countForKey(partNonRetryableFailures, reason);
    }

    /**
     * Unknown keys read as zero without creating an entry, so lookups never grow the map.
     */
    private static long countForKey(ConcurrentHashMap<String, AtomicLong> map, @NonNull String key) {
        AtomicLong counter = map.get(key);
        return counter != null ? counter.get() : 0;
    }

    public long getActiveDownloads() {
        return activeDownloads.get();
    }

    public long getSuccessCount() {
        return successCount.get();
    }

    public long getFailedCount() {
        return failedCount.get();
    }

    public long getTotalBytes() {
        return totalBytes.get();
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * Sets the supplier that reports whether new downloads are suspended.
     * A metrics instance defaults to never-suspended.
     */
    public void setSuspensionSupplier(final BooleanSupplier suspensionSupplier) {
        this.suspensionSupplier = suspensionSupplier;
    }

    /**
     * Returns the supplier reporting whether new downloads are suspended; with no supplier set it
     * is the default {@code () -> false}.
     */
    public BooleanSupplier getSuspensionSupplier() {
        return suspensionSupplier;
    }

}
