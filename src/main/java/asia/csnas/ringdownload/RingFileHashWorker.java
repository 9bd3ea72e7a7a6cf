/*
 * Hashes files with SHA-256 on one daemon thread and allows at most two pending jobs, one running
 * and one waiting in a one-slot queue, each keyed by a 32-character lowercase hex id. A job opens
 * the file through Source and reads it in 64 KiB chunks, checking between reads for cancellation
 * and for a 30-second budget counted from the start of the run. It requires the bytes read to
 * equal the reported size and checks that the file is unchanged before reporting. finish removes
 * the job from the map and delivers a single Result for it; cancel finishes a queued job at once,
 * while a running job stops at its next check.
 */
package asia.csnas.ringdownload;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Runs a bounded number of file hash jobs off the Flutter callback thread. */
final class RingFileHashWorker {
  /**
   * The limit is 1 GiB; a larger reported size is rejected with an IOException and reported as
   * "error".
   */
  static final long MAX_BYTES = 1024L * 1024L * 1024L;

  interface Source {
    Opened open(String path) throws Exception;
  }

  interface Opened extends AutoCloseable {
    long size();

    InputStream input();

    void verifyUnchanged() throws Exception;

    @Override
    void close() throws IOException;
  }

  /**
   * This is thrown for paths outside the allowed roots and when the time budget runs out; both map
   * to "unavailable".
   */
  static final class Unavailable extends Exception {}

  static final class Result {
    final String code;
    final String sha256;
    final long bytes;

    Result(String code, String sha256, long bytes) {
      this.code = code;
      this.sha256 = sha256;
      this.bytes = bytes;
    }

    static Result status(String code) {
      return new Result(code, null, 0);
    }
  }

  private final Source source;
  private final LongSupplier clock;
  private final long budget;
  private final ThreadPoolExecutor executor;
  private final Map<String, Job> jobs = new HashMap<>();
  private boolean closed;

  RingFileHashWorker(Source source) {
    this(source, System::nanoTime, TimeUnit.SECONDS.toNanos(30));
  }

  RingFileHashWorker(Source source, LongSupplier clock, long budget) {
    this.source = source;
    this.clock = clock;
    this.budget = budget;
    // One thread and a one-slot queue, together with the limit of two jobs in submit, allow one
    // running job and one waiting job. The thread is a daemon, so it does not keep the process
    // alive.
    executor =
        new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
              Thread thread = new Thread(runnable, "ring-file-sha256");
              thread.setDaemon(true);
              return thread;
            });
  }

  boolean submit(String id, String path, Consumer<Result> completion) {
    synchronized (this) {
      // A submission is refused after close, for a malformed id (for example, uppercase hex or 31
      // characters), for a path longer than 4096 characters, for an id that is still pending, or
      // when two jobs are already pending.
      if (closed || id == null || !id.matches("[a-f0-9]{32}") || path == null
          || path.length() > 4096 || jobs.containsKey(id) || jobs.size() >= 2) {
        return false;
      }
      Job job = new Job(id, path, completion);
      jobs.put(id, job);
      try {
        executor.execute(job);
        return true;
      } catch (RejectedExecutionException ignored) {
        jobs.remove(id);
        return false;
      }
    }
  }

  boolean cancel(String id) {
    Job queued;
    synchronized (this) {
      Job job = jobs.get(id);
      if (job == null) return false;
      job.cancelled = true;
      // remove succeeds only while the job is still waiting in the queue. That job will never run,
      // so it is finished here with "cancelled". A running job sees the flag at its next check.
      queued = executor.remove(job) ? job : null;
    }
    // The completion is called outside the lock so that callback code never runs while holding
    // this monitor.
    if (queued != null) finish(queued, Result.status("cancelled"));
    return true;
  }

  void close() {
    ArrayList<String> active;
    synchronized (this) {
      closed = true;
      active = new ArrayList<>(jobs.keySet());
    }
    // Queued jobs finish immediately as "cancelled". A running job ends at its next check, and
    // shutdown lets that last run finish.
    for (String id : active) cancel(id);
    executor.shutdown();
  }

  synchronized int activeCount() {
    return jobs.size();
  }

  boolean terminated() {
    return executor.isTerminated();
  }

  private void finish(Job job, Result result) {
    synchronized (this) {
      // The identity check means a result is delivered only for the job currently registered under
      // that id, and only once.
      if (jobs.get(job.id) != job) return;
      jobs.remove(job.id);
      // A job cancelled after it had already produced "ok" or "unavailable" still reports
      // "cancelled"; "error" is kept.
      if (job.cancelled && !"error".equals(result.code)) {
        result = Result.status("cancelled");
      }
    }
    job.completion.accept(result);
  }

  private final class Job implements Runnable {
    final String id;
    final String path;
    final Consumer<Result> completion;
    volatile boolean cancelled;

    Job(String id, String path, Consumer<Result> completion) {
      this.id = id;
      this.path = path;
      this.completion = completion;
    }

    private void check(long runStarted) throws Exception {
      if (cancelled) throw new InterruptedException();
      // The budget starts when the run begins, so time spent waiting in the queue does not count.
      if (clock.getAsLong() - runStarted >= budget) throw new Unavailable();
    }

    @Override
    public void run() {
      long runStarted = clock.getAsLong();
      Result result;
      try {
        // This first check catches a cancellation that arrived after the job was taken off the
        // queue but before it opened the file.
        check(runStarted);
        try (Opened opened = source.open(path)) {
          long size = opened.size();
          if (size < 0 || size > MAX_BYTES) throw new IOException();
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          byte[] buffer = new byte[64 * 1024];
          long total = 0;
          InputStream input = opened.input();
          int count;
          while (true) {
            check(runStarted);
            count = input.read(buffer);
            if (count == -1) break;
            total += count;
            // A file that grows beyond its fstat size fails here during reading; a file that
            // shrinks fails the total != size check after end of file.
            if (total > size) throw new IOException();
            digest.update(buffer, 0, count);
          }
          check(runStarted);
          if (total != size) throw new IOException();
          opened.verifyUnchanged();
          byte[] bytes = digest.digest();
          StringBuilder hex = new StringBuilder(bytes.length * 2);
          for (byte value : bytes) {
            // Masking turns a negative byte into 0 to 255, and forDigit writes lowercase digits;
            // for example, -1 becomes 255, which is written "ff", and 10 is written "0a".
            int item = value & 0xff;
            hex.append(Character.forDigit(item >>> 4, 16));
            hex.append(Character.forDigit(item & 0x0f, 16));
          }
          result = new Result("ok", hex.toString(), total);
        }
      } catch (Unavailable unavailable) {
        // A failure while closing the file turns the status into an error.
        result = Result.status(unavailable.getSuppressed().length == 0 ? "unavailable" : "error");
      } catch (InterruptedException interrupted) {
        // As with Unavailable, a close failure attached as suppressed turns the cancellation into
        // "error".
        result = Result.status(interrupted.getSuppressed().length == 0 ? "cancelled" : "error");
      } catch (Exception ignored) {
        // Open failures, size mismatches, a failed verifyUnchanged, and close failures after an
        // otherwise successful read all end up here as "error".
        result = Result.status("error");
      }
      finish(this, result);
    }
  }
}
