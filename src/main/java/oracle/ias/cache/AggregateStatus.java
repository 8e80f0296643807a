package oracle.ias.cache;

/**
 * The objects of a group, region or single object, and how often they were read.
 */
public class AggregateStatus {

  private final int objectCount;
  private final int accessCount;

  AggregateStatus(int objectCount, int accessCount) {
    this.objectCount = objectCount;
    this.accessCount = accessCount;
  }

  public int getObjectCount() {
    return objectCount;
  }

  public int getAccessCount() {
    return accessCount;
  }
}
