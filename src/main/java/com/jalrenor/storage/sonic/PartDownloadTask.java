package com.jalrenor.storage.sonic;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Task that downloads a single part using HTTP Range request.
 * This is used for parallel download of a single large file split into parts.
 */
public class PartDownloadTask implements Callable<PartResult> {

    private static final Logger log = LoggerFactory.getLogger(PartDownloadTask.class);

    private final int partNumber;
    private final long startByte;  // inclusive
    private final long endByte;    // inclusive

    private final CloseableHttpClient httpClient;
    private final String url;
    private final FileChannel channel;
    private final int bufferSize;
    private final Iterable<Map.Entry<String, String>> additionalRequestHeaders;

    public PartDownloadTask(int partNumber, long startByte, long endByte,
                            CloseableHttpClient httpClient, String url,
                            FileChannel channel, int bufferSize,
                            @Nullable Iterable<Map.Entry<String, String>> additionalRequestHeaders) {
        this.partNumber = partNumber;
        this.startByte = startByte;
        this.endByte = endByte;
        this.httpClient = httpClient;
        this.url = url;
        this.channel = channel;
        this.bufferSize = bufferSize;
        this.additionalRequestHeaders = additionalRequestHeaders;
    }

    @Override
    public PartResult call() {
        long startTime = System.currentTimeMillis();
        // Both ends are inclusive, so bytes 0-99 expect 100 bytes.
        long expectedBytes = endByte - startByte + 1;

        // Log before request starts
        log.debug("Part {} requesting: {} Range: bytes={}-{}", partNumber, url, startByte, endByte);

        try (CloseableHttpResponse response = httpClient.execute(createRangeRequest())) {
            int status = response.getStatusLine().getStatusCode();

            // A 200 means the server ignored Range and would send the whole file, which must not
            // be written at this part's offset.
            if (status != HttpStatus.SC_PARTIAL_CONTENT) {
                String error = status == HttpStatus.SC_OK
                        ? "Server does not support Range requests (returned 200 instead of 206)"
                        : "HTTP " + status;
                log.warn("Part {} failed: {} from {}", partNumber, error, url);

                // Determine if this HTTP error is retryable
                boolean retryable = isRetryableHttpStatus(status);

                return PartResult.failed(partNumber, error, System.currentTimeMillis() - startTime,
                        String.valueOf(status), retryable);
            }

            // The byte count is not compared with expectedBytes here; a short body still reports
            // success with fewer bytes.
            long bytesWritten = writeToChannel(response.getEntity().getContent());

            log.debug("Part {} completed: {} bytes written (range: {}-{}, expected: {}MB, after: {}ms)",
                     partNumber, bytesWritten, startByte, endByte, RangeUtils.toMB(expectedBytes), System.currentTimeMillis() - startTime);
            return PartResult.success(partNumber, bytesWritten, System.currentTimeMillis() - startTime);

        } catch (Exception e) {
            long durationMs = System.currentTimeMillis() - startTime;
            boolean retryable = isRetryable(e);

            String errorClassName = e.getClass().getSimpleName();
            String error = e.getMessage() != null ? e.getMessage() : errorClassName;

            log.warn("Part {} failed: {} - {} (range: {}-{}, expected: {}MB, after: {}ms, retryable: {})",
                    partNumber, errorClassName, error, startByte, endByte, RangeUtils.toMB(expectedBytes), durationMs, retryable);

            return PartResult.failed(partNumber, error, durationMs, errorClassName, retryable);
        }
    }

    private HttpGet createRangeRequest() {
        HttpGet request = new HttpGet(url);
        AdditionalRequestHeaders.apply(request, additionalRequestHeaders);
        // Set after the additional headers so a caller-supplied Range header is replaced, not
        // duplicated.
        request.setHeader(RangeUtils.RANGE_HEADER, RangeUtils.formatRangeHeader(startByte, endByte));

        // Add tracing headers
        String traceId = MDC.get("uber-trace-id");
        // Propagates the caller's trace context only if this thread has it in MDC; pool threads
        // need it copied in explicitly.
        if (traceId != null) request.setHeader("uber-trace-id", traceId);

        return request;
    }

    /**
     * Writes the content of the input stream to the file channel.
     *
     * @param in input stream
     * @return number of bytes written
     * @throws IOException if an I/O error occurs
     */
    private long writeToChannel(InputStream in) throws IOException {
        byte[] buffer = new byte[bufferSize];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        long bytesWritten = 0;
        int len;
        long position = startByte;

        // Parts write at absolute positions via the positional write, so several tasks can share
        // one channel without touching its own position.
        while ((len = in.read(buffer)) != -1) {
            // Checked per buffer so cancellation stops a long part promptly instead of after the
            // full body.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Download interrupted");
            }
            if (!channel.isOpen()) {
                throw new IOException("Channel closed, download aborted");
            }
            // Create a ByteBuffer view of the data we just read
            // This handles the case where len < buffer.length
            byteBuffer.limit(len);
            byteBuffer.position(0);

            // Write until the buffer is fully consumed
            while (byteBuffer.hasRemaining()) {
                // A positional write may write fewer bytes than remain, so the loop advances the
                // position by what was actually written.
                int written = channel.write(byteBuffer, position);
                position += written;
                bytesWritten += written;
            }
        }

        return bytesWritten;
    }

    /**
     * Determines if an exception is retryable. Timeouts are retried; other I/O, security and format
     * errors are not.
     *
     * @param e the exception
     * @return true if the operation should be retried, false otherwise
     */
    public boolean isRetryable(Exception e) {
        // Non-retryable security policy violations
        if (e instanceof PortUnreachableException) {
            // Security policy: port not allowed
            return false;
        }

        // Non-retryable format/configuration errors
        if (e instanceof URISyntaxException) {
            // Malformed URI - won't be fixed by retry
            return false;
        }

        // Read and connect timeouts are InterruptedIOExceptions too, but come from a slow server
        // rather than an interrupt, and may pass on a later attempt.
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            return true;
        }

        // InterruptedIOException should not be retried - thread was interrupted
        if (e instanceof InterruptedIOException) {
            // Restores the interrupt flag, which InterruptedIOException handling would otherwise
            // lose, so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return false;
        }

        // Regular IOExceptions that indicate permanent failures should NOT be retried
        if (e instanceof IOException) {
            // Order matters: this broad IOException check must stay after the more specific
            // subclasses above, or their handling would never run.
            return false;
        }

        // All other exceptions are retryable
        return true;
    }

    /**
     * Determines if an HTTP status code indicates a retryable server error.
     * @param status the HTTP status code
     * @return true if the operation should be retried, false otherwise
     */
    private boolean isRetryableHttpStatus(int status) {
        // 408 and 429 are treated like 5xx because the same request may succeed later; all else,
        // including 200, fails the part outright.
        return switch (status) {
            // Server errors - temporary, worth retrying
            case HttpStatus.SC_INTERNAL_SERVER_ERROR, HttpStatus.SC_BAD_GATEWAY, HttpStatus.SC_SERVICE_UNAVAILABLE, HttpStatus.SC_GATEWAY_TIMEOUT -> true;

            // Client errors that indicate temporary issues - retryable
            case HttpStatus.SC_REQUEST_TIMEOUT, HttpStatus.SC_TOO_MANY_REQUESTS -> true;

            // Even if server returns 200 OK, it should not be considered as progress.
            // However, 200 OK will be considered not retryable because Range will never work on this server.

            // All other 4xx (client errors like 404, 403), 3xx, 200 - not retryable
            default -> false;
        };
    }
}
