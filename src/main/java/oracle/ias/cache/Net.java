package oracle.ias.cache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupChannel;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * This process as a member of the cache cluster. With distribute it speaks through a
 * GroupChannel; without, its view is this process alone and what it sends to the view or to
 * itself is received at once in the sending thread.
 */
class Net {

  static final String LOGGER_NAME = "oracle.ias.cache.Net";

  private final CacheCtx ctx;
  private final Logger logger;
  private GroupChannel channel = null;
  private final String uid;
  /** the members, as NetworkAddresses */
  private Vector view = new Vector();
  private final Vector discovery = new Vector();
  /** region/name -> global uid of the member each object's ownership is granted to */
  private final Hashtable locks = new Hashtable();

  Net(CacheAttributes attrs, CacheCtx ctx) throws Exception {
    this.ctx = ctx;
    this.logger = ctx.getLogger(LOGGER_NAME);
    NetworkAddress me = NetworkAddress.parse(attrs.localAddress);
    if (attrs.distribute) {
      channel = new GroupChannel(me, TaskQ.getInstance(), ctx);
      me = channel.getLocalAddress();
      StringTokenizer st = new StringTokenizer(attrs.discoveryAddress, ",");
      while (st.hasMoreTokens())
        discovery.addElement(NetworkAddress.parse(st.nextToken()));
    }
    uid = me.toString();
    view.addElement(me);
  }

  /**
   * The name of this member: "ip:port" of its address
   */
  String getGlobalUid() {
    return uid;
  }

  synchronized boolean isAlive(String id) {
    return members().contains(id);
  }

  /**
   * The global uids of the members in the view, this one included
   */
  synchronized Vector members() {
    Vector v = new Vector();
    for (Enumeration e = view.elements(); e.hasMoreElements(); )
      v.addElement(e.nextElement().toString());
    return v;
  }

  /**
   * @param to a member, or null for every member of the view
   */
  void send(Task task, NetworkAddress to) throws Exception {
    if (channel != null) {
      channel.send(task, to);
      return;
    }
    task.self = true;
    receive(task);
  }

  /**
   * Runs a task a member sent: a reply goes to the ResponseQ; a request is done here and
   * answered to its sender.
   */
  void receive(Task task) throws Exception {
    int type = task.taskType;
    if (type == Task.RESPOND || type == Task.RESPLOCK || type == Task.SEARCHRESULTLIST) {
      task.execute();
      return;
    }
    if (!(task.info instanceof Message))
      return; // a heartbeat
    Message m = (Message)task.info;
    // a search reply is read as an UpdateMessage, the others as a Message
    Message reply = new UpdateMessage(m.messageId, uid, m.cacheName, null, null, null);
    int replyType = Task.RESPOND;
    try {
      switch (type) {
        case Task.INVALIDATE:
        case Task.DESTROY:
          if (task.self)
            return; // the sender acted on its own copy
          ctx.getHandle().act(m.qualifier, m.cacheName, true, type == Task.DESTROY, 0);
          break;
        case Task.REMOTEUPDATE:
          UpdateMessage um = (UpdateMessage)m;
          CacheHandle.store(um.qualifier, um.cacheName, um.groupName, um.updateObj);
          break;
        case Task.NETSEARCHLIST:
          replyType = Task.SEARCHRESULTLIST;
          Mdslot s = CacheHandle.find(m.qualifier, m.cacheName);
          reply.qualifier = s == null ? null : s.value;
          if (reply.qualifier == null && m.objectType != 0 && ctx.getDiskManager() != null)
            reply.qualifier = ctx.getDiskManager().read(m.cacheName, m.qualifier);
          break;
        case Task.GETLOCK:
          replyType = Task.RESPLOCK;
          reply.objectType = lock(m);
          break;
        default:
          return;
      }
    }
    catch (Exception ex) {
      reply.exception = ex;
    }
    send(new Task(replyType, reply, ctx), task.replyAddr);
  }

  /**
   * Grants the ownership asked for (objectType 1) unless it is granted to another member, or
   * takes it back from the sender (objectType 0). Returns 1 granted, 0 refused.
   */
  private int lock(Message m) {
    String key = m.cacheName + "/" + m.qualifier;
    synchronized (locks) {
      Object holder = locks.get(key);
      if (m.objectType == 0 && m.senderId.equals(holder))
        locks.remove(key);
      if (m.objectType == 0 || m.senderId.equals(holder))
        return 1;
      if (holder != null)
        return 0;
      locks.put(key, m.senderId);
      return 1;
    }
  }

  /**
   * Takes up the new view, stops waiting for the members that left, and has a lock they held
   * on the disk cache cleaned.
   */
  void resetView(Vector oldView, Vector newView) {
    synchronized (this) {
      view = newView;
    }
    if (logger.isLoggable(Level.INFO))
      logger.log(Level.INFO, "[CMg] view " + newView);
    for (Enumeration e = oldView.elements(); e.hasMoreElements(); ) {
      Object a = e.nextElement();
      if (!newView.contains(a)) {
        CacheInternal.respQ.memberLeft(a.toString());
        synchronized (locks) {
          locks.values().removeAll(java.util.Collections.singleton(a.toString()));
        }
      }
    }
    CacheInternal.asyncTaskQ.putTask(new Task(Task.CLEANLOCK, null, ctx));
  }

  /**
   * Sends a heartbeat to the view and to the discovery addresses outside it, then ends a round
   * of the channel, which drops the members silent for three.
   */
  void deathDetect() throws Exception {
    Task heartbeat = new Task(Task.CACHEWATCH, null, ctx);
    send(heartbeat, null);
    Vector inView = channel.getView();
    for (Enumeration e = discovery.elements(); e.hasMoreElements(); ) {
      NetworkAddress a = (NetworkAddress)e.nextElement();
      if (!inView.contains(a))
        send(heartbeat, a);
    }
    channel.tick(3);
  }
}
