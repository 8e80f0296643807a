package oracle.ias.cache;

/**
 * A name given as a pool names something else.
 */
public class NotAPoolException extends CacheException {

  public NotAPoolException(String msg) {
    super(msg);
  }
}
