package oracle.ias.cache;

/**
 * What was waited for did not come in time.
 */
public class TimeoutException extends CacheException {

  public TimeoutException(String msg) {
    super(msg);
  }
}
