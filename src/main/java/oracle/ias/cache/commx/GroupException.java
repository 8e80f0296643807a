package oracle.ias.cache.commx;

/**
 * A packet could not be sent, received or read.
 */
public class GroupException extends Exception {

  public GroupException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
