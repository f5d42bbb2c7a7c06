/*
 * Blocking HTTP client for the JSON API under origin + "/api". bytes performs the request, and the
 * other calls build on it: request parses JSON, get issues a GET, and image decodes a photo. The
 * origin and bearer token come from the fields unless the current thread carries a scope. work
 * sets that scope, capturing the values at submit time so a task keeps its submitter's values even
 * if the fields change later.
 */
package com.priletro.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeApi {
    volatile String origin;
    volatile String token = "";
    // Per-thread {origin, token} override used by tasks run through work.
    final ThreadLocal<String[]> scope = new ThreadLocal<>();
    /**
     * Backs work, so shutting down work also shuts down this pool.
     */
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    final ExecutorService work = new ScopedExecutor(this);

    public NativeApi(String origin) { this.origin = origin; }

    public static boolean validOrigin(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // Plain http is only accepted for local development hosts.
            boolean development = "10.0.2.2".equals(host) || "127.0.0.1".equals(host) || "localhost".equals(host);
            // Only a scheme, a host and an optional port may be present. An origin with a trailing
            // slash has path "/" and is rejected, as is any user info, query or fragment. A
            // malformed URI also yields false.
            return host != null && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null && (uri.getPath() == null || uri.getPath().isEmpty()) && ("https".equals(uri.getScheme()) || development && "http".equals(uri.getScheme()));
        } catch (Exception ignored) {
            return false;
        }
    }

    public String sessionToken() {
        String[] value = scope.get();
        return value == null ? token : value[1];
    }

    public interface UploadProgress { void update(int percent); }

    public byte[] bytes(String path, String method, JSONObject body) throws IOException { return bytes(path, method, body, null); }
    public byte[] bytes(String path, String method, JSONObject body, UploadProgress progress) throws IOException {
        String[] value = scope.get();
        String value_token = value == null ? token : value[1];
        // Origin and token come from the same scope entry, so a task never mixes values from two
        // sources.
        URL url = new URL((value == null ? origin : value[0]) + "/api" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            // Redirects are not followed, so a 3xx response becomes a Failure below.
            connection.setInstanceFollowRedirects(false);
            // An empty token sends no Authorization header.
            if (!value_token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + value_token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("skip_zrok_interstitial", "1");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] data = body.toString().getBytes("UTF-8");
                // The body is streamed in 16 KiB chunks, with progress reported after each one.
                // Example: a 40000-byte body reports 40, 81 and 100.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    for (int offset = 0; offset < data.length; offset += 16384) {
                        int next = Math.min(16384, data.length - offset);
                        output.write(data, offset, next);
                        if (progress != null) progress.update((int) (((long) offset + next) * 100L / data.length));
                    }
                }
            }
            int status = connection.getResponseCode();
            byte[] response;
            // Non-2xx responses read the error stream, which can be null; in that case the
            // response stays empty.
            try (InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // Aborts once more than 12 MiB (12582912 bytes) have been read.
                        if (output.size() > 12 * 1024 * 1024) throw new IOException("Response too large");
                    }
                }
                response = output.toByteArray();
            }
            if (status < 200 || status >= 300) {
                String message = "Request failed (" + status + ")";
                try {
                    // A string detail becomes the message, and an array detail gets a generic
                    // text. Any other body keeps the status-code message.
                    Object detail = new JSONObject(new String(response, "UTF-8")).opt("detail");
                    if (detail instanceof String) message = (String) detail;
                    else if (detail instanceof JSONArray) message = "Please check the form fields.";
                } catch (Exception ignored) {}
                throw new Failure(status, message);
            }
            return response;
        } finally {
            // Runs on every path, including when a Failure or another IOException is thrown.
            connection.disconnect();
        }
    }

    public Bitmap image(long photoId) throws IOException {
        byte[] value = bytes("/gallery/photo/" + photoId + "?width=640", "GET", null);
        // Returns null when the bytes do not decode to an image.
        return BitmapFactory.decodeByteArray(value, 0, value.length);
    }

    public static class Failure extends IOException {
        /**
         * HTTP status code of the non-2xx response.
         */
        final int status;
        public Failure(int status, String message) { super(message); this.status = status; }
    }

    public JSONObject request(String path, String method, JSONObject body) throws IOException, JSONException {
        byte[] data = bytes(path, method, body);
        // An empty body yields an empty object instead of a parse error.
        return data.length == 0 ? new JSONObject() : new JSONObject(new String(data, "UTF-8"));
    }

    public JSONObject get(String path) throws IOException, JSONException {
        return request(path, "GET", null);
    }

    /** Runs tasks on the pool with the submitting thread's origin and token. */
    private static class ScopedExecutor extends AbstractExecutorService {
        private final NativeApi owner;

        ScopedExecutor(NativeApi owner) {
            this.owner = owner;
        }

        @Override public void execute(Runnable command) {
            String[] value = owner.scope.get();
            // Cloned so the task keeps the values seen at submit time, even if the submitter's
            // array changes afterwards.
            String[] captured = value == null ? new String[] { owner.origin, owner.token } : value.clone();
            owner.pool.execute(() -> invokeScoped(captured, command));
        }

        private void invokeScoped(String[] scope, Runnable command) {
            owner.scope.set(scope);
            try {
                command.run();
            } finally {
                // Removing the scope stops a reused pool thread from carrying it into a later
                // task.
                owner.scope.remove();
            }
        }

        @Override public void shutdown() { owner.pool.shutdown(); }
        @Override public List<Runnable> shutdownNow() { return owner.pool.shutdownNow(); }
        @Override public boolean isShutdown() { return owner.pool.isShutdown(); }
        @Override public boolean isTerminated() { return owner.pool.isTerminated(); }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException { return owner.pool.awaitTermination(timeout, unit); }
    }

    // Static entry points that the helper classes (CallbackRunnable) call.
    static void invokeScoped(Object executor, String[] scope, Runnable command) { ((ScopedExecutor) executor).invokeScoped(scope, command); }
}
