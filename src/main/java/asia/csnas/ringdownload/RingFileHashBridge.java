/*
 * Wraps the worker for the plugin. Each completion is sent through dispatch, and once close() has
 * run, any result other than "error" is replaced with "unavailable". If submission is refused, the
 * completion runs at once on the caller's thread with "unavailable".
 */
package asia.csnas.ringdownload;

import java.util.function.Consumer;

final class RingFileHashBridge {

  private final RingFileHashWorker worker;
  private final Consumer<Runnable> dispatch;
  /**
   * Volatile because completions read it on the dispatch thread after close() has set it on
   * another thread.
   */
  private volatile boolean closed;

  RingFileHashBridge(RingFileHashWorker.Source source, Consumer<Runnable> dispatch) {
    worker = new RingFileHashWorker(source);
    this.dispatch = dispatch;
  }

  void hash(String id, String path, Consumer<RingFileHashWorker.Result> completion) {
    if (closed
        || !worker.submit(
            id,
            path,
            value -> dispatch.accept(() -> completion.accept(closed && !"error".equals(value.code)
                ? RingFileHashWorker.Result.status("unavailable")
                : value)))) {
      completion.accept(RingFileHashWorker.Result.status("unavailable"));
    }
  }

  boolean cancel(String id) {
    return worker.cancel(id);
  }

  void close() {
    closed = true;
    worker.close();
  }

  int activeCount() {
    return worker.activeCount();
  }

  boolean terminated() {
    return worker.terminated();
  }
}
