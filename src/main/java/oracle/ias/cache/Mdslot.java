package oracle.ias.cache;

import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * The entry of one named object, group or region. A region is the top group of its own names,
 * and its slot holds the table of them, itself included. Objects and groups belong to a group;
 * a sub-region belongs to its parent region.
 */
class Mdslot {

  static final int OBJECT = 0;
  static final int GROUP = 1;
  static final int REGION = 2;

  final Object name;
  final int type;
  /** the region whose names hold this one */
  final String region;
  final Mdslot parent;
  final long created = System.currentTimeMillis();
  /** members: objects, groups and sub-regions */
  final Vector members = new Vector();
  /** a region's names; null for the others */
  Hashtable entries;
  /** a region's context */
  CacheCtx ctx;
  Attributes attrs;
  /** an object's value; null while it has none in memory, a NullObj for a stored null */
  Object value;
  long id;
  boolean disabled;
  int accessCount;
  long lastAccess;
  /** when the value expires; 0 never */
  long expireAt;

  Mdslot(Object name, int type, String region, Mdslot parent, Attributes attrs) {
    this.name = name;
    this.type = type;
    this.region = region;
    this.parent = parent;
    this.attrs = attrs;
    if (parent != null)
      parent.members.addElement(this);
  }

  /**
   * The first attributes up from this slot through its groups and regions that pass the test
   */
  Attributes find(Predicate<Attributes> test) {
    for (Mdslot s = this; s != null; s = s.parent)
      if (s.attrs != null && test.test(s.attrs))
        return s.attrs;
    return null;
  }

  /**
   * Whether this slot, a group it is in or its region is disabled
   */
  boolean isDisabled() {
    for (Mdslot s = this; s != null; s = s.parent)
      if (s.disabled)
        return true;
    return false;
  }

  public String toString() {
    return region + ":" + name;
  }
}
