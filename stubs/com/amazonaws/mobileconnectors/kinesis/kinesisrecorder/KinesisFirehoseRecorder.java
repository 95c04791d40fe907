/*
 * Stand-in for the cloud SDK's delivery stream recorder. saveRecord keeps each record as a file
 * in a subfolder of the given directory (one folder per stream). b() submits all kept records,
 * oldest first: each is POSTed as the request body to <base>/streams/<streamName>, where <base>
 * is the system property "flowsense.api.url" (default http://localhost:8080). A record answered
 * with a 2xx status is deleted. A record answered otherwise stays for the next call; if the
 * server cannot be reached, submitting stops, the remaining records stay, and b() throws an
 * UncheckedIOException.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class KinesisFirehoseRecorder {

    private static final String RECORDS_FOLDER = "firehose_records";
    private static final String RECORD_SUFFIX = ".rec";
    private static final String API_URL_PROPERTY = "flowsense.api.url";
    private static final String DEFAULT_API_URL = "http://localhost:8080";
    private static final int TIMEOUT_MS = 10000;

    private static final Object LOCK = new Object();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final File recordsDir;
    private final Regions region;
    private final CognitoCachingCredentialsProvider credentialsProvider;

    public KinesisFirehoseRecorder(File directory, Regions region,
                                   CognitoCachingCredentialsProvider credentialsProvider) {
        if (directory == null) {
            throw new IllegalArgumentException("Directory is null");
        }
        this.recordsDir = new File(directory, RECORDS_FOLDER);
        this.region = region;
        this.credentialsProvider = credentialsProvider;
    }

    public void saveRecord(byte[] data, String streamName) {
        if (data == null) {
            throw new IllegalArgumentException("Record data is null");
        }
        checkStreamName(streamName);
        synchronized (LOCK) {
            File streamDir = new File(recordsDir, streamName);
            if (!streamDir.isDirectory() && !streamDir.mkdirs()) {
                throw new UncheckedIOException(new IOException("Cannot create " + streamDir));
            }
            String name = String.format("%020d-%010d-%s", System.currentTimeMillis(),
                    SEQUENCE.incrementAndGet(), UUID.randomUUID());
            // Written under a temporary name first, so b() never sends a half-written record.
            File temp = new File(streamDir, name + ".tmp");
            File record = new File(streamDir, name + RECORD_SUFFIX);
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                temp.delete();
                throw new UncheckedIOException(e);
            }
            if (!temp.renameTo(record)) {
                temp.delete();
                throw new UncheckedIOException(new IOException("Cannot save " + record));
            }
        }
    }

    /** Submits all kept records. */
    public void b() {
        synchronized (LOCK) {
            File[] streamDirs = recordsDir.listFiles();
            if (streamDirs == null) {
                return;
            }
            Arrays.sort(streamDirs);
            for (File streamDir : streamDirs) {
                if (!streamDir.isDirectory()) {
                    continue;
                }
                for (File record : recordsOf(streamDir)) {
                    boolean accepted;
                    try {
                        accepted = post(streamDir.getName(), readFile(record));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    if (accepted) {
                        record.delete();
                    }
                }
            }
        }
    }

    private static List<File> recordsOf(File streamDir) {
        List<File> records = new ArrayList<File>();
        File[] files = streamDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(RECORD_SUFFIX)) {
                    records.add(file);
                }
            }
        }
        return records;
    }

    /** Returns whether the server answered with a 2xx status. */
    private static boolean post(String streamName, byte[] body) throws IOException {
        String base = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        URL url = new URL(base + "/streams/" + streamName);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            drain(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return status >= 200 && status < 300;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void drain(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // Only read to finish the exchange.
            }
        } finally {
            in.close();
        }
    }

    /** Stream names follow the delivery stream rules: 1-64 letters, digits, '_', '.', '-'. */
    private static void checkStreamName(String streamName) {
        if (streamName == null || !streamName.matches("[A-Za-z0-9_.-]{1,64}")
                || streamName.equals(".") || streamName.equals("..")) {
            throw new IllegalArgumentException("Bad stream name: " + streamName);
        }
    }
}
