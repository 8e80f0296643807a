/*
 * Provides a lock shared between processes, built on creating directories: a directory named
 * LOCK_NAME inside binDir, holding one subdirectory named by this member's global uid. getLock
 * keeps trying to create both directories, and releaseLock removes them, child first. cleanLock
 * lets another member remove a lock whose owner is no longer alive or whose owner entry never
 * appeared. When the lock is local, getLock and releaseLock do nothing with the file system.
 */
package oracle.ias.cache;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A FileLock class to acquire a file based lock
 *
 */
class FileLock {

  static final String LOCK_NAME = "_lock_";

  private static final int WAIT_TIME = 50;
  private static final int DEFAULT_RETRY = 1000;
  private static final int READ_RETRY = 100;
  private static final char SEPARATOR = '_';
  private static final String LOGGER_NAME = "oracle.ias.cache.FileLock";

  /**
   * Set once createLockFile succeeds and cleared by releaseLock; while it is true, getLock returns
   * at once without touching the disk.
   */
  private boolean locked = false;
  private File lock;
  /**
   * The owner subdirectory made for the current holder; releaseLock passes it to deleteLock so the
   * child is removed before its parent.
   */
  private File owner;
  private boolean local;
  private Net net;
  private CacheCtx cacheCtx;
  private Logger logger;

  /**
   * Create a file lock
   */
  FileLock(String binDir, boolean local, CacheCtx cacheCtx) {
    this.local = local;
    this.cacheCtx = cacheCtx;
    this.net = cacheCtx.getNet();
    this.lock = new File(binDir, FileLock.LOCK_NAME);
    this.logger = this.cacheCtx.getLogger(LOGGER_NAME);
  }


  /**
   * Check lock file and clean lock if no one holds the lock
   */
  void cleanLock(String binDir) {
    long pid = -1;
    int tryCount = 0;
    String[] keys = null;
    File lockFile = new File(binDir, FileLock.LOCK_NAME);

    if ( logger.isLoggable(Level.FINEST) )
      logger.log(Level.FINEST, "[Dsk] FileLock cleaning " + lockFile);

    boolean stillFound = false;

    // Polls the listing up to READ_RETRY (100) times. It sleeps 10 ms only when listing throws, so
    // an empty listing is read again at once. The loop ends early when the lock vanishes or shows
    // at least one owner entry.
    while ( (stillFound = lockFile.exists()) &&  tryCount < READ_RETRY ) {
      try {
        keys = lockFile.list();
        if ( keys != null && keys.length != 0 )
          break;
      }
      catch ( Exception ex ) {
        try {
          Thread.sleep(10);
        }
        catch (Exception ex2) {}
      }
      tryCount++;
    }
    if ( !stillFound ) { // the file is gone
      return;
    }

    // All 100 reads found no owner entry, so the lock directory exists without the subdirectory
    // that createLockFile adds right after it; that half-made lock is removed outright.
    if ( tryCount == READ_RETRY ) {
      if (logger.isLoggable(Level.INFO))
        logger.log(Level.INFO, "[Dsk] FileLock found an uncompleted dead "
            + lockFile);
      deleteLock(lockFile, null);
    }
    else {
      // Reaching here means the loop broke on a non-empty listing, so keys[0] exists; that entry
      // is the holder's uid, which net.isAlive checks.
      String key = keys[0];
      if ( net.isAlive(key)) {
        if ( logger.isLoggable(Level.FINEST))
          logger.log(Level.FINEST, "[Dsk] FileLock found live process " + pid
              + " holds " + lockFile);
      }
      else {
        if ( logger.isLoggable(Level.INFO))
          logger.log(Level.INFO, "[Dsk] FileLock found dead " + lockFile
              + " uid=" + pid);
        deleteLock(lockFile, new File(lockFile, key));
      }
    }
  }

  // try to create the lock directory together with its owner entry
  private boolean createLockFile(String id) {
    boolean created = false;
    try {
      owner = new File(lock, net.getGlobalUid());
      // mkdir fails when the directory already exists, so only one creator wins; a loser returns
      // false and leaves the existing owner entry alone.
      if ( !(created = lock.mkdir()))
        return created;
      try {
        if ( !(created = owner.mkdir()) && logger.isLoggable(Level.INFO))
          logger.log(Level.INFO, "[Dsk] FileLock fail to create " + owner);
      }
      catch (Exception ex) {
        created = false;
        if ( logger.isLoggable(Level.INFO))
          logger.log(Level.INFO, "[Dsk] FileLock creating " + owner, ex);
      }
      // Removes the half-made lock directory so other callers are not blocked by a lock with no
      // owner.
      if ( !created) {
        if (!lock.delete() && logger.isLoggable(Level.INFO))
          logger.log(Level.INFO, "[Dsk] FileLock fail to delete failed " + lock);
      }
    }
    catch (Exception ex) {
      if ( logger.isLoggable(Level.INFO))
        logger.log(Level.INFO, "[Dsk] FileLock creating " + lock, ex);
      return false;
    }
    return created;
  }

  /**
   * Attempt to get a file lock
   */
  boolean getLock(String id, int maxRetry) {
    int tryCount = 0;
    if ( local ) {
      return true;
    }
    // Zero or a negative count means DEFAULT_RETRY: up to 1000 attempts with 999 pauses of
    // WAIT_TIME (50 ms), about 50 seconds in all.
    if ( maxRetry <= 0 )
      maxRetry = DEFAULT_RETRY;
    while ( !locked ) {
      if ( logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "[Dsk] FileLock getting " + id + " " + lock
            + " retry=" + tryCount);
      locked = createLockFile(id);
      if ( locked )
        break;
      else { // retry
        tryCount++;
        // tryCount grows after each failure, so maxRetry 3 gives three attempts and two sleeps
        // before returning false.
        if ( tryCount == maxRetry )
          return false;
        try {
          Thread.sleep(WAIT_TIME);
        }
        catch (Exception ex) {}
      }
    }
    if ( logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "[Dsk] FileLock got lock " + lock);
    return true;
  }

  /**
   * Release a file lock
   */
  void releaseLock() {
    if ( local )
      return;
    deleteLock(lock, owner);
    locked = false;
    if ( logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "[Dsk] FileLock released " + lock);
  }

  /**
   * The child entry is deleted first because File.delete fails on a directory that still has
   * entries.
   */
  private void deleteLock(File parent, File f) {
    if ( f != null && f.exists()) {
      if (!f.delete() && logger.isLoggable(Level.INFO))
        logger.log(Level.INFO, "[Dsk] FileLock can not delete owner " + f);
    }
    if (!parent.delete() && logger.isLoggable(Level.INFO))
      logger.log(Level.INFO, "[Dsk] FileLock can not delete lock " + parent);
  }

  /**
   * Return true if a FileLock exists; false otherwise
   */
  boolean exists() {
    return lock.exists();
  }
}
