/*
 * Stand-in for the cloud SDK's delivery stream recorder. saveRecord keeps each record as a file
 * in a subfolder of the given directory (one folder per stream). submitAllRecords() submits the kept records:
 * each is POSTed to <base>/streams/<streamName>, where <base> is the system property
 * "flowsense.api.url" (default http://localhost:8080), and deleted once answered with a 2xx
 * status. A record not delivered stays for the next call.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

public class KinesisFirehoseRecorder {

    private final File recordsDir;

    public KinesisFirehoseRecorder(File directory, Regions region,
                                   CognitoCachingCredentialsProvider credentialsProvider) {
        this.recordsDir = new File(directory, "firehose_records");
    }

    public void saveRecord(byte[] data, String streamName) throws IOException {
        File streamDir = new File(recordsDir, streamName);
        streamDir.mkdirs();
        // Names start with the time, so records are submitted in the order they were kept.
        Files.write(new File(streamDir, System.currentTimeMillis() + "-" + UUID.randomUUID()).toPath(), data);
    }

    /** Submits all kept records; an unreachable server throws, leaving the rest kept. */
    public synchronized void submitAllRecords() throws IOException {
        File[] streamDirs = recordsDir.listFiles();
        if (streamDirs == null) return;
        for (File streamDir : streamDirs) {
            File[] records = streamDir.listFiles();
            Arrays.sort(records);
            for (File record : records) {
                if (post(streamDir.getName(), Files.readAllBytes(record.toPath()))) {
                    record.delete();
                }
            }
        }
    }

    private static boolean post(String streamName, byte[] body) throws IOException {
        String base = System.getProperty("flowsense.api.url", "http://localhost:8080");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/streams/" + streamName).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } finally {
            connection.disconnect();
        }
    }
}
