package oracle.ias.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The disk cache: one file an object in the diskPath directory, named after its region and
 * name and holding its serialized value. When the cache is distributed, writers take the
 * directory's FileLock.
 */
class DiskManager {

  private final File dir;
  private final long maxSize;
  private final FileLock lock;

  DiskManager(String path, long maxSize, boolean distribute, CacheCtx ctx) {
    this.dir = new File(path);
    this.maxSize = maxSize;
    dir.mkdirs();
    this.lock = new FileLock(path, !distribute, ctx);
  }

  private File file(String region, Object name) {
    return new File(dir, URLEncoder.encode(region + "/" + name, StandardCharsets.UTF_8));
  }

  synchronized void write(String region, Object name, Object value) throws CacheException {
    if (!lock.getLock(region, 0))
      throw new CacheException(CacheInternal.EXP_TIMEOUT + ": " + FileLock.LOCK_NAME);
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(region, name)))) {
      out.writeObject(value);
    }
    catch (IOException ex) {
      throw new CacheException(CacheInternal.EXP_EXCEPTIONIN + " DiskManager.write: " + ex, ex);
    }
    finally {
      lock.releaseLock();
    }
  }

  /**
   * The value on disk, or null when there is none
   */
  synchronized Object read(String region, Object name) throws Exception {
    File f = file(region, name);
    if (!f.isFile())
      return null;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
      return in.readObject();
    }
  }

  boolean contains(String region, Object name) {
    return file(region, name).isFile();
  }

  synchronized void delete(String region, Object name) {
    File f = file(region, name);
    if (f.isFile() && lock.getLock(region, 0)) {
      f.delete();
      lock.releaseLock();
    }
  }

  private File[] files() {
    File[] all = dir.listFiles(File::isFile);
    return all == null ? new File[0] : all;
  }

  private static long size(File[] files) {
    long size = 0;
    for (File f : files)
      size += f.length();
    return size;
  }

  /**
   * Whether the directory holds more than maxDiskSize bytes
   */
  boolean isFull() {
    return maxSize > 0 && size(files()) > maxSize;
  }

  /**
   * Deletes the least recently written files until the directory holds less than maxDiskSize
   */
  synchronized void free() {
    if (maxSize <= 0 || !lock.getLock("free", 0))
      return;
    File[] files = files();
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long size = size(files);
    for (int i = 0; i < files.length && size >= maxSize; i++) {
      size -= files[i].length();
      files[i].delete();
    }
    lock.releaseLock();
  }

  /**
   * Removes the directory's lock when its holder is not alive
   */
  void cleanLock() {
    lock.cleanLock(dir.getPath());
  }
}
