/*
 * Robolectric shadow for libcore.io.Linux whose stat and fstat read the host file's unix
 * attributes through NIO. open delegates to ShadowLinux and records the returned descriptor with
 * its path in a shared map, which fstat then looks up. fstat on a descriptor that did not come
 * from this open fails with EBADF, and a path the host cannot read fails with ENOENT.
 */
package asia.csnas.ringdownload

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Robolectric's Linux shadow answers fstat with an empty stat and stat with a fixed owner; this one
 * stats the host file an open descriptor or a path names, so owner, type, inode and times are real.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostStatLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        super.open(path, flags, mode).also { OPENED[it] = path }

    @Implementation
    override fun stat(path: String): StructStat = host(path)

    /**
     * Only descriptors recorded by open resolve to a path.
     */
    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat =
        host(OPENED[fd] ?: throw ErrnoException("fstat", OsConstants.EBADF))

    private fun host(path: String): StructStat {
        val a = try {
            // NOFOLLOW_LINKS makes a symbolic link report its own attributes, like lstat. Every
            // IOException becomes ENOENT whatever its cause.
            Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
        } catch (e: java.io.IOException) {
            throw ErrnoException("stat", OsConstants.ENOENT)
        }
        // Truncates to whole seconds, so 1999 ms gives 1.
        fun seconds(key: String) = (a[key] as FileTime).toMillis() / 1000
        // Block size and block count are fixed at 4096 and 0, not read from the host.
        return StructStat(
            (a["dev"] as Number).toLong(), (a["ino"] as Number).toLong(), a["mode"] as Int,
            (a["nlink"] as Number).toLong(), a["uid"] as Int, a["gid"] as Int, (a["rdev"] as Number).toLong(),
            (a["size"] as Number).toLong(), seconds("lastAccessTime"), seconds("lastModifiedTime"),
            seconds("ctime"), 4096, 0,
        )
    }

    companion object {
        /**
         * Keyed by identity, so fstat needs the exact descriptor instance open returned. It lives
         * in the companion, so it is shared by every shadow instance, and synchronized for opens
         * from several threads.
         */
        private val OPENED: MutableMap<FileDescriptor, String> = Collections.synchronizedMap(IdentityHashMap())
    }
}
