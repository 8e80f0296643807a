/*
 * An immutable snapshot of one object's use: its access count, creation time and last access time,
 * fixed by the package-private constructor so that code outside the package can only read them.
 */
package oracle.ias.cache;

/**
 * How one object has been used.
 */
public class ObjectStatus {

  private final int accessCount;
  private final long creationTime;
  private final long lastAccessTime;

  ObjectStatus(int accessCount, long creationTime, long lastAccessTime) {
    this.accessCount = accessCount;
    this.creationTime = creationTime;
    this.lastAccessTime = lastAccessTime;
  }

  public int getAccessCount() {
    return accessCount;
  }

  public long getCreationTime() {
    return creationTime;
  }

  /**
   * 0 when the object was never read
   */
  public long getLastAccessTime() {
    return lastAccessTime;
  }

  /**
   * Formats all three values as comma-separated name=value pairs.
   */
  public String toString() {
    return "accessCount=" + accessCount + ", creationTime=" + creationTime
      + ", lastAccessTime=" + lastAccessTime;
  }
}
