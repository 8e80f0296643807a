package oracle.ias.cache;

/**
 * Makes and ends the instances of a pool.
 */
public interface PoolInstanceFactory {

  Object createInstance();

  void destroyInstance(Object instance);
}
