package oracle.ias.cache;

/**
 * The access has been closed or its region destroyed.
 */
public class InvalidHandleException extends CacheException {

  public InvalidHandleException(String msg) {
    super(msg);
  }
}
