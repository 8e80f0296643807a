package oracle.ias.cache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The requests this process sent to cache members and waits to have answered. A request is
 * registered before it is sent, with the global uids of the members asked; each reply takes its
 * sender off, and a member that leaves the view is taken off too.
 */
class ResponseQ {

  /**
   * One request
   */
  static class Req {
    Object owner;
    /** the members yet to answer */
    Vector waiting;
    /** the values the members found */
    Vector results = new Vector();
    /** the first failure a member answered */
    Exception error;
    /** whether a member refused ownership */
    boolean refused;
  }

  private final Hashtable reqs = new Hashtable();
  private long maxId = 0;

  synchronized void register(long id, Object owner, Vector members) {
    Req r = new Req();
    r.owner = owner;
    r.waiting = new Vector(members);
    reqs.put(Long.valueOf(id), r);
    maxId = Math.max(maxId, id);
  }

  /**
   * Records a reply. Returns false only for a request above every one registered, which may be
   * registered yet, so the caller tries again; a reply to a request ended or forgotten is dropped.
   */
  synchronized boolean record(long id, String sender, int type, Exception ex, String region,
                              Object value) {
    Req r = (Req)reqs.get(Long.valueOf(id));
    if (r == null)
      return id <= maxId;
    if (r.waiting.removeElement(sender)) {
      if (value != null)
        r.results.addElement(value instanceof NullObj ? null : value);
      if (r.error == null)
        r.error = ex;
      notifyAll();
    }
    return true;
  }

  /**
   * Records a member's answer to an ownership request: type 1 granted, 0 refused.
   */
  synchronized boolean awaitOwnership(long id, String sender, boolean self, int type) {
    Req r = (Req)reqs.get(Long.valueOf(id));
    if (r != null && type == 0 && r.waiting.contains(sender))
      r.refused = true;
    return record(id, sender, type, null, null, null);
  }

  /**
   * Waits until every member asked has answered or left, then forgets the request.
   *
   * @param timeout milliseconds; 0 waits for ever
   * @return the request, or null when it was forgotten meanwhile
   */
  synchronized Req await(long id, long timeout) throws TimeoutException {
    Long key = Long.valueOf(id);
    long end = System.currentTimeMillis() + timeout;
    try {
      Req r;
      while ((r = (Req)reqs.get(key)) != null && !r.waiting.isEmpty()) {
        long left = end - System.currentTimeMillis();
        if (timeout != 0 && left <= 0)
          throw new TimeoutException(CacheInternal.EXP_TIMEOUT);
        wait(timeout == 0 ? 0 : left);
      }
      return r;
    }
    catch (InterruptedException ex) {
      throw new TimeoutException(CacheInternal.EXP_TIMEOUT);
    }
    finally {
      reqs.remove(key);
    }
  }

  /**
   * Waits until every request of the owner is answered, forgets them and throws the first
   * failure a member answered. On a timeout they are kept.
   */
  synchronized void awaitAll(Object owner, long timeout) throws CacheException {
    long end = System.currentTimeMillis() + timeout;
    try {
      while (pending(owner, false)) {
        long left = end - System.currentTimeMillis();
        if (left <= 0)
          throw new TimeoutException(CacheInternal.EXP_TIMEOUT);
        wait(left);
      }
    }
    catch (InterruptedException ex) {
      throw new TimeoutException(CacheInternal.EXP_TIMEOUT);
    }
    Exception error = null;
    for (Enumeration e = reqs.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      Req r = (Req)reqs.get(key);
      if (r.owner == owner) {
        reqs.remove(key);
        if (error == null)
          error = r.error;
      }
    }
    if (error != null)
      throw CacheInternal.exceptionHandler(CacheInternal.EXP_EXCEPTIONIN + " a member", error);
  }

  /**
   * Forgets every request of the owner
   */
  synchronized void cancel(Object owner) {
    pending(owner, true);
    notifyAll();
  }

  // whether the owner has a request not answered yet; with remove, forgets all of its requests
  private boolean pending(Object owner, boolean remove) {
    boolean found = false;
    for (Enumeration e = reqs.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      Req r = (Req)reqs.get(key);
      if (r.owner == owner) {
        if (remove)
          reqs.remove(key);
        found |= !r.waiting.isEmpty();
      }
    }
    return found;
  }

  /**
   * Stops waiting for a member that left the view
   */
  synchronized void memberLeft(String uid) {
    for (Enumeration e = reqs.elements(); e.hasMoreElements(); )
      ((Req)e.nextElement()).waiting.removeElement(uid);
    notifyAll();
  }
}
