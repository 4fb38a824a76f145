package com.jalrenor.storage.sonic;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipelined checksum calculator that computes checksums (SHA-1, SHA-256, MD5)
 * on downloaded parts with read-ahead optimization using dual buffers.
 *
 * <p>This enables overlapping disk I/O with checksum CPU computation for
 * improved performance.
 */
public class PipelinedChecksumCalculator {

    private static final Logger log = LoggerFactory.getLogger(PipelinedChecksumCalculator.class);

    private final int numParts;
    private final CountDownLatch[] partLatches;
    private final RandomAccessFile raf;
    private final long partSizeBytes;
    private final long fileSize;
    private final String downloadId;
    private final int bufferSize;
    private final ExecutorService readExecutor;
    private final AtomicReference<Exception> errorRef = new AtomicReference<>();
    private String sha1;
    private String sha256;
    private String md5;

    /**
     * Creates a pipelined checksum calculator.
     *
     * @param numParts Number of parts to wait for
     * @param raf RandomAccessFile for reading the downloaded file
     * @param partSizeBytes Size of each part in bytes
     * @param fileSize Total file size
     * @param downloadId Download ID for logging
     * @param bufferSize Buffer size in bytes for checksum operations
     * @param readExecutor Executor service for async disk reads
     */
    public PipelinedChecksumCalculator(int numParts, RandomAccessFile raf,
                                       long partSizeBytes, long fileSize,
                                       String downloadId, int bufferSize,
                                       ExecutorService readExecutor) {
        this.numParts = numParts;
        this.raf = raf;
        this.partSizeBytes = partSizeBytes;
        this.fileSize = fileSize;
        this.downloadId = downloadId;
        this.bufferSize = bufferSize;
        this.readExecutor = readExecutor;
        this.partLatches = new CountDownLatch[numParts];

        for (int i = 0; i < numParts; i++) {
            partLatches[i] = new CountDownLatch(1);
        }
    }

    /**
     * Called by download thread when a part is written to disk.
     *
     * @param partNumber The part number (0-indexed)
     */
    public void signalPartComplete(int partNumber) {
        // Part numbers outside 0..numParts-1 are ignored silently instead of throwing.
        if (partNumber >= 0 && partNumber < numParts) {
            partLatches[partNumber].countDown();
        }
    }

    /**
     * Called when download fails so checksum thread can exit.
     *
     * @param e The exception that occurred
     */
    public void signalError(Exception e) {
        // The error is stored before the latches are released, so any waiter that wakes up sees it
        // through errorRef.
        errorRef.set(e);
        // Release all waiters so they see the error
        for (CountDownLatch latch : partLatches) {
            // Counting down a latch that is already at zero does nothing, so parts that have
            // already completed are not affected.
            latch.countDown();
        }
    }

    /**
     * Checks if a download error has occurred.
     *
     * @return true if an error has been signaled
     */
    public boolean hasError() {
        return errorRef.get() != null;
    }

    /**
     * Main checksum loop - runs sequentially but waits for parts as needed.
     * Uses dual-buffer pattern for read-ahead optimization.
     *
     * @throws IOException If a read error occurs
     * @throws NoSuchAlgorithmException If hash algorithm is not available
     * @throws InterruptedException If thread is interrupted
     */
    public void calculate() throws IOException, NoSuchAlgorithmException, InterruptedException {
        long startTime = System.currentTimeMillis();
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
        MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
        MessageDigest md5Digest = MessageDigest.getInstance("MD5");

        byte[] buffer = new byte[bufferSize];
        byte[] nextBuffer = new byte[bufferSize];
        long currentOffset = 0;

        log.debug("Checksum started: id={}, parts={}", downloadId, numParts);

        // Parts are digested strictly in order, because each digest must see the file bytes from
        // start to end.
        for (int partNum = 0; partNum < numParts; partNum++) {
            // Wait for this part to be written to disk
            partLatches[partNum].await();

            // Check for download error
            Exception error = errorRef.get();
            if (error != null) {
                throw new IOException("Download failed: " + error.getMessage(), error);
            }

            // Determine part boundaries
            long partEnd = Math.min((partNum + 1L) * partSizeBytes, fileSize);

            // Read and checksum using dual-buffer pattern
            raf.seek(currentOffset);
            long remainingToDigest = partEnd - currentOffset;

            // Read first chunk
            int toRead = (int) Math.min(buffer.length, remainingToDigest);
            int bytesRead = raf.read(buffer, 0, toRead);

            // When EOF is hit here, the whole part is skipped and its bytes are left out of the
            // digests.
            if (bytesRead == -1) {
                // Unexpected EOF - file might be smaller than expected
                // This shouldn't happen if part latches are correctly tracking download completion
                currentOffset = partEnd;
                continue;
            }

            while (remainingToDigest > 0) {
                // This counts bytes not yet read, which is the bytes still to digest minus the
                // chunk already in the buffer.
                long remainingToRead = remainingToDigest - bytesRead;
                Future<Integer> readAheadFuture = null;

                // Start async read of next chunk (if there's more to read)
                if (remainingToRead > 0) {
                    // The read-ahead fills nextBuffer only, never the buffer currently being
                    // digested, so the read and the hashing do not share memory.
                    final byte[] readTarget = nextBuffer;
                    final int nextToRead = (int) Math.min(readTarget.length, remainingToRead);
                    readAheadFuture = readExecutor.submit(() -> raf.read(readTarget, 0, nextToRead));
                }

                // Process current buffer (concurrent with async read if started)
                sha1Digest.update(buffer, 0, bytesRead);
                sha256Digest.update(buffer, 0, bytesRead);
                md5Digest.update(buffer, 0, bytesRead);
                remainingToDigest -= bytesRead;

                // Wait for async read to complete (if we started one)
                if (readAheadFuture != null) {
                    try {
                        // A short read returns fewer bytes than asked for; the loop then digests
                        // only that many bytes and reads again.
                        bytesRead = readAheadFuture.get();
                        // Swap buffers - what we just read becomes current
                        byte[] temp = buffer;
                        // Swapping after get() makes sure the read has finished before its buffer
                        // is digested. The old buffer then becomes the next read target.
                        buffer = nextBuffer;
                        nextBuffer = temp;
                    } catch (ExecutionException e) {
                        IOException readError = new IOException("Read-ahead failed", e.getCause());
                        // The error is recorded so that hasError() reports it to other threads
                        // before the exception propagates.
                        errorRef.set(readError);
                        throw readError;
                    }
                } else {
                    // Last chunk processed
                    break;
                }
            }

            currentOffset = partEnd;
        }

        // Convert digests to hex strings
        sha1 = Hex.encodeHexString(sha1Digest.digest());
        sha256 = Hex.encodeHexString(sha256Digest.digest());
        md5 = Hex.encodeHexString(md5Digest.digest());

        log.debug("Checksum complete: id={}, {}ms, sha1={}", downloadId, System.currentTimeMillis() - startTime, sha1);
    }

    /**
     * These values stay null until calculate() has finished successfully.
     */
    String getSha1() {
        return sha1;
    }

    String getSha256() {
        return sha256;
    }

    String getMd5() {
        return md5;
    }
}
