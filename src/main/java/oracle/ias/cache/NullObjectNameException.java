package oracle.ias.cache;

/**
 * A name given to the cache is null.
 */
public class NullObjectNameException extends CacheException {

  public NullObjectNameException(String msg) {
    super(msg);
  }
}
