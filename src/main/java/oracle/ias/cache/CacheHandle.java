package oracle.ias.cache;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ias.cache.commx.NetworkAddress;

/**
 * What an access does to the cache. Each access holds a handle of its own, with the responses it
 * waits for and the objects it owns; releasing the handle gives both up.
 */
class CacheHandle {

  /** the lock on every Mdslot */
  private static final Object LOCK = CacheInternal.regions;
  /** region/name -> the handle of this process that owns the object */
  private static final Hashtable owners = new Hashtable();

  private final CacheCtx ctx;
  /** the region createRegion made last, for setRegionNumber */
  private Mdslot created = null;
  /** region/name -> {name, region} of what this handle owns */
  private final Hashtable owned = new Hashtable();

  CacheHandle(CacheCtx ctx) {
    this.ctx = ctx;
  }

  /**
   * Whether the region exists and holds the group
   */
  static boolean regionExists(String region, String group) {
    synchronized (LOCK) {
      Mdslot r = (Mdslot)CacheInternal.regions.get(region);
      return r != null && r.entries.containsKey(group);
    }
  }

  private static Mdslot region(String region) throws RegionNotFoundException {
    Mdslot r = region == null ? null : (Mdslot)CacheInternal.regions.get(region);
    if (r == null)
      throw new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \"" + region + "\"");
    return r;
  }

  /**
   * The slot of a name in a region, or null
   */
  static Mdslot find(Object name, String region) {
    synchronized (LOCK) {
      Mdslot r = region == null ? null : (Mdslot)CacheInternal.regions.get(region);
      return r == null ? null : (Mdslot)r.entries.get(name);
    }
  }

  private static Mdslot slot(Object name, String region) throws CacheException {
    Mdslot s = (Mdslot)region(region).entries.get(name);
    if (s == null)
      throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "\"" + name + "\"");
    return s;
  }

  private static Mdslot group(Mdslot region, String group) throws CacheException {
    Mdslot g = (Mdslot)region.entries.get(group);
    if (g == null || g.type == Mdslot.OBJECT)
      throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "group \"" + group + "\"");
    return g;
  }

  private static Mdslot create(Object name, String region, String group, Attributes attrs,
                               int type) throws CacheException {
    Mdslot r = region(region);
    if (r.entries.containsKey(name))
      throw new ObjectExistsException(CacheInternal.EXP_OBJEXISTS + "\"" + name + "\"");
    Mdslot s = new Mdslot(name, type, region, group(r, group), attrs);
    s.id = CacheInternal.getSeqId();
    r.entries.put(name, s);
    CacheInternal.ids.put(Long.valueOf(s.id), s);
    return s;
  }

  // stores a value, starting its time to live
  private static void set(Mdslot s, Object value) {
    s.value = value == null ? new NullObj() : value;
    Attributes a = s.find(x -> x.getAbsTimeout() > 0);
    s.expireAt = a == null ? 0 : System.currentTimeMillis() + a.getAbsTimeout();
  }

  /**
   * Stores a value under a name, in the group when the name is new
   */
  static void store(Object name, String region, String group, Object value) throws CacheException {
    synchronized (LOCK) {
      Mdslot s = (Mdslot)region(region).entries.get(name);
      set(s != null && s.type == Mdslot.OBJECT ? s : create(name, region, group, null, Mdslot.OBJECT),
          value);
    }
  }

  /**
   * Creates a region; a top-level one gets a new context unless one is given, a sub-region
   * shares its parent's.
   */
  void createRegion(String name, String parent, Attributes attrs, CacheCtx cacheCtx)
    throws CacheException {
    synchronized (LOCK) {
      if (CacheInternal.regions.containsKey(name))
        throw new ObjectExistsException(CacheInternal.EXP_OBJEXISTS + "\"" + name + "\"");
      Mdslot p = parent == null ? null : region(parent);
      Mdslot r = new Mdslot(name, Mdslot.REGION, name, p, attrs);
      r.entries = new Hashtable();
      r.entries.put(name, r);
      r.ctx = cacheCtx != null ? cacheCtx : p != null ? p.ctx : new CacheCtx();
      CacheInternal.regions.put(name, r);
      created = r;
    }
  }

  /**
   * Numbers the region this handle created last, so that tasks can name it by id
   */
  void setRegionNumber() {
    synchronized (LOCK) {
      created.id = CacheInternal.getSeqId();
      CacheInternal.ids.put(Long.valueOf(created.id), created);
    }
  }

  /**
   * @param owner not used: a group lives in its region's context
   */
  void createGroup(String name, String region, Object owner, String parent, Attributes attrs)
    throws CacheException {
    synchronized (LOCK) {
      create(name, region, parent, attrs, Mdslot.GROUP);
    }
  }

  /**
   * Defines an object without a value; with FAULT_AUTO_CREATION it is loaded in the background.
   */
  void register(Object name, String region, String group, Attributes attrs) throws CacheException {
    synchronized (LOCK) {
      create(name, region, group, attrs, Mdslot.OBJECT);
    }
    if (attrs != null && attrs.getFaultMode() == Cache.FAULT_AUTO_CREATION)
      preLoadObject(name, region, group, null);
  }

  void resetAttributes(Object name, String region, Attributes attrs) throws CacheException {
    synchronized (LOCK) {
      slot(name, region).attrs = attrs;
    }
  }

  /**
   * The object's own attributes, or else those it takes from its group or region
   */
  Attributes getAttributes(Object name, String region) throws CacheException {
    synchronized (LOCK) {
      return slot(name, region).find(a -> true);
    }
  }

  /**
   * The value of an object: from memory, else from the disk cache, else from the fault handler
   * of the object, its group or its region, called with the context. Anything disabled, or an
   * object none of these has, is a NullObjectException.
   */
  Object locateObject(Object name, String region, String group, Object context) throws Exception {
    Mdslot s, from;
    synchronized (LOCK) {
      Mdslot r = region(region);
      s = (Mdslot)r.entries.get(name);
      from = s != null ? s : group(r, group);
      if (s != null && s.type != Mdslot.OBJECT || from.isDisabled())
        throw new NullObjectException(CacheInternal.EXP_OBJNFOUND + "\"" + name + "\"");
      if (s != null && s.value != null)
        return access(s);
    }
    DiskManager disk = ctx.getDiskManager();
    Object value = disk == null ? null : disk.read(region, name);
    if (value == null) {
      Attributes a = from.find(x -> x.getFaultHandler() != null);
      if (a == null)
        throw new NullObjectException(CacheInternal.EXP_OBJNFOUND + "\"" + name + "\"");
      Constructor c = Class.forName(a.getFaultHandler()).getDeclaredConstructor();
      c.setAccessible(true);
      value = ((FaultHandler)c.newInstance()).handleFault(name, context);
    }
    synchronized (LOCK) {
      store(name, region, group, value);
      return access(slot(name, region));
    }
  }

  // counts a read of the value
  private static Object access(Mdslot s) {
    s.accessCount++;
    s.lastAccess = System.currentTimeMillis();
    return s.value;
  }

  /**
   * Loads each listed object not in memory yet
   */
  void loadList(Object[] list, String region, String group, Object context) throws Exception {
    for (int i = 0; i < list.length; i++)
      locateObject(list[i], region, group, context);
  }

  void preLoadObject(Object name, String region, String group, Object context) {
    CacheInternal.asyncTaskQ.putTask(new Task(Task.ASYNCLOAD,
                                              new ObjectReq(name, region, group, context), ctx));
  }

  void asyncLoad(ObjectReq req) throws Exception {
    locateObject(req.name, req.region, req.group, req.context);
  }

  /**
   * Stores a new object, or a value for one that has none
   */
  void putObject(Object name, String region, String group, Object data, Attributes attrs)
    throws CacheException {
    synchronized (LOCK) {
      Mdslot s = (Mdslot)region(region).entries.get(name);
      if (s == null)
        s = create(name, region, group, attrs, Mdslot.OBJECT);
      else if (s.type != Mdslot.OBJECT || s.value != null)
        throw new ObjectExistsException(CacheInternal.EXP_OBJEXISTS + "\"" + name + "\"");
      else if (attrs != null)
        s.attrs = attrs;
      set(s, data);
    }
  }

  /**
   * Stores a new value for an object and returns the old one
   */
  Object replaceObject(Object name, String region, String group, Object data)
    throws CacheException {
    synchronized (LOCK) {
      Mdslot s = (Mdslot)region(region).entries.get(name);
      if (s == null || s.type != Mdslot.OBJECT)
        throw new NullObjectException(CacheInternal.EXP_OBJNFOUND + "\"" + name + "\"");
      Object old = s.value;
      set(s, data);
      return old;
    }
  }

  /**
   * Stores the value at the member at target, which answers with a RESPOND
   */
  void replaceRemoteObject(Object name, String region, String group, Object data,
                           CacheAddress target) throws Exception {
    Net net = ctx.getNet();
    NetworkAddress to = new NetworkAddress(target.host, target.port);
    if (to.toString().equals(net.getGlobalUid())) {
      store(name, region, group, data);
      return;
    }
    if (!net.isAlive(to.toString()))
      throw new CacheException(CacheInternal.EXP_NOTMEMBER + target);
    Vector member = new Vector();
    member.addElement(to.toString());
    request(Task.REMOTEUPDATE,
            new UpdateMessage(0, null, region, name, group, data), member, to);
  }

  // registers a request with the members to answer it, unless null, and sends it to one or all
  private long request(int type, Message m, Vector members, NetworkAddress to) throws Exception {
    Net net = ctx.getNet();
    m.messageId = CacheInternal.getSeqId();
    m.senderId = net.getGlobalUid();
    if (members != null)
      CacheInternal.respQ.register(m.messageId, this, members);
    net.send(new Task(type, m, ctx), to);
    return m.messageId;
  }

  void invalidate(Object name, String region, boolean localOnly) throws Exception {
    act(name, region, localOnly, false, 0);
  }

  void invalidate(Object[] names, String region, boolean localOnly) throws Exception {
    for (int i = 0; i < names.length; i++)
      invalidate(names[i], region, localOnly);
  }

  /**
   * Invalidates or destroys the object numbered id, as a task does.
   *
   * @param distribute also at the other members
   * @param quiet without events
   * @param reason the CacheEvent id of the events
   */
  void invalidate(long id, boolean distribute, boolean destroy, boolean quiet, int reason)
    throws Exception {
    Mdslot s = (Mdslot)CacheInternal.ids.get(Long.valueOf(id));
    if (s != null)
      act(s.name, s.region, !distribute, destroy, quiet ? -1 : reason);
  }

  void destroy(Object name, String region, boolean localOnly) throws Exception {
    act(name, region, localOnly, true, 0);
  }

  void destroy(Object[] names, String region, boolean localOnly) throws Exception {
    for (int i = 0; i < names.length; i++)
      if (names[i] != null)
        destroy(names[i], region, localOnly);
  }

  /**
   * Drops the values of a name and of all it holds, or with destroy the names too, here and,
   * unless localOnly, at every other member.
   *
   * @param reason the CacheEvent id of the events; 0 for the one of the act, -1 for none
   */
  void act(Object name, String region, boolean localOnly, boolean destroy, int reason)
    throws Exception {
    synchronized (LOCK) {
      Mdslot s = find(name, region);
      if (s != null)
        drop(s, destroy, reason);
      else if (ctx.getDiskManager() != null)
        ctx.getDiskManager().delete(region, name);
    }
    if (localOnly)
      return;
    Net net = ctx.getNet();
    Vector others = net.members();
    others.removeElement(net.getGlobalUid());
    if (!others.isEmpty())
      request(destroy ? Task.DESTROY : Task.INVALIDATE,
              new Message(0, null, 0, null, region, name), others, null);
  }

  private void drop(Mdslot s, boolean destroy, int reason) {
    for (Enumeration e = new Vector(s.members).elements(); e.hasMoreElements(); )
      drop((Mdslot)e.nextElement(), destroy, reason);
    if (s.type == Mdslot.OBJECT) {
      if (s.value instanceof PoolAccess.Pool)
        ((PoolAccess.Pool)s.value).destroy();
      s.value = null;
      s.expireAt = 0;
      if (ctx.getDiskManager() != null)
        ctx.getDiskManager().delete(s.region, s.name);
      Attributes a = s.find(x -> x.getCacheEventListener() != null);
      if (a != null && reason >= 0) {
        int id = reason != 0 ? reason
          : destroy ? CacheEvent.OBJECT_DESTROYED : CacheEvent.OBJECT_INVALIDATED;
        CacheInternal.asyncTaskQ.putTask(new Task(Task.OBJEVENT,
          new CacheEvent(s.name, id, a.getCacheEventListener()), ctx));
      }
    }
    if (!destroy)
      return;
    if (s.parent != null)
      s.parent.members.removeElement(s);
    if (s.type == Mdslot.REGION)
      CacheInternal.regions.remove(s.name);
    else
      ((Mdslot)CacheInternal.regions.get(s.region)).entries.remove(s.name);
    CacheInternal.ids.remove(Long.valueOf(s.id));
  }

  void disable(Object name, String region) throws CacheException {
    synchronized (LOCK) {
      slot(name, region).disabled = true;
    }
  }

  void enable(Object name, String region) throws CacheException {
    synchronized (LOCK) {
      slot(name, region).disabled = false;
    }
  }

  boolean isDisabled(Object name, String region) throws CacheException {
    synchronized (LOCK) {
      return slot(name, region).disabled;
    }
  }

  /**
   * Whether the object has a value in memory or on disk
   */
  boolean isPresent(Object name, String region) {
    Mdslot s = find(name, region);
    DiskManager disk = ctx.getDiskManager();
    return s != null && s.value != null || disk != null && disk.contains(region, name);
  }

  private DiskManager disk() throws CacheException {
    if (ctx.getDiskManager() == null)
      throw new CacheException(CacheInternal.EXP_NODISK);
    return ctx.getDiskManager();
  }

  /**
   * Writes the values of a name and of all it holds to the disk cache, keeping them in memory
   */
  void saveObject(Object name, String region) throws CacheException {
    DiskManager disk = disk();
    synchronized (LOCK) {
      save(disk, slot(name, region));
    }
  }

  private void save(DiskManager disk, Mdslot s) throws CacheException {
    for (Enumeration e = s.members.elements(); e.hasMoreElements(); )
      save(disk, (Mdslot)e.nextElement());
    if (s.type == Mdslot.OBJECT && s.value != null)
      disk.write(s.region, s.name, s.value);
  }

  /**
   * Queues the object to be written to disk and dropped from memory
   */
  void spool(Object name, String region) throws CacheException {
    disk();
    synchronized (LOCK) {
      CacheInternal.asyncTaskQ.putTask(new Task(Task.TODISK, slot(name, region), ctx));
    }
  }

  void spoolDisk(Mdslot s) throws CacheException {
    synchronized (LOCK) {
      if (s.type != Mdslot.OBJECT || s.value == null)
        return;
      disk().write(s.region, s.name, s.value);
      s.value = null;
    }
  }

  ObjectStatus getStatus(Object name, String region) throws CacheException {
    synchronized (LOCK) {
      Mdslot s = slot(name, region);
      return new ObjectStatus(s.accessCount, s.created, s.lastAccess);
    }
  }

  AggregateStatus getAggregateStatus(Object name, String region) throws CacheException {
    synchronized (LOCK) {
      int[] sum = new int[2];
      sum(slot(name, region), sum);
      return new AggregateStatus(sum[0], sum[1]);
    }
  }

  // adds the objects and their accesses in s
  private static void sum(Mdslot s, int[] sum) {
    for (Enumeration e = s.members.elements(); e.hasMoreElements(); )
      sum((Mdslot)e.nextElement(), sum);
    if (s.type == Mdslot.OBJECT) {
      sum[0]++;
      sum[1] += s.accessCount;
    }
  }

  // the objects of a region, or with values only their values
  private static Vector objects(String region, boolean values) throws CacheException {
    Vector v = new Vector();
    synchronized (LOCK) {
      for (Enumeration e = region(region).entries.elements(); e.hasMoreElements(); ) {
        Mdslot s = (Mdslot)e.nextElement();
        if (s.type == Mdslot.OBJECT && !values)
          v.addElement(s.name);
        else if (s.type == Mdslot.OBJECT && s.value != null)
          v.addElement(s.value instanceof NullObj ? null : s.value);
      }
    }
    return v;
  }

  int getRegionCount(String region) throws CacheException {
    return objects(region, false).size();
  }

  Object[] listNames(String region) throws CacheException {
    return objects(region, false).toArray();
  }

  /**
   * The values held in the region
   */
  Enumeration createList(String region) throws CacheException {
    return objects(region, true).elements();
  }

  /**
   * The names of the region's sub-regions
   */
  String[] listRegions(String region) throws CacheException {
    Vector v = new Vector();
    synchronized (LOCK) {
      for (Enumeration e = region(region).members.elements(); e.hasMoreElements(); ) {
        Mdslot s = (Mdslot)e.nextElement();
        if (s.type == Mdslot.REGION)
          v.addElement(s.name);
      }
    }
    return (String[])v.toArray(new String[v.size()]);
  }

  /**
   * The name of the region's parent region, or null
   */
  String getParent(String region) throws CacheException {
    synchronized (LOCK) {
      Mdslot p = region(region).parent;
      return p == null ? null : (String)p.name;
    }
  }

  /**
   * The values every member holds of an object, at most limit of them; with searchDB the members
   * also look on their disk.
   */
  Vector netSearchList(Object name, String region, int limit, boolean searchDB) throws Exception {
    long id = request(Task.NETSEARCHLIST, new Message(0, null, searchDB ? 1 : 0, null, region, name),
                      ctx.getNet().members(), null);
    ResponseQ.Req r = CacheInternal.respQ.await(id, 0);
    Vector found = r == null ? new Vector() : r.results;
    found.setSize(Math.min(limit, found.size()));
    return found;
  }

  /**
   * Takes the ownership of an object in the whole cluster and returns its value: first from the
   * other handles of this process, then from every member, which grants it unless it granted it
   * to another. Refused, it gives back what was granted and tries again until the timeout.
   */
  Object getOwnership(Object name, String region, String group, int timeout) throws Exception {
    String key = region + "/" + name;
    long end = System.currentTimeMillis() + timeout;
    while (true) {
      boolean mine;
      synchronized (owners) {
        Object holder = owners.get(key);
        if (holder == null)
          owners.put(key, this);
        mine = holder == null || holder == this;
      }
      if (mine) {
        owned.put(key, new Object[] {name, region});
        long id = request(Task.GETLOCK, new Message(0, null, 1, null, region, name),
                          ctx.getNet().members(), null);
        ResponseQ.Req r;
        try {
          r = CacheInternal.respQ.await(id, Math.max(1, end - System.currentTimeMillis()));
        }
        catch (TimeoutException ex) {
          unlock(key, 0);
          throw ex;
        }
        if (r != null && !r.refused) {
          try {
            Object value = locateObject(name, region, group, null);
            return value instanceof NullObj ? null : value;
          }
          catch (NullObjectException ex) {
            return null;
          }
        }
        unlock(key, 0);
      }
      if (System.currentTimeMillis() >= end)
        throw new TimeoutException(CacheInternal.EXP_TIMEOUT + ": ownership of " + key);
      Thread.sleep(10 + (long)(Math.random() * 40));
    }
  }

  void releaseOwnership(Object name, String region, int timeout) throws Exception {
    String key = region + "/" + name;
    if (owned.containsKey(key))
      unlock(key, timeout);
  }

  // gives an ownership back at every member, waiting for them when timeout is over 0
  private void unlock(String key, int timeout) throws Exception {
    Object[] nr = (Object[])owned.remove(key);
    synchronized (owners) {
      if (owners.get(key) == this)
        owners.remove(key);
    }
    Message m = new Message(0, null, 0, null, (String)nr[1], nr[0]);
    long id = request(Task.GETLOCK, m, timeout > 0 ? ctx.getNet().members() : null, null);
    if (timeout > 0)
      CacheInternal.respQ.await(id, timeout);
  }

  void waitForAllResponse(int timeout) throws CacheException {
    CacheInternal.respQ.awaitAll(this, timeout);
  }

  void cancelAllResponse() {
    CacheInternal.respQ.cancel(this);
  }

  /**
   * Forgets the responses this handle waits for and gives back what it owns
   */
  void release() {
    cancelAllResponse();
    for (Enumeration e = owned.keys(); e.hasMoreElements(); ) {
      try {
        unlock((String)e.nextElement(), 0);
      }
      catch (Exception ex) {
        CacheInternal.exceptionLog("[CMg] ", ex);
      }
    }
  }
}
