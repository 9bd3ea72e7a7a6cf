// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import androidx.work.ListenableWorker.Result;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps unique work by name, in memory only (nothing outlives the process), and runs each request
 * when it is due.
 *
 * <p>Timing uses a Handler on the main looper, so every delay (retry backoff, period, waiting for
 * a network) is measured on the main looper's clock. When a request is due, its worker class is
 * constructed reflectively with (Context, WorkerParameters) and run on a background thread. One
 * name holds either a chain of one-time requests, run one after another, or one periodic request.
 */
public final class WorkManager {

    private static final String TAG = "WorkManager";
    /** Work that needs a network and finds none when due looks again after this long. */
    private static final long CONSTRAINT_RECHECK_MILLIS = 60_000L;
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    private static WorkManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager-worker-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /** Guarded by this. */
    private final Map<String, Chain> chains = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    /** The WorkManager of the application {@code context} belongs to; there is one per Application. */
    public static WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WorkManager previous = null;
        WorkManager current;
        synchronized (WorkManager.class) {
            if (instance == null || instance.context != appContext) {
                previous = instance;
                instance = new WorkManager(appContext);
            }
            current = instance;
        }
        if (previous != null) {
            previous.shutDown();
        }
        return current;
    }

    /**
     * Enqueues {@code request} under {@code uniqueWorkName}; {@code policy} says what happens when
     * work of that name is pending or running.
     */
    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        List<ListenableWorker> stopping = new ArrayList<>();
        synchronized (this) {
            Chain chain = chains.get(uniqueWorkName);
            boolean pending = chain != null && !chain.entries.isEmpty();
            switch (policy) {
                case KEEP:
                    if (pending) {
                        return;
                    }
                    break;
                case REPLACE:
                    if (pending) {
                        cancel(chain, stopping);
                        pending = false;
                    }
                    break;
                case APPEND:
                    // Work appended to a failed or cancelled chain fails with it, so it never runs.
                    if (!pending && chain != null && chain.broken) {
                        return;
                    }
                    break;
                case APPEND_OR_REPLACE:
                    break;
            }
            if (!pending) {
                chain = new Chain();
                chains.put(uniqueWorkName, chain);
            }
            Entry entry = new Entry(uniqueWorkName, request);
            chain.entries.addLast(entry);
            if (chain.entries.size() == 1) {
                schedule(entry, 0);
            }
        }
        stopAll(stopping);
    }

    /**
     * Enqueues periodic {@code request} under {@code uniqueWorkName}: it runs when due, then again
     * each interval after a run ends. {@code policy} says what happens when work of that name exists.
     */
    public void enqueueUniquePeriodicWork(
            String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        List<ListenableWorker> stopping = new ArrayList<>();
        synchronized (this) {
            Chain chain = chains.get(uniqueWorkName);
            Entry existing = chain == null ? null : chain.entries.peekFirst();
            if (existing != null) {
                if (policy == ExistingPeriodicWorkPolicy.KEEP) {
                    return;
                }
                if (policy == ExistingPeriodicWorkPolicy.UPDATE
                        && existing.request instanceof PeriodicWorkRequest) {
                    update(existing, request);
                    return;
                }
                cancel(chain, stopping);
            }
            chain = new Chain();
            chains.put(uniqueWorkName, chain);
            Entry entry = new Entry(uniqueWorkName, request);
            chain.entries.addLast(entry);
            schedule(entry, 0);
        }
        stopAll(stopping);
    }

    /** Cancels the pending and running work of that name; a running worker is stopped. */
    public void cancelUniqueWork(String uniqueWorkName) {
        List<ListenableWorker> stopping = new ArrayList<>();
        synchronized (this) {
            Chain chain = chains.get(uniqueWorkName);
            if (chain != null) {
                cancel(chain, stopping);
            }
        }
        stopAll(stopping);
    }

    /** UPDATE: the existing work takes the new spec and keeps its id and its place in time. */
    private void update(Entry existing, PeriodicWorkRequest request) {
        existing.request = request;
        // Waiting for its next period (not for a first run or a retry): time it with the new interval.
        if (existing.trigger != null && existing.retries == 0 && existing.lastPeriodEnd >= 0) {
            long due = existing.lastPeriodEnd + request.intervalMillis;
            schedule(existing, due - SystemClock.uptimeMillis());
        }
    }

    /** Marks every entry of {@code chain} cancelled and collects the running workers to stop. */
    private void cancel(Chain chain, List<ListenableWorker> stopping) {
        if (chain.entries.isEmpty()) {
            return;
        }
        for (Entry entry : chain.entries) {
            entry.cancelled = true;
            if (entry.trigger != null) {
                mainHandler.removeCallbacks(entry.trigger);
                entry.trigger = null;
            }
            if (entry.worker != null) {
                stopping.add(entry.worker);
            }
        }
        chain.entries.clear();
        chain.broken = true;
    }

    /** Stops workers outside the lock, since onStopped runs the worker's own code. */
    private static void stopAll(List<ListenableWorker> workers) {
        for (ListenableWorker worker : workers) {
            worker.stop();
        }
    }

    private void shutDown() {
        List<ListenableWorker> stopping = new ArrayList<>();
        synchronized (this) {
            for (Chain chain : chains.values()) {
                cancel(chain, stopping);
            }
            chains.clear();
        }
        stopAll(stopping);
        executor.shutdown();
    }

    /** Guarded by this. Replaces any earlier trigger of {@code entry}. */
    private void schedule(Entry entry, long delayMillis) {
        if (entry.trigger != null) {
            mainHandler.removeCallbacks(entry.trigger);
        }
        Runnable trigger = new Runnable() {
            @Override
            public void run() {
                start(entry, this);
            }
        };
        entry.trigger = trigger;
        mainHandler.postDelayed(trigger, Math.max(0L, delayMillis));
    }

    /** On the main thread, when {@code entry} is due. */
    private void start(Entry entry, Runnable trigger) {
        WorkRequest request;
        synchronized (this) {
            if (entry.cancelled || entry.trigger != trigger) {
                return;
            }
            entry.trigger = null;
            if (!constraintsMet(entry.request.constraints)) {
                schedule(entry, CONSTRAINT_RECHECK_MILLIS);
                return;
            }
            request = entry.request;
        }
        executor.execute(() -> run(entry, request));
    }

    /** On a background thread: constructs the worker, runs it and hands on its result. */
    private void run(Entry entry, WorkRequest request) {
        ListenableWorker worker;
        try {
            worker = request.workerClass
                    .getDeclaredConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(entry.id, request.inputData));
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Could not create " + request.workerClass.getName(), e.getCause());
            finish(entry, Result.failure());
            return;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "Could not create " + request.workerClass.getName(), e);
            finish(entry, Result.failure());
            return;
        }
        synchronized (this) {
            if (entry.cancelled) {
                return;
            }
            entry.worker = worker;
        }
        Result result;
        try {
            result = worker.runWork();
        } catch (Throwable t) {
            if (!worker.stopped) {
                Log.e(TAG, "Work " + entry.name + " (" + request.workerClass.getName() + ") failed", t);
            }
            result = Result.failure();
        }
        finish(entry, result == null ? Result.failure() : result);
    }

    /** After a run of {@code entry}: retries, re-arms periodic work or moves the chain on. */
    private synchronized void finish(Entry entry, Result result) {
        entry.worker = null;
        Chain chain = chains.get(entry.name);
        if (entry.cancelled || chain == null || chain.entries.peekFirst() != entry) {
            return;
        }
        if (result instanceof Result.Retry) {
            entry.retries++;
            schedule(entry, entry.request.backoffMillis(entry.retries));
            return;
        }
        entry.retries = 0;
        if (entry.request instanceof PeriodicWorkRequest) {
            // Periodic work never ends on its own, whether the period succeeded or failed.
            entry.lastPeriodEnd = SystemClock.uptimeMillis();
            schedule(entry, ((PeriodicWorkRequest) entry.request).intervalMillis);
            return;
        }
        chain.entries.removeFirst();
        if (result instanceof Result.Success) {
            Entry next = chain.entries.peekFirst();
            if (next != null) {
                schedule(next, 0);
            } else {
                chains.remove(entry.name);
            }
        } else {
            // A failure fails the work appended after it as well.
            for (Entry dropped : chain.entries) {
                dropped.cancelled = true;
            }
            chain.entries.clear();
            chain.broken = true;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean constraintsMet(Constraints constraints) {
        if (constraints.requiredNetworkType == NetworkType.NOT_REQUIRED) {
            return true;
        }
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) {
            return true;
        }
        try {
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the network cannot be checked, so it is not waited for.
            return true;
        }
    }

    /** The work under one unique name. */
    private static final class Chain {
        /** Pending and running work, in run order; only the first one is scheduled or running. */
        final ArrayDeque<Entry> entries = new ArrayDeque<>();
        /** The last work of this name failed or was cancelled. */
        boolean broken;
    }

    /** One enqueued request and its state. Fields are guarded by the WorkManager. */
    private static final class Entry {
        final String name;
        final UUID id;
        WorkRequest request;
        int retries;
        /** Uptime when the last period of periodic work ended; -1 before the first. */
        long lastPeriodEnd = -1;
        /** The posted callback that starts this work when it is due; null when not waiting. */
        Runnable trigger;
        /** The worker while it runs. */
        ListenableWorker worker;
        boolean cancelled;

        Entry(String name, WorkRequest request) {
            this.name = name;
            this.id = request.id;
            this.request = request;
        }
    }
}
