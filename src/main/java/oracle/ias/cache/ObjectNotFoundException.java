package oracle.ias.cache;

/**
 * An object is not in the cache and could not be loaded.
 */
public class ObjectNotFoundException extends CacheException {

  public ObjectNotFoundException(String msg) {
    super(msg);
  }

  public ObjectNotFoundException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
