package oracle.ias.cache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cache service of this process: its configuration, contexts, regions, queues and the threads
 * that serve them. open starts it; bit 0 of flags tells it runs.
 */
class CacheInternal {

  static final String DEFAULT_CTX = "000DEFAULT_CONTEXT$$";

  static final String EXP_NA = "Cache service not available";
  static final String EXP_NOREGION = "Region not found";
  static final String EXP_NULLOBJNAM = "Object name is null";
  static final String EXP_OBJNFOUND = "Object not found: ";
  static final String EXP_OBJEXISTS = "Object exists: ";
  static final String EXP_INVALHDL = "Invalid handle";
  static final String EXP_EXCEPTIONIN = "Exception in";
  static final String EXP_NODISK = "No disk cache configured";
  static final String EXP_TIMEOUT = "Timed out";
  static final String EXP_NOTMEMBER = "Not a member of the cache cluster: ";
  static final String EXP_NOTAPOOL = "Not a pool: ";
  static final String EXP_INVALARG = "Invalid argument: ";

  static int flags = 0;
  static Logger logger = Logger.getLogger("oracle.ias.cache");
  static CacheCtx defaultCtx;
  static CacheAttributes attributes;
  static Net net;
  static DiskManager disk;
  static final ResponseQ respQ = new ResponseQ();
  static final TaskQ asyncTaskQ = TaskQ.getInstance();
  /** region name -> its Mdslot; also the lock on every Mdslot */
  static final Hashtable regions = new Hashtable();
  /** id -> Mdslot of the objects, groups and numbered regions */
  static final Hashtable ids = new Hashtable();
  private static long seqId = 0;

  static {
    // the [Acc] trace of every call is written only where the logging configuration asks for it
    if (logger.getLevel() == null)
      logger.setLevel(Level.WARNING);
  }

  static boolean isReady() {
    return (flags & 1) != 0;
  }

  /**
   * The service opens itself at the first access.
   */
  static boolean autoInit() {
    return true;
  }

  /**
   * Starts the service of this process from a properties file, or from defaults when there is
   * none. Calls after the first do nothing.
   */
  static synchronized void open(String file) throws Exception {
    if (isReady())
      return;
    attributes = new CacheAttributes(file);
    defaultCtx = new CacheCtx();
    net = new Net(attributes, defaultCtx);
    if (attributes.diskPath != null)
      disk = new DiskManager(attributes.diskPath, attributes.maxDiskSize, attributes.distribute,
                             defaultCtx);
    defaultCtx.getHandle().createRegion(CacheAccess.DEF_QUAL_, null, null, defaultCtx);
    ThreadPool.start();
    Thread cleaner = new Thread(CacheInternal::clean, "cache cleaner");
    cleaner.setDaemon(true);
    cleaner.start();
    flags |= 1;
    asyncTaskQ.putTask(new Task(Task.CLEANLOCK, null, defaultCtx));
  }

  /**
   * Each cleanInterval: queues INVALIDATE for every expired object, DEATHDETECTION when
   * distributed, CLEANDISK when the disk cache is over its size.
   */
  private static void clean() {
    while (true) {
      try {
        Thread.sleep(attributes.cleanInterval * 1000L);
      }
      catch (InterruptedException ex) {
        return;
      }
      long now = System.currentTimeMillis();
      synchronized (regions) {
        for (Enumeration e = ids.elements(); e.hasMoreElements(); ) {
          Mdslot s = (Mdslot)e.nextElement();
          if (s.expireAt != 0 && s.expireAt <= now) {
            s.expireAt = 0;
            Task t = new Task(Task.INVALIDATE, null, s.id, CacheEvent.OBJECT_EXPIRED);
            t.setCacheCtx(defaultCtx);
            asyncTaskQ.putTask(t);
          }
        }
      }
      if (attributes.distribute)
        asyncTaskQ.putTask(new Task(Task.DEATHDETECTION, null, defaultCtx));
      if (disk != null && disk.isFull())
        asyncTaskQ.putTask(new Task(Task.CLEANDISK, null, defaultCtx));
    }
  }

  /**
   * The context of a region, or of the default context's key; null for an unknown region
   */
  static CacheCtx getCacheCtx(String region) {
    if (DEFAULT_CTX.equals(region))
      return defaultCtx;
    Mdslot r = region == null ? null : (Mdslot)regions.get(region);
    return r == null ? null : r.ctx;
  }

  static synchronized long getSeqId() {
    return ++seqId;
  }

  /**
   * A CacheException as it is; anything else wrapped in one
   */
  static CacheException exceptionHandler(String msg, Exception ex) {
    if (ex instanceof CacheException)
      return (CacheException)ex;
    return new CacheException(msg + ": " + ex, ex);
  }

  static void exceptionLog(String msg, Exception ex) {
    logger.log(Level.SEVERE, msg, ex);
  }

  /**
   * Sends a heartbeat to the cluster and drops members silent for three rounds
   */
  static void deathDetect() throws Exception {
    net.deathDetect();
  }

  /**
   * Deletes the least recently written disk files until the disk cache is under its size
   */
  static void freeDisk() {
    disk.free();
  }
}
