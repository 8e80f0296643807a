package oracle.ias.cache;

/**
 * Attributes of a region, group, object or pool. What an object does not set it takes from its
 * group, then from its region.
 */
public class Attributes {

  private long absTimeout = 0;
  private int faultMode = Cache.FAULT_ON_DEMAND;
  private String faultHandler = null;
  private CacheEventListener listener = null;

  /**
   * Milliseconds an object stays valid after its value is stored; 0 for ever.
   */
  public void setAbsTimeout(long ms) {
    absTimeout = ms;
  }

  public long getAbsTimeout() {
    return absTimeout;
  }

  /**
   * Cache.FAULT_ON_DEMAND or Cache.FAULT_AUTO_CREATION
   */
  public void setFaultMode(int mode) {
    faultMode = mode;
  }

  public int getFaultMode() {
    return faultMode;
  }

  /**
   * The name of a class implementing FaultHandler, with a constructor taking no argument.
   */
  public void setFaultHandler(String className) {
    faultHandler = className;
  }

  public String getFaultHandler() {
    return faultHandler;
  }

  public void setCacheEventListener(CacheEventListener listener) {
    this.listener = listener;
  }

  public CacheEventListener getCacheEventListener() {
    return listener;
  }
}
