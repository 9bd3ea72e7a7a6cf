package asia.csnas.ringdownload;

import java.io.File;
import java.io.IOException;

final class RingFileHashPathPolicy {

  private final String[] roots;

  RingFileHashPathPolicy(File[] privateRoots) throws IOException {
    roots = new String[privateRoots.length];
    for (int index = 0; index < roots.length; index++) {
      roots[index] = privateRoots[index].getCanonicalPath() + File.separator;
    }
  }

  File resolve(String path) throws IOException, RingFileHashWorker.Unavailable {
    File requested = new File(path);
    if (!requested.isAbsolute() || path.indexOf('\u0000') >= 0) {
      throw new RingFileHashWorker.Unavailable();
    }
    File canonical = requested.getCanonicalFile();
    for (String root : roots) {
      if (canonical.getPath().startsWith(root)) return canonical;
    }
    throw new RingFileHashWorker.Unavailable();
  }
}
