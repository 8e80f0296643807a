package oracle.ias.cache;

import java.util.logging.Logger;

/**
 * The context a region works in: its network member, disk cache, loggers and handles. A region
 * defined without a context gets a new one; sub-regions share their parent's.
 */
class CacheCtx {

  Net getNet() {
    return CacheInternal.net;
  }

  /**
   * null when no diskPath is configured
   */
  DiskManager getDiskManager() {
    return CacheInternal.disk;
  }

  Logger getLogger(String name) {
    return Logger.getLogger(name);
  }

  CacheHandle getHandle() {
    return new CacheHandle(this);
  }

  /**
   * Forgets the handle's pending responses and gives back what it owns.
   */
  void releaseHandle(CacheHandle handle) {
    handle.release();
  }
}
