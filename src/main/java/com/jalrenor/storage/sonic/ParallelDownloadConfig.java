package com.jalrenor.storage.sonic;

import java.io.File;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * Defaults give 128 MiB parts (134217728 = 128 * 1024 * 1024) and five threads per request;
 * poolSize is the shared cap across all requests.
 */
@Getter
@Builder
public class ParallelDownloadConfig {
    /**
     * Number of HTTP threads spawned per download request for parallel part downloads.
     */
    @Builder.Default
    private int threadsPerRequest = 5;
    /**
     * Size in bytes of each downloaded part.
     */
    @Builder.Default
    private long partSizeBytes = 134217728L;
    /**
     * Max total number of threads in the thread pool.
     */
    @Builder.Default
    private int poolSize = 20;
    /**
     * Maximum number of parallel download requests that can run concurrently.
     */
    @Builder.Default
    private int maxParallelDownloads = 5;
    /**
     * Buffer size in bytes for downloading parts.
     * Larger values may reduce system calls but use more memory.
     */
    @Builder.Default
    private int partBufferSizeBytes = 8192;
    /**
     * Buffer size in bytes for reading parts for checksum computation.
     */
    @Builder.Default
    private int checksumBufferSizeBytes = 8192;
    /**
     * Maximum number of retry attempts for failed part downloads.
     */
    @Builder.Default
    private int partMaxRetries = 2;
    /**
     * Base delay in milliseconds before retrying a failed part download.
     */
    @Builder.Default
    private long partRetryDelayMs = 500;
    /**
     * Jitter in milliseconds added to retry delay.
     */
    @Builder.Default
    private long partRetryJitterMs = 2000;
    /**
     * Cooldown in seconds after a multipart download exhausts all part retries.
     */
    @Builder.Default
    private long multipartGiveUpCooldownSeconds = 60;
    /**
     * Directory where temporary download files are created.
     * Must not be null.
     */
    @NonNull
    private File downloadDir;
}
