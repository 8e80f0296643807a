package oracle.ias.cache;

import java.util.EventObject;

/**
 * What happened to an object; its source is the object's name.
 */
public class CacheEvent extends EventObject {

  public static final int OBJECT_INVALIDATED = 1;
  public static final int OBJECT_EXPIRED = 2;
  public static final int OBJECT_DESTROYED = 3;

  private final int id;
  /**
   * The listener the event goes to
   */
  transient CacheEventListener listener;

  CacheEvent(Object source, int id, CacheEventListener listener) {
    super(source);
    this.id = id;
    this.listener = listener;
  }

  /**
   * OBJECT_INVALIDATED, OBJECT_EXPIRED or OBJECT_DESTROYED
   */
  public int getId() {
    return id;
  }
}
