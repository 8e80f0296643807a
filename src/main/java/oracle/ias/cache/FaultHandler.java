package oracle.ias.cache;

/**
 * Loads an object that is not in the cache. The class named by Attributes.setFaultHandler
 * implements it.
 */
public interface FaultHandler {

  /**
   * @param name the name of the missing object
   * @param context the context given to CacheAccess.get
   * @return the value to cache; null is cached as null
   */
  Object handleFault(Object name, Object context) throws Exception;
}
