package oracle.ias.cache;

/**
 * A name is defined already.
 */
public class ObjectExistsException extends CacheException {

  public ObjectExistsException(String msg) {
    super(msg);
  }
}
