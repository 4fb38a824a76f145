package com.jalrenor.storage.sonic;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Parallel download infrastructure.
 * <p>
 * Downloads files using HTTP Range requests and computes checksums of the downloaded content.
 */
public interface ParallelDownloader {

    /**
     * Downloads a file to a temporary location with checksum computation.
     * <p>
     * The temporary file is automatically deleted after the result is closed.
     *
     * @param httpClient               the HTTP client to use
     * @param resourceUri              the URI of the resource to download
     * @param totalSize                the total size of the resource if known, otherwise -1
     * @param additionalRequestHeaders extra headers added to each request, may be null
     * @return download result with temporary file and checksums
     * @throws IOException if the download fails
     */
    DownloadResult download(CloseableHttpClient httpClient, URI resourceUri, long totalSize,
                            @Nullable Iterable<Map.Entry<String, String>> additionalRequestHeaders) throws IOException;

    /**
     * Returns metrics for monitoring download operations.
     *
     * @return the metrics instance
     */
    ParallelDownloadMetrics getMetrics();
}
