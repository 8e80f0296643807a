package oracle.ias.cache;

import java.util.Vector;

/**
 * Access to a pool of instances kept in the cache under the pool's name. get hands out free
 * instances; close gives back those this access took.
 */
public class PoolAccess {

  /**
   * The state of one pool, held as the value of its object
   */
  static class Pool {
    final PoolInstanceFactory factory;
    final Attributes attrs;
    final int allocAmount;
    final Vector free = new Vector();

    Pool(PoolInstanceFactory factory, Attributes attrs, int allocAmount) {
      this.factory = factory;
      this.attrs = attrs;
      this.allocAmount = allocAmount;
    }

    synchronized void grow(int count) {
      for (int i = 0; i < count; i++)
        free.addElement(factory.createInstance());
    }

    /**
     * Destroys the free instances
     */
    synchronized void destroy() {
      for (int i = 0; i < free.size(); i++)
        factory.destroyInstance(free.elementAt(i));
      free.removeAllElements();
    }
  }

  private final Pool pool;
  private final Vector taken = new Vector();

  private PoolAccess(Pool pool) {
    this.pool = pool;
  }

  /**
   * Makes initSize instances and stores the pool in the group
   */
  static void createPool(String region, String group, String name, PoolInstanceFactory factory,
                         Attributes attrs, int initSize, int allocAmount, CacheCtx ctx)
    throws CacheException {
    if (factory == null || initSize < 0 || allocAmount < 1)
      throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + "factory=" + factory
                                         + ", initSize=" + initSize + ", allocAmount=" + allocAmount);
    Pool p = new Pool(factory, attrs, allocAmount);
    p.grow(initSize);
    CacheHandle handle = ctx.getHandle();
    try {
      handle.putObject(name, region, group, p, attrs);
    }
    finally {
      ctx.releaseHandle(handle);
    }
  }

  static PoolAccess getPool(String region, String name, CacheCtx ctx) throws CacheException {
    Mdslot s = CacheHandle.find(name, region);
    if (s == null)
      throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "\"" + name + "\"");
    if (!(s.value instanceof Pool))
      throw new NotAPoolException(CacheInternal.EXP_NOTAPOOL + "\"" + name + "\"");
    return new PoolAccess((Pool)s.value);
  }

  /**
   * A free instance. When none is free, a pool in FAULT_ON_DEMAND mode makes allocAmount more
   * first; another gives null.
   */
  public Object get() {
    synchronized (pool) {
      if (pool.free.isEmpty()
          && (pool.attrs == null || pool.attrs.getFaultMode() == Cache.FAULT_ON_DEMAND))
        pool.grow(pool.allocAmount);
      if (pool.free.isEmpty())
        return null;
      Object instance = pool.free.remove(pool.free.size() - 1);
      taken.addElement(instance);
      return instance;
    }
  }

  /**
   * Gives back every instance this access took
   */
  public void close() {
    synchronized (pool) {
      pool.free.addAll(taken);
      taken.removeAllElements();
    }
  }
}
