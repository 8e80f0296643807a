package oracle.ias.cache;

/**
 * The cache service of this process could not be started.
 */
public class CacheNotAvailableException extends CacheException {

  public CacheNotAvailableException(String msg) {
    super(msg);
  }
}
