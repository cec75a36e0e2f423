// Stand-in for xUtils' HttpUtils, written for this app: file downloads over HttpURLConnection on a shared background pool.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs downloads on one pool shared by every instance (3 at a time unless
 * {@link #configRequestThreadPoolSize(int)} says otherwise; the rest wait their turn). Callbacks
 * are delivered on the main looper.
 */
public class HttpUtils {

    private static final int DEFAULT_POOL_SIZE = 3;
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private static final long LOADING_INTERVAL_MS = 1000;

    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(DEFAULT_POOL_SIZE, DEFAULT_POOL_SIZE,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                private int count;

                @Override
                public synchronized Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "HttpUtils #" + (++count));
                    thread.setDaemon(true);
                    return thread;
                }
            });

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public HttpUtils() {
    }

    /** Downloads are never cached, so the expiry changes nothing. */
    public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
        return this;
    }

    /** How many requests of the whole process may run at once. */
    public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
        if (threadPoolSize > 0) {
            synchronized (EXECUTOR) {
                if (threadPoolSize > EXECUTOR.getMaximumPoolSize()) {
                    EXECUTOR.setMaximumPoolSize(threadPoolSize);
                    EXECUTOR.setCorePoolSize(threadPoolSize);
                } else {
                    EXECUTOR.setCorePoolSize(threadPoolSize);
                    EXECUTOR.setMaximumPoolSize(threadPoolSize);
                }
            }
        }
        return this;
    }

    /**
     * GETs {@code url} into the file {@code target}, creating its folders. With
     * {@code autoResume}, a target that already holds data is continued: the request asks for
     * "Range: bytes=&lt;length&gt;-" and the answer is appended when the server sends 206 (a
     * plain 200 rewrites the file; 416 fails with code 416 and leaves the file alone). The file
     * always keeps the name {@code target}, whatever {@code autoRename} says. A failed transfer
     * leaves no target file behind, so a file found after onFailure is a complete one.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
            RequestCallBack<File> callBack) {
        // autoRename is not passed on, whereas xUtils' download can rename the file after the name
        // in the response's Content-Disposition header.
        DownloadHandler handler = new DownloadHandler(url, new File(target), autoResume, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }

    private static final class DownloadHandler extends HttpHandler<File> implements Runnable {
        private final String url;
        private final File target;
        private final boolean autoResume;
        private final RequestCallBack<File> callBack;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Object lock = new Object();

        private boolean cancelled;
        private boolean finished;
        private HttpURLConnection connection;

        DownloadHandler(String url, File target, boolean autoResume, RequestCallBack<File> callBack) {
            this.url = url;
            this.target = target;
            this.autoResume = autoResume;
            this.callBack = callBack;
        }

        @Override
        public void cancel() {
            final HttpURLConnection open;
            synchronized (lock) {
                if (cancelled || finished) {
                    return;
                }
                cancelled = true;
                open = connection;
            }
            if (open != null) {
                // Closing the socket may block, so it is not done on the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        open.disconnect();
                    }
                }, "HttpUtils cancel").start();
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callBack.onCancelled();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onCancelled();
                    }
                });
            }
        }

        private boolean isCancelled() {
            synchronized (lock) {
                return cancelled;
            }
        }

        /** Runs {@code r} on the main looper unless the request is cancelled by then. */
        private void deliver(final Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        r.run();
                    }
                }
            });
        }

        private void deliverLoading(final long total, final long current) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    callBack.onLoading(total, current, false);
                }
            });
        }

        /** Marks the request finished, unless it was cancelled first; true when it was marked. */
        private boolean finish() {
            synchronized (lock) {
                if (cancelled) {
                    return false;
                }
                finished = true;
                connection = null;
                return true;
            }
        }

        private void fail(final HttpException error, final String msg, boolean keepFile) {
            if (!keepFile) {
                target.delete();
            }
            if (!finish()) {
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(error, msg);
                }
            });
        }

        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    callBack.onStart();
                }
            });
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection conn = null;
            try {
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                long existing = autoResume && target.isFile() ? target.length() : 0;
                if (!target.exists()) {
                    target.createNewFile();
                }

                conn = (HttpURLConnection) new URL(url).openConnection();
                synchronized (lock) {
                    if (cancelled) {
                        return;
                    }
                    connection = conn;
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setInstanceFollowRedirects(true);
                if (existing > 0) {
                    conn.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                int code = conn.getResponseCode();
                if (code == 416) {
                    fail(new HttpException(416, "maybe the file has downloaded completely"),
                            "maybe the file has downloaded completely", true);
                    return;
                }
                if (code < 200 || code >= 300) {
                    String message = conn.getResponseMessage();
                    fail(new HttpException(code, message), message, false);
                    return;
                }
                boolean append = code == 206 && existing > 0;
                if (!append) {
                    existing = 0;
                }
                long length = conn.getContentLengthLong();
                long total = length >= 0 ? existing + length : -1;

                in = conn.getInputStream();
                out = new FileOutputStream(target, append);
                long current = existing;
                if (total > 0) {
                    deliverLoading(total, current);
                }
                long lastReport = System.currentTimeMillis();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    long now = System.currentTimeMillis();
                    if (total > 0 && now - lastReport >= LOADING_INTERVAL_MS) {
                        lastReport = now;
                        deliverLoading(total, current);
                    }
                }
                out.close();
                out = null;
                if (isCancelled()) {
                    return;
                }
                if (total > 0 && current < total) {
                    throw new IOException("connection closed after " + current + " of " + total + " bytes");
                }
                deliverLoading(total > 0 ? total : Math.max(current, 1), current);
                if (finish()) {
                    final ResponseInfo<File> responseInfo = new ResponseInfo<File>(target);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(responseInfo);
                        }
                    });
                }
            } catch (IOException e) {
                closeQuietly(out);
                out = null;
                if (!isCancelled()) {
                    String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    fail(new HttpException(message, e), message, false);
                }
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private static void closeQuietly(java.io.Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // Nothing more to do with a stream being dropped.
                }
            }
        }
    }
}
