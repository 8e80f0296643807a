package oracle.ias.cache;

/**
 * Constants of the cache service.
 */
public class Cache {

  /**
   * An object is loaded by its fault handler at the first get (the default).
   */
  public static final int FAULT_ON_DEMAND = 0;

  /**
   * An object is loaded in the background as soon as it is defined.
   */
  public static final int FAULT_AUTO_CREATION = 1;
}
