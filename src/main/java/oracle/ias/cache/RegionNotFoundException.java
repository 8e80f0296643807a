/*
 * A CacheException that carries a message and, through its second constructor, the Throwable that
 * caused it.
 */
package oracle.ias.cache;

/**
 * A region is not defined.
 */
public class RegionNotFoundException extends CacheException {

  public RegionNotFoundException(String msg) {
    super(msg);
  }

  public RegionNotFoundException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
