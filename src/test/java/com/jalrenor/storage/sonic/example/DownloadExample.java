/*
 * Command-line walkthrough of one download. It builds a config with 1 MiB parts and takes the file
 * size from the arguments or from a HEAD request. It then downloads with SonicDownloader and
 * prints the result's file, size, checksums and remote IP, followed by the downloader's metrics.
 * Without a folder argument a new temporary directory is used.
 */
package com.jalrenor.storage.sonic.example;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import com.jalrenor.storage.sonic.DownloadResult;
import com.jalrenor.storage.sonic.ParallelDownloadConfig;
import com.jalrenor.storage.sonic.ParallelDownloadMetrics;
import com.jalrenor.storage.sonic.SonicDownloader;

/**
 * Downloads one URL with SonicDownloader as a caller would and prints what it reports.
 * Arguments: URL [size in bytes, or "-" to ask the server with HEAD] [download folder].
 */
public class DownloadExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DownloadExample URL [SIZE|-] [DOWNLOAD_DIR]");
            // Exit code 2 marks a usage error; only the URL is required.
            System.exit(2);
        }
        URI uri = URI.create(args[0]);
        File downloadDir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("sonic").toFile();
        ParallelDownloadConfig config = ParallelDownloadConfig.builder()
                .downloadDir(downloadDir)
                .partSizeBytes(1024 * 1024)
                .build();

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             SonicDownloader downloader = new SonicDownloader(config)) {
            long size;
            // A missing second argument or "-" means the size is taken from the server's
            // Content-Length header.
            if (args.length > 1 && !args[1].equals("-")) {
                size = Long.parseLong(args[1]);
            } else {
                try (CloseableHttpResponse head = httpClient.execute(new HttpHead(uri))) {
                    size = Long.parseLong(head.getFirstHeader("Content-Length").getValue());
                }
            }
            // Values are printed inside this block because closing the result deletes the
            // downloaded file.
            try (DownloadResult result = downloader.download(httpClient, uri, size, null)) {
                System.out.println("file:      " + result.getFile());
                System.out.println("size:      " + result.getSize());
                System.out.println("sha1:      " + result.getSha1());
                System.out.println("sha256:    " + result.getSha256());
                System.out.println("md5:       " + result.getMd5());
                System.out.println("remote ip: " + result.getRemoteIp());
            }
            // Read after the result is closed, so this download is no longer counted as active and
            // already appears in success, totalBytes and partsCompleted.
            ParallelDownloadMetrics metrics = downloader.getMetrics();
            System.out.println("metrics:   active=" + metrics.getActiveDownloads()
                    + " success=" + metrics.getSuccessCount()
                    + " failed=" + metrics.getFailedCount()
                    + " totalBytes=" + metrics.getTotalBytes()
                    + " partsCompleted=" + metrics.getPartsForStatus(ParallelDownloadMetrics.PART_COMPLETED_KEY));
        }
    }
}
