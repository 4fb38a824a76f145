/*
 * Downloads one HTTP resource by splitting it into byte-range parts that are fetched concurrently
 * into a temp file sized up front, while a checksum pipeline on its own pool hashes parts as they
 * are reported complete. download admits the request against a shared counter, checks the give-up
 * cooldown, starts the checksum task, then submits parts under a per-request semaphore and
 * collects their results. It then waits for the checksums and makes a one-byte probe request to
 * learn the remote address. Parts retry with a base delay plus random jitter, and a part that runs
 * out of retries on a retryable error blocks later downloads on this instance for a cooldown. The
 * three pools, the active counter, the block deadline and the metrics are shared by all calls
 * until close shuts the pools down, after which new submissions are rejected.
 */
package com.jalrenor.storage.sonic;

import jakarta.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Sonic parallel downloader implementation.
 * Features: parallel part downloads, pipelined checksums (SHA256, MD5, SHA1),
 * read-ahead buffer, per-part retries, admission control, and metrics.
 */
public class SonicDownloader implements ParallelDownloader, Closeable {

	private static final Logger log = LoggerFactory.getLogger(SonicDownloader.class);
	/**
	 * Each of the three pools gets this many seconds in close, so shutdown can take up to three
	 * times this before forcing.
	 */
	private static final long SHUTDOWN_TIMEOUT_SECONDS = 5;

	private final ParallelDownloadConfig config;
	private final File tempDir;
	/**
	 * Part pool with no queue: when every thread is busy, CallerRunsPolicy makes the submitting
	 * download thread run the part itself.
	 */
	private final ThreadPoolExecutor executor;
	/**
	 * One checksum thread per admitted download; AbortPolicy makes runAsync throw
	 * RejectedExecutionException when all are busy, which download turns into a capacity
	 * IOException.
	 */
	private final ThreadPoolExecutor checksumExecutor;
	private final ThreadPoolExecutor readAheadExecutor;
	private final ParallelDownloadMetrics metrics;
	/**
	 * Admission counter: incremented before the limit check and decremented on rejection or in
	 * download's finally, so it counts only calls that passed admission.
	 */
	private final AtomicInteger activeDownloads = new AtomicInteger(0);
	/**
	 * Epoch milliseconds before which downloads are refused; the initial 0 never blocks, since the
	 * current time is always at or past it. Written by part threads and read by every download,
	 * hence volatile.
	 */
	private volatile long multipartBlockedUntilMs = 0L;

	/**
	 * Rejects bad sizing and retry values before any pool or directory is created, so a failed
	 * constructor leaves no threads behind.
	 */
	public SonicDownloader(ParallelDownloadConfig config) {
		if (config.getPartSizeBytes() <= 0) {
			throw new IllegalArgumentException("partSizeBytes must be positive, got: " + config.getPartSizeBytes());
		}
		if (config.getPartMaxRetries() < 0) {
			throw new IllegalArgumentException("partMaxRetries must be non-negative, got: " + config.getPartMaxRetries());
		}
		if (config.getPartRetryDelayMs() < 0) {
			throw new IllegalArgumentException("partRetryDelayMs must be non-negative, got: " + config.getPartRetryDelayMs());
		}
		if (config.getPartRetryJitterMs() < 0) {
			throw new IllegalArgumentException("partRetryJitterMs must be non-negative, got: " + config.getPartRetryJitterMs());
		}
		if (config.getMultipartGiveUpCooldownSeconds() < 0) {
			throw new IllegalArgumentException("multipartGiveUpCooldownSeconds must be non-negative, got: " + config.getMultipartGiveUpCooldownSeconds());
		}
		this.config = config;
		this.tempDir = config.getDownloadDir();

		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		// Core and maximum are equal, so the pool never grows past poolSize; idle threads are
		// kept, as core threads are not timed out by default.
		this.executor = new ThreadPoolExecutor(
				config.getPoolSize(), config.getPoolSize(),
				60L, TimeUnit.SECONDS,
				new SynchronousQueue<>(),
				namedThreadFactory("sonic-download"),
				new ThreadPoolExecutor.CallerRunsPolicy()
		);
		this.checksumExecutor = new ThreadPoolExecutor(
				config.getMaxParallelDownloads(), config.getMaxParallelDownloads(),
				60L, TimeUnit.SECONDS,
				new SynchronousQueue<>(),
				namedThreadFactory("sonic-checksum"),
				new ThreadPoolExecutor.AbortPolicy()
		);
		this.readAheadExecutor = new ThreadPoolExecutor(
				config.getMaxParallelDownloads(), config.getMaxParallelDownloads(),
				60L, TimeUnit.SECONDS,
				new SynchronousQueue<>(),
				namedThreadFactory("sonic-readahead"),
				new ThreadPoolExecutor.CallerRunsPolicy()
		);

		// The metrics take the part pool, and the supplier reports suspension as long as
		// isMultipartAllowed is false.
		this.metrics = new ParallelDownloadMetrics(executor);
		// Suspended while the give-up cooldown blocks multipart downloads.
		this.metrics.setSuspensionSupplier(() -> !isMultipartAllowed());

		log.info("SonicDownloader initialized: pool={}, threads/request={}",
				config.getPoolSize(), config.getThreadsPerRequest());
	}

	@Override
	public ParallelDownloadMetrics getMetrics() {
		return metrics;
	}

	@Override
	public DownloadResult download(
			CloseableHttpClient httpClient,
			URI uri,
			long fileSize,
			@Nullable Iterable<Map.Entry<String, String>> additionalRequestHeaders
	) throws IOException {
		// The id names the temp file and tags every log line of this download.
		String id = generateDownloadId();
		// For a URI with a root path, getFileName returns null and this line throws
		// NullPointerException. That happens before the slot is taken, so none is held.
		String filename = Paths.get(uri.getPath()).getFileName().toString();
		int numParts = calculateNumParts(fileSize);

		File file = new File(tempDir, id + ".tmp");

		int maxParallel = config.getMaxParallelDownloads();
		// Increment-then-check is one atomic step, so two callers cannot both take the last slot;
		// e.g. with a limit of 4, the fifth concurrent caller sees 5, gives the slot back and gets
		// IllegalStateException directly, as this throw sits outside the try and skips metrics.
		int active = activeDownloads.incrementAndGet();
		if (active > maxParallel) {
			activeDownloads.decrementAndGet();
			log.info("Parallel download limit reached, fallback to standard: {}", uri.getPath());
			throw new IllegalStateException("Parallel download service at capacity: " +
					maxParallel + " concurrent downloads");
		}

		log.info("Parallel download: id={}, size={}MB, parts={}, threads={}",
				id, RangeUtils.toMB(fileSize), numParts, config.getThreadsPerRequest());

		metrics.downloadStarted();
		boolean success = false;
		long startTime = System.currentTimeMillis();

		// Try-with-resources closes the file and channel before any catch clause runs, so
		// deleteQuietly never removes a file that is still open here.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
			 FileChannel channel = raf.getChannel()) {
			// Checked before the checksum task starts, which would otherwise wait for parts forever.
			ensureMultipartAllowed();

			// Sizing the file to its full length lets every part write at its own offset
			// regardless of which part finishes first.
			raf.setLength(fileSize);

			PipelinedChecksumCalculator checksumPipeline = new PipelinedChecksumCalculator(
					numParts, raf, config.getPartSizeBytes(), fileSize, id,
					config.getChecksumBufferSizeBytes(), this.readAheadExecutor);

			// Started before any part is submitted so hashing proceeds while later parts are still
			// downloading.
			CompletableFuture<Void> checksumFuture = startChecksumCalculation(checksumPipeline, filename);

			downloadParts(httpClient, uri.toString(), numParts, fileSize, channel, checksumPipeline, filename, additionalRequestHeaders);

			long partsEndTime = System.currentTimeMillis();
			long partsDownloadMs = partsEndTime - startTime;

			// Rethrows a checksum task failure as CompletionException, which the catch below
			// unwraps to its root cause.
			checksumFuture.join();
			long checksumWaitMs = System.currentTimeMillis() - partsEndTime;
			long durationMs = System.currentTimeMillis() - startTime;
			double durationSec = durationMs / 1000.0;
			// For example, a file that toMB reports as 200 finishing in 4000 ms gives 200 / 4.0 =
			// 50 MB/sec; a zero duration reports 0 instead of dividing by zero.
			double speedMBps = durationSec > 0 ? RangeUtils.toMB(fileSize) / durationSec : 0;

			// A probe failure yields an empty string and does not fail the download.
			String remoteIp = resolveRemoteIp(httpClient, uri, additionalRequestHeaders);

			log.info("Download complete: id={}, file={}, size={}MB, duration={}ms, speed={} MB/sec, sha1={}, breakdown[partsDownload={}ms, checksumWait={}ms]",
					id, filename, RangeUtils.toMB(fileSize), durationMs, String.format("%.2f", speedMBps),
					checksumPipeline.getSha1(), partsDownloadMs, checksumWaitMs);

			// Set only after every step succeeded, so the finally reports failure for any
			// exception above.
			success = true;
			return new FileDownloadResult(
					file, fileSize,
					checksumPipeline.getSha1(),
					checksumPipeline.getSha256(),
					checksumPipeline.getMd5(),
					remoteIp
			);
		} catch (RejectedExecutionException e) {
			// Listed before IllegalStateException because it is not a subclass of it; it comes
			// from the checksum pool refusing the task.
			deleteQuietly(file);
			long elapsedMs = System.currentTimeMillis() - startTime;
			log.info("Parallel download at capacity: id={}, file={}, elapsed={}ms", id, filename, elapsedMs);
			throw new IOException("Parallel download capacity exceeded", e);
		} catch (IllegalStateException e) {
			// Reached mainly through ensureMultipartAllowed while the give-up cooldown is active.
			deleteQuietly(file);
			log.warn("Download rejected: id={}, file={}, reason={}", id, filename, e.getMessage());
			throw new IOException("Download rejected: " + e.getMessage(), e);
		} catch (IOException | CompletionException e) {
			deleteQuietly(file);
			long elapsedMs = System.currentTimeMillis() - startTime;
			// Reports the deepest cause so the message names the real error rather than the
			// CompletionException or IOException wrapping it.
			Throwable root = getRootCause(e);
			String reason = root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
			log.warn("Download failed: id={}, file={}, size={}MB, parts={}, elapsed={}ms, host={}, reason={}",
					id, filename, RangeUtils.toMB(fileSize), numParts, elapsedMs, uri.getHost(), reason);
			throw new IOException("Download failed: " + reason, root);
		} catch (Exception e) {
			// Any other runtime failure is logged at error level with its stack trace but still
			// surfaces to the caller as IOException.
			deleteQuietly(file);
			long elapsedMs = System.currentTimeMillis() - startTime;
			Throwable root = getRootCause(e);
			String reason = root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
			log.error("Unexpected download error: id={}, file={}, size={}MB, parts={}, elapsed={}ms, host={}, reason={}",
					id, filename, RangeUtils.toMB(fileSize), numParts, elapsedMs, uri.getHost(), reason, e);
			throw new IOException("Download failed: " + reason, root);
		} finally {
			// Runs on every path through the try, so the admission slot and the started metric are
			// always balanced.
			activeDownloads.decrementAndGet();
			metrics.downloadCompleted(success, fileSize);
		}
	}

	private String generateDownloadId() {
		// The id is the prefix plus the first 8 characters of a random UUID.
		return "accelerator-" + UUID.randomUUID().toString().substring(0, 8);
	}

	private int calculateNumParts(long fileSize) {
		return RangeUtils.calculateNumParts(fileSize, config.getPartSizeBytes());
	}

	private CompletableFuture<Void> startChecksumCalculation(PipelinedChecksumCalculator checksumPipeline, String filename) {
		return CompletableFuture.runAsync(() -> {
			Thread thread = Thread.currentThread();
			String originalName = thread.getName();
			// Appends the file name to the pool thread's name while the hash runs and restores it
			// afterwards, since the thread is reused.
			thread.setName(originalName + ":" + filename);
			try {
				checksumPipeline.calculate();
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping, as the checked exception cannot
				// leave the Runnable.
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				thread.setName(originalName);
			}
		}, checksumExecutor);
	}

	private void downloadParts(CloseableHttpClient httpClient, String url, int numParts, long totalSize, FileChannel channel,
							   PipelinedChecksumCalculator checksumPipeline, String filename,
							   @Nullable Iterable<Map.Entry<String, String>> additionalRequestHeaders) throws IOException {
		ExecutorCompletionService<PartResult> completionService = new ExecutorCompletionService<>(executor);
		// Caps concurrent parts for this request; e.g. with 4 permits and 10 parts, parts 0 to 3
		// are submitted at once and part 4 waits until one of them finishes.
		Semaphore inFlightLimit = new Semaphore(config.getThreadsPerRequest());
		int partsCompleted = 0;

		// Submitting every part before collecting relies on the semaphore for back-pressure;
		// finished results wait in the completion service until the loop below drains them.
		for (int partNum = 0; partNum < numParts; partNum++) {
			submitPart(completionService, inFlightLimit, httpClient, url, partNum, totalSize, channel, checksumPipeline, filename,
					additionalRequestHeaders);
		}

		// Each pass blocks for at least one result, so the loop ends once numParts results are
		// handled or a failure throws.
		while (partsCompleted < numParts) {
			partsCompleted += collectCompletedParts(completionService, checksumPipeline);
		}
	}

	private void ensureMultipartAllowed() {
		if (!isMultipartAllowed()) {
			throw new IllegalStateException("Multipart download is temporarily disabled due to exhausted part retry attempts");
		}
	}

	private boolean isMultipartAllowed() {
		return System.currentTimeMillis() >= multipartBlockedUntilMs;
	}

	private int collectCompletedParts(ExecutorCompletionService<PartResult> completionService, PipelinedChecksumCalculator checksumPipeline) throws IOException {
		int count = 0;
		try {
			// take blocks for the first finished part; the poll loop then drains whatever else is
			// already done without blocking.
			handlePartResult(completionService.take().get());
			count++;
			Future<PartResult> future;
			while ((future = completionService.poll()) != null) {
				handlePartResult(future.get());
				count++;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Tells the checksum pipeline to stop waiting for parts that will not arrive.
			checksumPipeline.signalError(e);
			throw new IOException("Interrupted", e);
		} catch (ExecutionException e) {
			checksumPipeline.signalError(e);
			// The task itself threw rather than returning a failed result; its cause is rethrown.
			throw new IOException("Part failed", e.getCause());
		}
		return count;
	}

	private void handlePartResult(PartResult result) throws IOException {
		if (result.isSuccess()) {
			metrics.partCompleted();
		} else {
			// A failed result was already signalled to the pipeline by the part task, so this only
			// ends the download.
			throw new IOException("Part " + result.getPartNumber() + " failed: " + result.getError());
		}
	}

	private void submitPart(ExecutorCompletionService<PartResult> completionService,
							Semaphore inFlightLimit,
							CloseableHttpClient httpClient, String url, int partNum, long totalSize,
							FileChannel channel, PipelinedChecksumCalculator checksumPipeline, String filename,
							@Nullable Iterable<Map.Entry<String, String>> additionalRequestHeaders) throws IOException {
		try {
			// Blocks the download thread until a part slot is free; the permit is released in the
			// task's finally.
			inFlightLimit.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			checksumPipeline.signalError(e);
			throw new IOException("Interrupted while waiting to submit part", e);
		}
		// Checked after the permit is taken, so once any part has failed, no new part is
		// submitted; the permit is handed back first.
		if (checksumPipeline.hasError()) {
			inFlightLimit.release();
			throw new IOException("Download aborted: previous part failed");
		}

		long start = RangeUtils.calculateStart(partNum, config.getPartSizeBytes());
		long end = RangeUtils.calculateEnd(partNum, config.getPartSizeBytes(), totalSize);

		PartDownloadTask task = new PartDownloadTask(partNum, start, end, httpClient, url,
				channel, config.getPartBufferSizeBytes(), additionalRequestHeaders);

		// MDC is per-thread, so the caller's logging context is copied here and installed on the
		// worker.
		final Map<String, String> mdcContext = MDC.getCopyOfContextMap();
		completionService.submit(() -> {
			Thread thread = Thread.currentThread();
			String originalName = thread.getName();
			thread.setName(originalName + ":" + filename);
			if (mdcContext != null) {
				MDC.setContextMap(mdcContext);
			}
			try {
				PartResult result = downloadPartWithRetries(task, partNum);
				if (result.isSuccess()) {
					// The pipeline is signalled before the permit is released in finally, so it
					// learns of the part before the next one can start.
					checksumPipeline.signalPartComplete(partNum);
				} else {
					checksumPipeline.signalError(new IOException(result.getError()));
				}
				return result;
			} finally {
				thread.setName(originalName);
				// Clears the context so a reused pool thread carries nothing into its next task.
				MDC.clear();
				inFlightLimit.release();
			}
		});
	}

	private PartResult downloadPartWithRetries(PartDownloadTask task, int partNum) {
		// Retries count beyond the first try; e.g. partMaxRetries 2 gives attempts 0, 1 and 2.
		int maxAttempts = config.getPartMaxRetries() + 1;
		PartResult result = PartResult.init(partNum);

		for (int attempt = 0; attempt < maxAttempts; attempt++) {
			result = task.call();
			if (result.isSuccess()) {
				if (attempt > 0) {
					log.debug("Part {} succeeded on attempt {} out of {}",
							partNum, attempt + 1, maxAttempts);
				}
				return result;
			}

			boolean lastAttempt = attempt == maxAttempts - 1;
			// A non-retryable failure skips the backoff on any attempt and returns at once.
			if (!lastAttempt && result.isRetryable()) {
				metrics.partRetried(result.getRetryMetricLabel());
				try {
					// Jitter is drawn from 0 to partRetryJitterMs inclusive; e.g. delay 500 and
					// jitter 200 sleep between 500 and 700 ms.
					long jitterBound = config.getPartRetryJitterMs() + 1;
					long delayMs = config.getPartRetryDelayMs() +
							ThreadLocalRandom.current().nextLong(0, jitterBound);
					log.debug("Part {} failed (attempt {} out of {}) with retryable error: {}",
							partNum, attempt + 1, maxAttempts, result.getError());
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// An interrupt cancels the part: no further attempt is made.
					return PartResult.failed(partNum, "Interrupted during part retry backoff", 0, null, false);
				}
				continue;
			}
			// Retries exhausted on a retryable error: all later downloads are blocked until the
			// cooldown ends, via ensureMultipartAllowed. A cooldown of 0 leaves the block as it was.
			if (lastAttempt && result.isRetryable()) {
				long cooldownMs = config.getMultipartGiveUpCooldownSeconds() * 1000L;
				if (cooldownMs > 0) {
					// Sets a fresh deadline from now, so a later give-up extends the block rather
					// than shortening it.
					multipartBlockedUntilMs = System.currentTimeMillis() + cooldownMs;
				}
				log.debug("Part {} exhausted retries, blocking multipart downloads for {} ({}s cooldown)",
						partNum, multipartBlockedUntilMs, config.getMultipartGiveUpCooldownSeconds());
			} else {
				log.debug("Part {} failed with non-retryable error: {}", partNum, result.getError());
				// Counts only non-retryable failures; exhausted retries are recorded through the
				// cooldown branch instead.
				metrics.partFailedNonRetryable(result.getRetryMetricLabel());
			}
			return result;
		}

		return result;
	}

	private void deleteQuietly(File file) {
		// A missing file is not an error, and a failed delete is only logged so the original
		// exception still propagates.
		if (file.exists()) {
			try {
				Files.delete(file.toPath());
			} catch (IOException e) {
				log.warn("Failed to delete {}: {}", file, e.getMessage());
			}
		}
	}

	private static Throwable getRootCause(Throwable t) {
		Throwable cause = t;
		// Stops at a throwable that names itself as its cause; e.g. CompletionException wrapping
		// RuntimeException wrapping IOException yields the IOException.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}

	private String resolveRemoteIp(
			CloseableHttpClient httpClient,
			URI uri,
			Iterable<Map.Entry<String, String>> additionalRequestHeaders
	) {
		// The probe repeats the caller's extra headers so it passes the same checks as the part
		// requests.
		HttpGet request = new HttpGet(uri);
		AdditionalRequestHeaders.apply(request, additionalRequestHeaders);
		// Asks for a single byte so the probe costs almost no transfer.
		request.setHeader(RangeUtils.RANGE_HEADER, "bytes=0-0");

		HttpClientContext context = HttpClientContext.create();
		try (CloseableHttpResponse response = httpClient.execute(request, context)) {
			// The connection is read from the context while the response is still open.
			ManagedHttpClientConnection conn = context.getConnection(ManagedHttpClientConnection.class);
			if (conn != null && conn.isOpen()) {
				InetAddress addr = conn.getRemoteAddress();
				if (addr != null) {
					return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			log.error("Failed to resolve remote IP for URI {}: {}", uri, e.getMessage());
		}
		// Empty string means no address could be read, whether from an exception or a closed or
		// missing connection.
		return "";
	}

	@Override
	public void close() {
		log.info("Shutting down SonicDownloader");
		// The part pool is stopped first, then checksum and read-ahead.
		shutdownExecutor(executor, "download");
		shutdownExecutor(checksumExecutor, "checksum");
		shutdownExecutor(readAheadExecutor, "readAhead");
		log.info("SonicDownloader shutdown complete");
	}

	private void shutdownExecutor(ExecutorService exec, String name) {
		exec.shutdown();
		try {
			// Waits for running tasks, then interrupts them through shutdownNow if they outlast
			// the timeout.
			if (!exec.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				log.warn("{} executor did not terminate in {}s, forcing shutdown", name, SHUTDOWN_TIMEOUT_SECONDS);
				exec.shutdownNow();
			}
		} catch (InterruptedException e) {
			log.warn("{} executor shutdown interrupted", name);
			exec.shutdownNow();
			// With the flag restored, awaitTermination on the next pool throws at once, so the
			// remaining pools are forced down without waiting.
			Thread.currentThread().interrupt();
		}
	}

	private static ThreadFactory namedThreadFactory(String prefix) {
		// Each factory has its own counter, so names run sonic-download-1, sonic-download-2 and so
		// on per pool.
		AtomicInteger counter = new AtomicInteger(0);
		return r -> {
			Thread t = new Thread(r);
			t.setName(prefix + "-" + counter.incrementAndGet());
			return t;
		};
	}
}
