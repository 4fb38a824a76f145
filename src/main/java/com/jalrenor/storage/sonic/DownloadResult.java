package com.jalrenor.storage.sonic;

import java.io.Closeable;
import java.io.File;

/**
 * Closing owns the file lifecycle: once closed, the file returned by getFile may no longer exist,
 * so consumers must finish reading or move it first.
 */
public interface DownloadResult extends Closeable {
    /**
     * Returns the size of the downloaded content in bytes.
     */
    long getSize();

    /**
     * Returns the SHA-1 checksum of the downloaded content.
     */
    String getSha1();

    /**
     * Returns the SHA-256 checksum of the downloaded content.
     */
    String getSha256();

    /**
     * Returns the MD5 checksum of the downloaded content.
     */
    String getMd5();

    /**
     * Returns the downloaded file.
     */
    File getFile();

    /**
     * Returns the IP address of the remote server that served the response.
     */
    String getRemoteIp();

    /**
     * Closes this resource, deleting the temporary file if appropriate.
     * The temporary file is automatically deleted after the result is closed.
     */
    @Override
    void close();
}
