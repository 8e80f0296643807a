package oracle.ias.cache;

/**
 * An object has no value and none could be loaded.
 */
public class NullObjectException extends CacheException {

  public NullObjectException(String msg) {
    super(msg);
  }
}
