package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A background task: doInBackground runs on a background thread, then onPostExecute on the main
 * thread with its result, unless the task was cancelled.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private Future<?> running;

    public abstract Result doInBackground(Params params);

    public void onPostExecute(Result result) {
    }

    public void execute(Params params) {
        running = executor.submit(() -> {
            Result result = doInBackground(params);
            mainHandler.post(() -> {
                if (!cancelled) {
                    onPostExecute(result);
                }
            });
        });
        executor.shutdown();
    }

    public void cancel() {
        cancelled = true;
        if (running != null) {
            running.cancel(true);
        }
    }
}
