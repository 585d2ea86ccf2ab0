package com.lorrolin.barcafcnews247.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared background executor for AsyncTask, and a Handler on the main looper through which
 * results come back to the UI thread.
 */
public final class AsyncWorker {
    private static AsyncWorker instance;

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AsyncWorker() {}

    public static synchronized AsyncWorker getInstance() {
        if (instance == null) instance = new AsyncWorker();
        return instance;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Handler getHandler() {
        return handler;
    }
}
