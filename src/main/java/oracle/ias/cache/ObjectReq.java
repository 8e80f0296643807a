package oracle.ias.cache;

/**
 * An object to load in the background, carried by an ASYNCLOAD task.
 */
class ObjectReq {

  final Object name;
  final String region;
  final String group;
  final Object context;

  ObjectReq(Object name, String region, String group, Object context) {
    this.name = name;
    this.region = region;
    this.group = group;
    this.context = context;
  }

  public String toString() {
    return region + "/" + group + "/" + name;
  }
}
