package oracle.ias.cache;

/**
 * The base of every exception the cache throws.
 */
public class CacheException extends Exception {

  public CacheException(String msg) {
    super(msg);
  }

  public CacheException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
