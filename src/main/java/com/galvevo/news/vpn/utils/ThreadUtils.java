package com.galvevo.news.vpn.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on one shared background pool or posts it to the main thread.
 */
public class ThreadUtils {
    private static final ExecutorService IO_EXECUTOR = Executors.newCachedThreadPool();

    public static void postOnIOThread(Runnable runnable) {
        IO_EXECUTOR.execute(runnable);
    }

    /**
     * Always posts, even when called on the main thread, so the runnable runs after the caller.
     */
    public static void postOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
