/*
 * Covers member-to-member requests in both directions and reuses ClusterTest's socket, send,
 * receive and join, so the test plays the second member. Where the cache blocks on the peer, start
 * runs the call on its own thread in a FutureTask. The test then answers the packets it receives
 * and reads the result with a timeout. Each reply is matched to its request by messageId.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static oracle.ias.cache.ClusterTest.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * replaceRemote, getAllCached and ownership between the cache and the test as second member.
 */
public class RemoteTest {

  @BeforeClass
  public static void open() throws Exception {
    ClusterTest.open();
  }

  static FutureTask start(Callable call) {
    FutureTask f = new FutureTask(call);
    new Thread(f).start();
    return f;
  }

  @Test
  public void replaceRemoteStoresAtTheTarget() throws Exception {
    join();
    CacheAccess ca = CacheAccess.getAccess();
    // The peer's port names the target, so the update reaches the peer as REMOTEUPDATE. An
    // exception in the peer's RESPOND must come back as the cause of the CacheException that
    // waitForResponse throws.
    ca.replaceRemote("r", "new", new CacheAddress("localhost", peer.getLocalPort()));
    UpdateMessage um = (UpdateMessage)receive(Task.REMOTEUPDATE).info;
    assertEquals("r", um.qualifier);
    assertEquals("new", um.updateObj);
    send(Task.RESPOND, new Message(um.messageId, peerUid, 0, new IllegalStateException("full"), null, null));
    try {
      ca.waitForResponse(3000);
      fail("the member's failure is lost");
    }
    catch (CacheException ex) {
      assertTrue(ex.getCause() instanceof IllegalStateException);
    }
    // An incoming REMOTEUPDATE is stored here, and the cache answers with the same message id, 5.
    UpdateMessage in = new UpdateMessage(5, peerUid, ca.getRegionName(), "fromPeer", ca.getRegionName(), "pv");
    send(Task.REMOTEUPDATE, in);
    assertEquals(5, ((Message)receive(Task.RESPOND).info).messageId);
    assertEquals("pv", ca.get("fromPeer"));
  }

  @Test
  public void getAllCachedCollectsEveryMembersCopy() throws Exception {
    join();
    CacheAccess ca = CacheAccess.getAccess();
    ca.put("all", "here");
    FutureTask<Vector> all = start(() -> ca.getAllCached("all", 5, false));
    Message m = (Message)receive(Task.NETSEARCHLIST).info;
    // The request carries objectType 0. The peer's reply puts its copy in qualifier, and the
    // result joins that copy with the local one.
    assertEquals(0, m.objectType);
    Message reply = new UpdateMessage(m.messageId, peerUid, m.cacheName, null, null, null);
    reply.qualifier = "there";
    send(Task.SEARCHRESULTLIST, reply);
    assertEquals(new HashSet(Arrays.asList("here", "there")), new HashSet(all.get(10, SECONDS)));

    // Asked with objectType 1, the cache answers with its own value in qualifier and the same
    // message id, 9.
    send(Task.NETSEARCHLIST, new Message(9, peerUid, 1, null, ca.getRegionName(), "all"));
    UpdateMessage found = (UpdateMessage)receive(Task.SEARCHRESULTLIST).info;
    assertEquals(9, found.messageId);
    assertEquals("here", found.qualifier);
  }

  @Test
  public void ownershipRefusedThenGranted() throws Exception {
    join();
    CacheAccess ca = CacheAccess.getAccess();
    ca.put("own", "value");
    FutureTask own = start(() -> ca.getOwnership("own", 5000));
    // The first GETLOCK asks with objectType 1. After the peer's reply of 0, the cache sends a
    // GETLOCK with objectType 0 and then asks again, and a reply of 1 lets getOwnership return the
    // value.
    Message ask = (Message)receive(Task.GETLOCK).info;
    assertEquals(1, ask.objectType);
    send(Task.RESPLOCK, new Message(ask.messageId, peerUid, 0, null, null, null));
    assertEquals(0, ((Message)receive(Task.GETLOCK).info).objectType);
    ask = (Message)receive(Task.GETLOCK).info;
    send(Task.RESPLOCK, new Message(ask.messageId, peerUid, 1, null, null, null));
    assertEquals("value", own.get(10, SECONDS));

    // While the cache owns the object, the peer's request gets 0. During release the cache sends a
    // GETLOCK that the peer answers with 1, and after release the peer's request gets 1.
    send(Task.GETLOCK, new Message(21, peerUid, 1, null, ca.getRegionName(), "own"));
    assertEquals(0, ((Message)receive(Task.RESPLOCK).info).objectType);
    FutureTask release = start(() -> {
      ca.releaseOwnership("own", 3000);
      return null;
    });
    Message back = (Message)receive(Task.GETLOCK).info;
    send(Task.RESPLOCK, new Message(back.messageId, peerUid, 1, null, null, null));
    release.get();
    send(Task.GETLOCK, new Message(22, peerUid, 1, null, ca.getRegionName(), "own"));
    assertEquals(1, ((Message)receive(Task.RESPLOCK).info).objectType);
  }

  @Test
  public void ownershipTimesOutAndALeavingOwnerLosesIt() throws Exception {
    join();
    CacheAccess ca = CacheAccess.getAccess();
    // Once the peer is granted held, the cache's own getOwnership must time out.
    send(Task.GETLOCK, new Message(31, peerUid, 1, null, ca.getRegionName(), "held"));
    assertEquals(1, ((Message)receive(Task.RESPLOCK).info).objectType);
    try {
      ca.getOwnership("held", 300);
      fail("owned by the peer");
    }
    catch (TimeoutException ex) {
    }
    // the peer falls silent: dropped, it loses what it owned and is not waited for
    FutureTask<Vector> all = start(() -> ca.getAllCached("held", 5));
    // The peer never answers this search, yet getAllCached must finish empty, and the peer must be
    // dropped. getOwnership then returns null without waiting on the peer.
    Message late = (Message)receive(Task.NETSEARCHLIST).info;
    assertTrue(all.get(10, SECONDS).isEmpty());
    assertFalse(CacheInternal.net.isAlive(peerUid));
    assertNull(ca.getOwnership("held", 3000));
    // Recording the reply to the search that has already ended is expected to return true.
    assertTrue("a late reply is retried", CacheInternal.respQ.record(late.messageId, peerUid, 0, null, null, "late"));
  }
}
