/*
 * Runs onPreExecute on the calling thread, then doInBackground on AsyncWorker's shared executor,
 * and posts either the result to onPostExecute or the exception to onBackgroundError through
 * AsyncWorker's handler.
 */
package com.lorrolin.barcafcnews247.async;

import java.util.concurrent.ExecutorService;

public abstract class AsyncTask<INPUT, PROGRESS, OUTPUT> {
    /**
     * Any exception thrown here is caught in execute and skips onPostExecute.
     */
    protected abstract OUTPUT doInBackground(INPUT input) throws Exception;
    protected abstract void onBackgroundError(Exception e);
    protected void onPostExecute(OUTPUT output) {}
    protected void onPreExecute() {}

    public AsyncTask<INPUT, PROGRESS, OUTPUT> execute() {
        // Passes null, so doInBackground must handle a null input.
        return execute(null);
    }

    public AsyncTask<INPUT, PROGRESS, OUTPUT> execute(INPUT input) {
        onPreExecute();
        ExecutorService executor = AsyncWorker.getInstance().getExecutorService();
        executor.execute(() -> {
            try {
                OUTPUT output = doInBackground(input);
                AsyncWorker.getInstance().getHandler().post(() -> onPostExecute(output));
            } catch (Exception e) {
                e.printStackTrace();
                AsyncWorker.getInstance().getHandler().post(() -> onBackgroundError(e));
            }
        });
        return this;
    }
}
