package oracle.ias.cache;

/**
 * An argument is out of its range.
 */
public class InvalidArgumentException extends CacheException {

  public InvalidArgumentException(String msg) {
    super(msg);
  }
}
