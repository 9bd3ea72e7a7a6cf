/*
 * Opens a file to be hashed and checks it. The path must resolve inside the app's files, cache or
 * no-backup directory; the file is opened read-only without following a final symlink, and must be
 * a regular file owned by this app's uid. The returned handle keeps the first fstat result.
 * verifyUnchanged compares that result with a new fstat of the descriptor and a new stat of the
 * path, so both edits to the file and replacement of the path are detected.
 */
package asia.csnas.ringdownload;

import android.content.Context;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class RingFileHashAndroid implements RingFileHashWorker.Source {
  private final Context context;
  private RingFileHashPathPolicy policy;

  RingFileHashAndroid(Context context) {
    this.context = context;
  }

  @Override
  public RingFileHashWorker.Opened open(String path) throws Exception {
    // The policy is built lazily on the first open, which runs on the worker's single thread. If
    // canonicalizing a root fails there, that job reports "error".
    if (policy == null) {
      policy =
          new RingFileHashPathPolicy(
              new File[] {
                context.getFilesDir(), context.getCacheDir(), context.getNoBackupFilesDir()
              });
    }
    File requested = policy.resolve(path);
    // Resolution has already followed symlinks, so O_NOFOLLOW refuses a symlink put in place after
    // that. O_NONBLOCK keeps the open from blocking on a FIFO, which the regular-file check then
    // rejects.
    FileDescriptor descriptor =
        Os.open(
            requested.getPath(),
            OsConstants.O_RDONLY
                | OsConstants.O_CLOEXEC
                | OsConstants.O_NOFOLLOW
                | OsConstants.O_NONBLOCK,
            0);
    try {
      StructStat observed = Os.fstat(descriptor);
      // Directories, devices, pipes and files owned by another uid raise IOException, which the
      // worker reports as "error".
      if (!OsConstants.S_ISREG(observed.st_mode)
          || observed.st_uid != android.os.Process.myUid()) {
        throw new IOException("invalid_file");
      }
      FileInputStream input = new FileInputStream(descriptor);
      StructStat initial = observed;
      return new RingFileHashWorker.Opened() {
        @Override
        public InputStream input() {
          return input;
        }

        @Override
        public long size() {
          return initial.st_size;
        }

        @Override
        public void verifyUnchanged() throws Exception {
          // Checking the descriptor catches changes to the open file; checking the path catches
          // that name now pointing at a different file.
          if (!same(initial, Os.fstat(descriptor))
              || !same(initial, Os.stat(requested.getPath()))) {
            throw new IOException("file_changed");
          }
        }

        @Override
        public void close() throws IOException {
          // Os.close runs in the body first, and then try-with-resources closes the stream. A
          // close failure surfaces as IOException "file_close_failed".
          try (FileInputStream ignored = input) {
            closeDescriptor(descriptor);
          }
        }
      };
    } catch (Exception failure) {
      // Any failure after a successful open releases the descriptor; a close failure is attached
      // to the original exception as suppressed.
      try {
        closeDescriptor(descriptor);
      } catch (IOException close) {
        failure.addSuppressed(close);
      }
      throw failure;
    }
  }

  private static void closeDescriptor(FileDescriptor descriptor) throws IOException {
    try {
      Os.close(descriptor);
    } catch (ErrnoException failure) {
      throw new IOException("file_close_failed", failure);
    }
  }

  private static boolean same(StructStat left, StructStat right) {
    if (left.st_dev != right.st_dev
        || left.st_ino != right.st_ino
        || left.st_size != right.st_size
        || left.st_mtime != right.st_mtime
        || left.st_ctime != right.st_ctime) {
      return false;
    }
    // Below O_MR1 only whole-second times are compared; newer releases also require the nanosecond
    // parts to match.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || sameSubsecond(left, right);
  }

  private static boolean sameSubsecond(StructStat left, StructStat right) {
    return left.st_mtim.tv_nsec == right.st_mtim.tv_nsec
        && left.st_ctim.tv_nsec == right.st_ctim.tv_nsec;
  }
}
