/*
 * Runs a distributed cache against a DatagramSocket that plays a second group member. open writes
 * a properties file that binds the cache to a free local port and points its discovery address at
 * the socket; it then reads the cache's own address back from its global uid. send wraps a Task in
 * a GroupPacket with vid 0, and receive skips packets until a task of the wanted type arrives.
 * Each test calls join first so that the cache counts the peer as alive. The socket and the cache
 * are shared across tests and are reused by RemoteTest.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * A distributed cache, with the test as its second member, speaking GroupPackets from a
 * DatagramSocket on localhost.
 */
public class ClusterTest {

  static DatagramSocket peer;
  static String peerUid;
  static NetworkAddress cache;

  @BeforeClass
  public static void open() throws Exception {
    peer = new DatagramSocket(0, InetAddress.getByName("localhost"));
    // Five seconds makes receive throw rather than block forever when the cache sends nothing.
    peer.setSoTimeout(5000);
    // The peer's id is its "ip:port" string, which is the form isAlive and members are checked
    // against.
    peerUid = new NetworkAddress(peer.getLocalAddress(), peer.getLocalPort()).toString();
    File props = File.createTempFile("javacache", ".properties");
    try (FileWriter w = new FileWriter(props)) {
      w.write("distribute=true\nlocalAddress=localhost:0\ndiscoveryAddress=localhost:"
              + peer.getLocalPort() + "\n");
    }
    CacheInternal.open(props.getPath());
    // Because localAddress asked for port 0, the port the cache actually uses is learned by
    // parsing its uid as host:port.
    cache = NetworkAddress.parse(CacheInternal.net.getGlobalUid());
  }

  static void send(int type, Message m) throws Exception {
    byte[] data = GroupPacket.toBytes(new GroupPacket(0, new Task(type, m, CacheInternal.defaultCtx)));
    peer.send(new DatagramPacket(data, data.length, cache.getInetAddress(), cache.getPort()));
  }

  /**
   * The next task of the type the cache sends to the peer
   */
  static Task receive(int type) throws Exception {
    while (true) {
      // 65536 bytes is more than any UDP datagram can carry, and fromBytes reads only
      // p.getLength() of them.
      DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
      peer.receive(p);
      Task t = (Task)((GroupPacket)GroupPacket.fromBytes(p.getData(), p.getLength())).getMessage();
      // Tasks of other types, such as repeated CACHEWATCH heartbeats, are discarded here and are
      // lost to later calls.
      if (t.taskType == type)
        return t;
    }
  }

  static void join() throws Exception {
    // A CACHEWATCH with no info announces the peer, and waitFor polls for about five seconds until
    // the cache reports it alive.
    send(Task.CACHEWATCH, null);
    LoadTest.waitFor(() -> CacheInternal.net.isAlive(peerUid));
  }

  @Test
  public void membersJoinAndHeartbeat() throws Exception {
    // The cache's own CACHEWATCH carries null info. Once the peer joins, the cache counts two
    // members.
    assertNull(receive(Task.CACHEWATCH).info);
    join();
    assertEquals(2, CacheInternal.net.members().size());
  }

  @Test
  public void clusterInvalidateReachesTheOtherMember() throws Exception {
    join();
    CacheAccess ca = CacheAccess.getAccess();
    ca.put("k", "v");
    ca.invalidate("k");
    assertFalse(ca.isPresent("k"));
    Message m = (Message)receive(Task.INVALIDATE).info;
    assertEquals("k", m.qualifier);
    assertEquals(CacheAccess.getDefRegionName(), m.cacheName);
    // Until the peer answers the INVALIDATE, waitForResponse times out. A RESPOND carrying the
    // same messageId then lets it return.
    try {
      ca.waitForResponse(100);
      fail("no reply yet");
    }
    catch (TimeoutException ex) {
    }
    send(Task.RESPOND, new Message(m.messageId, peerUid, 0, null, null, null));
    ca.waitForResponse(3000);

    // cancelResponse drops the wait for the destroy just sent, so waitForResponse(0) has nothing
    // to wait for.
    ca.destroy("gone");
    ca.cancelResponse();
    ca.waitForResponse(0);
  }

  @Test
  public void aMemberInvalidatesAndDestroysHere() throws Exception {
    join();
    CacheAccess ca = CacheAccess.getAccess();
    ca.put("i", "v");
    ca.put("d", "v");
    send(Task.INVALIDATE, new Message(77, peerUid, 0, null, ca.getRegionName(), "i"));
    assertEquals(77, ((Message)receive(Task.RESPOND).info).messageId);
    send(Task.DESTROY, new Message(78, peerUid, 0, null, ca.getRegionName(), "d"));
    Message reply = (Message)receive(Task.RESPOND).info;
    assertEquals(78, reply.messageId);
    // The reply carries the request's id and names this cache as its sender.
    assertEquals(CacheInternal.net.getGlobalUid(), reply.senderId);
    assertFalse(ca.isPresent("i"));
    assertNull(CacheHandle.find("d", ca.getRegionName()));
  }

  @Test
  public void aPacketDroppedBeforeTheCacheRunsDoesNotHoldBackItsSender() throws Exception {
    join();
    String region = CacheAccess.getDefRegionName();
    CacheAccess.getAccess().put("s", "v");
    // With the low bit of flags cleared, the DESTROY is expected to be dropped. The sleep and the
    // wait let that task finish, with no task queued and no worker busy, before the bit is set
    // again, and s must still exist afterwards.
    CacheInternal.flags &= ~1;
    send(Task.DESTROY, new Message(79, peerUid, 0, null, region, "s"));
    Thread.sleep(300);
    LoadTest.waitFor(() -> TaskQ.getInstance().count == 0 && ThreadPool.getAcceptPriority() == 0);
    CacheInternal.flags |= 1;
    assertNotNull(CacheHandle.find("s", region));
    // A later DESTROY from the same sender must still be applied and answered with its own id, 80.
    send(Task.DESTROY, new Message(80, peerUid, 0, null, region, "s"));
    LoadTest.waitFor(() -> CacheHandle.find("s", region) == null);
    assertEquals(80, ((Message)receive(Task.RESPOND).info).messageId);
  }

  @Test
  public void aReplyBeforeItsRequestIsRegisteredIsKept() throws Exception {
    join();
    // An id 1000 beyond the current sequence has not been issued yet. Its reply arrives before
    // register, and await must still return it.
    long id = CacheInternal.getSeqId() + 1000;
    send(Task.RESPOND, new Message(id, peerUid, 0, null, null, null));
    Thread.sleep(200);
    Vector members = new Vector();
    members.addElement(peerUid);
    CacheInternal.respQ.register(id, this, members);
    assertNotNull(CacheInternal.respQ.await(id, 3000));
  }

  @Test
  public void aSilentMemberIsDroppedAndNotWaitedFor() throws Exception {
    join();
    CacheAccess ca = CacheAccess.getAccess();
    // The peer never answers. It must be dropped as not alive, and the 20-second wait must end
    // within 10 seconds.
    ca.invalidate("w");
    long start = System.currentTimeMillis();
    ca.waitForResponse(20000);
    assertFalse(CacheInternal.net.isAlive(peerUid));
    assertTrue(System.currentTimeMillis() - start < 10000);
  }
}
