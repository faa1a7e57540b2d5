package com.belnenex.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import updater.UpdateInfo;

/**
 * An update server on 127.0.0.1: the APK at /app.apk, half of it and a cut at /broken.apk, half of it and a stall
 * until the server stops at /stalled.apk, 404 elsewhere.
 */
final class TestServer {

    static final byte[] APK = new byte[5000];

    static {
        Arrays.fill(APK, (byte) 7);
    }

    private final HttpServer server;
    private final CountDownLatch stopped = new CountDownLatch(1);
    volatile int requests;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/broken.apk")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(APK, 0, APK.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection cut off");
            }
            if (path.equals("/stalled.apk")) {
                exchange.sendResponseHeaders(200, APK.length);
                exchange.getResponseBody().write(APK, 0, APK.length / 2);
                exchange.getResponseBody().flush();
                try {
                    stopped.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            boolean found = path.equals("/app.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            if (found) {
                exchange.getResponseBody().write(APK);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        stopped.countDown();
        server.stop(0);
    }

    /** The info as the update server's JSON gives it, with more keys in {@code extra}. */
    static UpdateInfo info(String downloadUrl, String extra) {
        return new Gson().fromJson("{\"title\":\"Belnenex 2.0\",\"versionName\":\"2.0\",\"versionCode\":20,"
                + "\"size\":\"5 kB\",\"releaseDate\":\"2026-12-01\",\"description\":\"Faster downloads\","
                + "\"packageName\":\"com.acer.belnenex\",\"downloadUrl\":\"" + downloadUrl + "\"" + extra + "}", UpdateInfo.class);
    }

    /** Runs the main looper until {@code done}, while the download thread works, past the downloader's read timeout. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 130_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
