/*
 * Unit checks for the pieces a download is built from: byte-range arithmetic, how one part task
 * sorts HTTP statuses and exceptions into retryable or not, and how the checksum calculator stops
 * once an error is signalled. The part task runs against a local RangeServer whose status is
 * switched between calls.
 */
package com.jalrenor.storage.sonic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.PortUnreachableException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadRulesTest {

    @TempDir
    File dir;

    @Test
    void rangeUtilsSplitsFileIntoInclusiveParts() {
        // Parts are inclusive ranges: 10 bytes in parts of 4 give ceil(10/4) = 3 parts, part 1
        // spans 4..7, and the last part ends at byte 9, not 11.
        assertEquals(3, RangeUtils.calculateNumParts(10, 4));
        assertEquals(2, RangeUtils.calculateNumParts(8, 4));
        assertEquals(0, RangeUtils.calculateNumParts(0, 4));
        assertEquals(4, RangeUtils.calculateStart(1, 4));
        assertEquals(7, RangeUtils.calculateEnd(1, 4, 10));
        assertEquals(9, RangeUtils.calculateEnd(2, 4, 10));
        // 3 × 2,000,000,000 only fits in long arithmetic, so start offsets must not be computed as
        // int.
        assertEquals(6_000_000_000L, RangeUtils.calculateStart(3, 2_000_000_000L));
        assertEquals("bytes=8-9", RangeUtils.formatRangeHeader(8, 9));
    }

    @Test
    void partTaskRetriesOnlyTransientStatusesAndNonIoExceptions() throws Exception {
        try (RangeServer server = new RangeServer(new byte[10]);
             CloseableHttpClient http = HttpClients.createDefault();
             RandomAccessFile raf = new RandomAccessFile(new File(dir, "part"), "rw")) {
            PartDownloadTask task = new PartDownloadTask(0, 0, 4, http, server.uri("f").toString(), raf.getChannel(), 16, null);
            // Each status counts as a failure labelled with the status itself, and only 5xx, 408
            // and 429 are retryable; 200 fails too because the task needs a 206 part and 200
            // carries the whole body.
            for (int status : new int[] {500, 502, 503, 504, 408, 429, 404, 403, 200}) {
                server.status = status;
                PartResult result = task.call();
                assertFalse(result.isSuccess());
                assertEquals(String.valueOf(status), result.getRetryMetricLabel());
                assertEquals(status >= 500 || status == 408 || status == 429, result.isRetryable(), "status " + status);
            }
            server.status = 206;
            PartResult result = task.call();
            assertTrue(result.isSuccess());
            // Five bytes written match the inclusive 0..4 range the server served.
            assertEquals(5, result.getBytesWritten());

            assertTrue(task.isRetryable(new IllegalStateException("pool shut down")));
            assertFalse(task.isRetryable(new IOException("reset")));
            assertFalse(task.isRetryable(new PortUnreachableException()));
            assertFalse(task.isRetryable(new URISyntaxException("x", "bad")));
            assertFalse(task.isRetryable(new InterruptedIOException()));
            // Thread.interrupted also clears the flag, so the interrupt left by the task does not
            // leak into later tests on this thread.
            assertTrue(Thread.interrupted(), "InterruptedIOException restores the interrupt flag");
        }
    }

    @Test
    void checksumCalculationEndsOnSignalledError() throws Exception {
        ExecutorService reads = Executors.newSingleThreadExecutor();
        try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "data"), "rw")) {
            raf.setLength(8);
            // With one part done and an error signalled, calculate must rethrow that error rather
            // than wait for the other part, and no SHA-1 is produced.
            PipelinedChecksumCalculator calculator = new PipelinedChecksumCalculator(2, raf, 4, 8, "id", 4, reads);
            calculator.signalPartComplete(0);
            calculator.signalError(new IOException("part 1 failed"));
            assertTrue(calculator.hasError());
            IOException e = assertThrows(IOException.class, calculator::calculate);
            assertTrue(e.getMessage().contains("part 1 failed"), e.getMessage());
            assertNull(calculator.getSha1());
        } finally {
            // Shut down even when an assertion fails, so the read thread does not outlive the
            // test.
            reads.shutdown();
        }
    }
}
