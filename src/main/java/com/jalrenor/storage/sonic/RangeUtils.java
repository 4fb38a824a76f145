package com.jalrenor.storage.sonic;

/**
 * Utility class for calculating HTTP Range headers and file part boundaries.
 *
 */
public final class RangeUtils {
    private static final long BYTES_PER_MB = 1024 * 1024;

    /**
     * HTTP header name for byte ranges.
     */
    public static final String RANGE_HEADER = "Range";

    /**
     * Calculate total number of parts.
     *
     * @param fileSize Total file size
     * @param partSize Size of each part
     * @return Number of parts
     */
    public static int calculateNumParts(long fileSize, long partSize) {
        // The division is done in double and rounded up. For example, 10 bytes with a part size of
        // 4 gives 3 parts, and a fileSize of 0 gives 0. A partSize of 0 gives an infinite result,
        // which the cast clamps to Integer.MAX_VALUE.
        return (int) Math.ceil((double) fileSize / partSize);
    }

    /**
     * Calculate start byte offset for a part.
     *
     * @param partNum Part number (0-indexed)
     * @param partSize Size of each part
     * @return Start byte offset (inclusive)
     */
    public static long calculateStart(int partNum, long partSize) {
        // partNum is widened to long before the multiply, so large offsets do not overflow as int.
        return partNum * partSize;
    }

    /**
     * Calculate end byte offset for a part.
     *
     * @param partNum Part number (0-indexed)
     * @param partSize Size of each part
     * @param totalSize Total file size
     * @return End byte offset (inclusive)
     */
    public static long calculateEnd(int partNum, long partSize, long totalSize) {
        long start = calculateStart(partNum, partSize);
        // The end is inclusive and capped at the last byte. For example, part 2 with a part size
        // of 4 and a total of 10 gives bytes 8 to 9.
        return Math.min(start + partSize - 1, totalSize - 1);
    }

    /**
     * Format an HTTP Range header value.
     *
     * @param start Start byte offset (inclusive)
     * @param end End byte offset (inclusive)
     * @return Range header value (e.g., "bytes=0-1048575")
     */
    public static String formatRangeHeader(long start, long end) {
        // Both ends of the HTTP Range value are inclusive, so "bytes=0-3" asks for 4 bytes.
        return String.format("bytes=%d-%d", start, end);
    }

    /**
     * Convert bytes to megabytes.
     *
     * @param bytes Number of bytes
     * @return Number of megabytes (rounded down)
     */
    public static long toMB(long bytes) {
        // Integer division truncates, so anything under 1048576 bytes reports 0.
        return bytes / BYTES_PER_MB;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private RangeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
