/*
 * Stores and checks single objects over plain HTTP: getObjectSize sends HEAD and upload sends PUT
 * to the same bucket/key URL. Both go through one OkHttpClient per uploader, and neither adds
 * credentials or signs the request. Failures come back as return values, never as exceptions.
 */
package com.elvator.rmbread.main.media;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Puts files into a bucket of the media store, whose objects are public at
 * https://media.example/<key>; the store's S3 API takes a bucket's objects path-style, at
 * https://media.example/<bucket>/<key>. Calls block, so they run off the main thread.
 */
public class S3Uploader {
    private static final String ENDPOINT = "https://media.example/";
    private final String bucket;
    /**
     * Shared by both calls of this uploader; the 300 s write timeout leaves room for large files.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public S3Uploader(String bucket) {
        this.bucket = bucket;
    }

    /**
     * The size of the stored object, or -1 when there is none (or the store can't be reached).
     */
    public long getObjectSize(String key) {
        Request request = new Request.Builder().url(ENDPOINT + bucket + "/" + key).head().build();
        try (Response response = client.newCall(request).execute()) {
            String length = response.header("Content-Length");
            // A missing Content-Length counts as no object, just like a non-2xx answer; a header
            // of "2048" gives 2048.
            return response.isSuccessful() && length != null ? Long.parseLong(length) : -1;
        } catch (Exception e) {
            // A header that fails to parse also lands here and gives -1.
            return -1;
        }
    }

    /**
     * Stores file under key; 1 when it is stored, 0 when not.
     */
    public int upload(String key, File file) {
        // The whole file is the request body, sent as application/octet-stream.
        Request request = new Request.Builder().url(ENDPOINT + bucket + "/" + key)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
