/*
 * Holds a downloaded file together with its size, checksums and serving address, and deletes that
 * file when closed. The getters return the constructor's values unchanged, and close runs its
 * delete at most once per instance.
 */
package com.jalrenor.storage.sonic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based download result that automatically deletes the temporary file on close.
 */
class FileDownloadResult implements DownloadResult {
    private static final Logger log = LoggerFactory.getLogger(FileDownloadResult.class);
    private final File file;
    private final long size;
    private final String sha1;
    private final String sha256;
    private final String md5;
    private final String remoteIp;
    /**
     * Set by the first close call, so that any later call skips the delete.
     */
    private boolean closed = false;

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            // Checking first keeps Files.delete from throwing NoSuchFileException when the file is
            // already gone.
            if (file.exists()) {
                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    // A failed delete leaves the file on disk and is only logged, so close never
                    // throws.
                    log.warn("Failed to delete {}: {}", file, e.getMessage());
                }
            }
        }
    }

    public FileDownloadResult(File file, long size, String sha1, String sha256, String md5, String remoteIp) {
        this.file = file;
        this.size = size;
        this.sha1 = sha1;
        this.sha256 = sha256;
        this.md5 = md5;
        this.remoteIp = remoteIp;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    @Override
    public String getSha256() {
        return sha256;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    @Override
    public String getRemoteIp() {
        return remoteIp;
    }
}
