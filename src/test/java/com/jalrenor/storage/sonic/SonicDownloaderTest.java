/*
 * End-to-end tests of SonicDownloader against a RangeServer holding 10,000 seeded random bytes.
 * They cover the parallel ranged download, checksums, header passing, part retries, suspension
 * after exhausted retries, the cap on parallel downloads and config checks. JUnit builds a new
 * instance per test method, so each test gets a fresh server and HTTP client, and @AfterEach
 * closes both. Tests steer the server through its status, nextStatuses and gate fields, then read
 * the downloader's metrics and the request headers the server recorded.
 */
package com.jalrenor.storage.sonic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.Headers;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SonicDownloaderTest {

    @TempDir
    File dir;

    private final byte[] data = new byte[10_000];
    private final RangeServer server;
    private final CloseableHttpClient http = HttpClients.createDefault();

    SonicDownloaderTest() throws IOException {
        // A fixed seed gives the same bytes on every run, so expected digests are repeatable.
        new Random(7).nextBytes(data);
        server = new RangeServer(data);
    }

    @AfterEach
    void stop() throws IOException {
        http.close();
        server.close();
    }

    /** Four parts of 3000 bytes, the last one 1000, with no delay between part retries. */
    private ParallelDownloadConfig.ParallelDownloadConfigBuilder config() {
        // 10,000 bytes at 3,000 per part give the ranges 0-2999, 3000-5999, 6000-8999 and
        // 9000-9999; tests change single fields of this builder before building it.
        return ParallelDownloadConfig.builder().downloadDir(dir).partSizeBytes(3000)
                .threadsPerRequest(3).poolSize(4).partRetryDelayMs(0).partRetryJitterMs(0);
    }

    private DownloadResult download(SonicDownloader downloader, Iterable<Map.Entry<String, String>> headers) throws IOException {
        return downloader.download(http, server.uri("file.bin"), data.length, headers);
    }

    /**
     * Lowercase hex digest of the served bytes, compared with the strings DownloadResult reports.
     */
    private String digest(String algorithm) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest(data));
    }

    @Test
    void downloadsPartsIntoTempFileWithChecksumsAndRemoteIp() throws Exception {
        try (SonicDownloader downloader = new SonicDownloader(config().build())) {
            // Two rounds on one downloader show it can be reused, and closing each result deletes
            // its file.
            for (int i = 0; i < 2; i++) {
                DownloadResult result = download(downloader, null);
                assertEquals(dir, result.getFile().getParentFile());
                assertArrayEquals(data, Files.readAllBytes(result.getFile().toPath()));
                assertEquals(data.length, result.getSize());
                assertEquals(digest("SHA-1"), result.getSha1());
                assertEquals(digest("SHA-256"), result.getSha256());
                assertEquals(digest("MD5"), result.getMd5());
                assertEquals("127.0.0.1", result.getRemoteIp());
                result.close();
                assertFalse(result.getFile().exists());
            }
            ParallelDownloadMetrics metrics = downloader.getMetrics();
            assertEquals(0, metrics.getActiveDownloads());
            assertEquals(2, metrics.getSuccessCount());
            assertEquals(0, metrics.getFailedCount());
            assertEquals(2L * data.length, metrics.getTotalBytes());
            // Each download has 4 parts, so two downloads give 8 completed parts and 20,000 bytes.
            assertEquals(8, metrics.getPartsForStatus(ParallelDownloadMetrics.PART_COMPLETED_KEY));
        }
    }

    @Test
    void additionalHeadersReachEveryRequestAndRangeIsReplaced() throws Exception {
        // SimpleEntry carries the null key and null value because Map.entry rejects nulls; the
        // downloader is expected to drop both entries and put its own Range in place of the
        // caller's.
        List<Map.Entry<String, String>> headers = List.of(Map.entry("X-Token", "t1"),
                new AbstractMap.SimpleEntry<>(null, "x"), new AbstractMap.SimpleEntry<>("X-Empty", null),
                Map.entry("Range", "bytes=0-1"));
        try (SonicDownloader downloader = new SonicDownloader(config().build())) {
            download(downloader, headers).close();
        }
        Set<String> ranges = new HashSet<>();
        for (Headers request : server.requests) {
            assertEquals(List.of("t1"), request.get("X-Token"));
            assertNull(request.get("X-Empty"));
            assertEquals(1, request.get("Range").size());
            ranges.add(request.getFirst("Range"));
        }
        // Besides the four part ranges, one request asks for byte 0-0 alone, and it too carries
        // the caller's X-Token.
        assertEquals(Set.of("bytes=0-2999", "bytes=3000-5999", "bytes=6000-8999", "bytes=9000-9999", "bytes=0-0"), ranges);
    }

    @Test
    void retryablePartFailureIsRetried() throws Exception {
        // Only the first request gets 503, so the download still succeeds and records one retry
        // under reason 503.
        server.nextStatuses.add(503);
        try (SonicDownloader downloader = new SonicDownloader(config().build());
             DownloadResult result = download(downloader, null)) {
            assertEquals(digest("SHA-1"), result.getSha1());
            assertEquals(1, downloader.getMetrics().getPartRetriesForReason("503"));
        }
    }

    @Test
    void nonRetryablePartFailureFailsDownloadAndLeavesNoFile() throws Exception {
        try (SonicDownloader downloader = new SonicDownloader(config().build())) {
            // 404 is a plain refusal and 200 means Range was ignored; either fails the whole
            // download, is counted as non-retryable and leaves no file in the folder.
            for (int status : new int[] {404, 200}) {
                server.status = status;
                assertThrows(IOException.class, () -> download(downloader, null));
                assertTrue(downloader.getMetrics().getPartNonRetryableFailuresForReason(String.valueOf(status)) > 0);
            }
            assertEquals(2, downloader.getMetrics().getFailedCount());
            assertEquals(0, downloader.getMetrics().getSuccessCount());
            assertEquals(0, dir.listFiles().length);
        }
    }

    @Test
    void exhaustedRetriesSuspendMultipartUntilCooldownEnds() throws Exception {
        // One retry per part, one download at a time and a one-second cooldown.
        try (SonicDownloader downloader = new SonicDownloader(config().partMaxRetries(1)
                .maxParallelDownloads(1).multipartGiveUpCooldownSeconds(1).build())) {
            assertFalse(downloader.getMetrics().getSuspensionSupplier().getAsBoolean());
            server.status = 503;
            // Every part keeps getting 503, so retries run out and multipart is suspended; the
            // next download is rejected even though the server answers 206 again.
            assertThrows(IOException.class, () -> download(downloader, null));
            server.status = 206;
            assertTrue(downloader.getMetrics().getSuspensionSupplier().getAsBoolean());
            IOException rejected = assertThrows(IOException.class, () -> download(downloader, null));
            assertTrue(rejected.getMessage().startsWith("Download rejected: "), rejected.getMessage());

            // 1.1 seconds is just past the one-second cooldown, after which downloads are accepted
            // again.
            Thread.sleep(1100);
            assertFalse(downloader.getMetrics().getSuspensionSupplier().getAsBoolean());
            try (DownloadResult result = download(downloader, null)) {
                assertEquals(digest("SHA-1"), result.getSha1());
            }
        }
    }

    @Test
    void downloadOverCapacityIsRefusedWhileRunningOneFinishes() throws Exception {
        // The latch holds every request, so the first download stays active until the latch is
        // released.
        server.gate = new CountDownLatch(1);
        try (SonicDownloader downloader = new SonicDownloader(config().maxParallelDownloads(1).build())) {
            CompletableFuture<DownloadResult> running = CompletableFuture.supplyAsync(() -> {
                try {
                    return download(downloader, null);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // Waiting for a recorded request makes sure the first download holds its slot before
            // the second is tried.
            while (server.requests.isEmpty()) {
                Thread.sleep(10);
            }
            assertEquals(1, downloader.getMetrics().getActiveDownloads());
            // With maxParallelDownloads 1 the second call fails at once with IllegalStateException
            // instead of waiting.
            IllegalStateException refused = assertThrows(IllegalStateException.class, () -> download(downloader, null));
            assertTrue(refused.getMessage().contains("at capacity"), refused.getMessage());

            server.gate.countDown();
            try (DownloadResult result = running.get()) {
                assertEquals(digest("SHA-1"), result.getSha1());
            }
            // A URI that throws before the download starts holds no slot.
            assertThrows(NullPointerException.class, () -> downloader.download(http, server.uri(""), data.length, null));
            // The latch is already open, so this download runs straight through, which it could
            // not do if the failed call had kept the only slot.
            download(downloader, null).close();
        }
    }

    @Test
    void constructorRefusesBadConfigAndCloseShutsPoolsDown() {
        // Each builder breaks one rule: zero part size, or a negative retry count, retry delay,
        // jitter or cooldown.
        List<ParallelDownloadConfig.ParallelDownloadConfigBuilder> bad = List.of(config().partSizeBytes(0),
                config().partMaxRetries(-1), config().partRetryDelayMs(-1), config().partRetryJitterMs(-1),
                config().multipartGiveUpCooldownSeconds(-1));
        for (ParallelDownloadConfig.ParallelDownloadConfigBuilder builder : bad) {
            assertThrows(IllegalArgumentException.class, () -> new SonicDownloader(builder.build()));
        }
        SonicDownloader downloader = new SonicDownloader(config().build());
        downloader.close();
        // Close shuts down the executor that the metrics expose.
        assertTrue(downloader.getMetrics().getExecutor().isShutdown());
    }
}
