package oracle.ias.cache;

import java.util.EventListener;

/**
 * Told when an object it is set on is invalidated, expires or is destroyed.
 */
public interface CacheEventListener extends EventListener {

  void handleEvent(CacheEvent event);
}
