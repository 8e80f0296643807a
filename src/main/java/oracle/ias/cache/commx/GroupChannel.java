package oracle.ias.cache.commx;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A member of a group of processes on UDP. It sends GroupPackets to one member or to its whole
 * view, itself included, and receives them on its own thread into a MessageQueue as PlainMessage
 * type 0. The view holds every member heard from: one first heard from joins it, one silent for a
 * number of tick rounds is dropped, and each change is queued as PlainMessage type 1.
 */
public class GroupChannel implements Runnable {

  private static final Logger logger = Logger.getLogger("oracle.ias.cache.commx.GroupChannel");

  private final DatagramSocket socket;
  private final NetworkAddress me;
  private final MessageQueue queue;
  private final Object queueArg;
  private final Vector view = new Vector();
  // NetworkAddress -> Integer: tick rounds since each other member was last heard from
  private final Hashtable silent = new Hashtable();
  private int vid = 0;

  /**
   * Binds local (port 0 takes a free port) and starts receiving.
   */
  public GroupChannel(NetworkAddress local, MessageQueue queue, Object queueArg)
    throws GroupException {
    try {
      socket = new DatagramSocket(local.getPort(), local.getInetAddress());
    }
    catch (IOException ex) {
      throw new GroupException("cannot bind " + local, ex);
    }
    me = new NetworkAddress(socket.getLocalAddress(), socket.getLocalPort());
    this.queue = queue;
    this.queueArg = queueArg;
    view.addElement(me);
    Thread t = new Thread(this, "GroupChannel " + me);
    t.setDaemon(true);
    t.start();
  }

  public NetworkAddress getLocalAddress() {
    return me;
  }

  public synchronized Vector getView() {
    return new Vector(view);
  }

  /**
   * @param to one member, or null for the whole view
   */
  public void send(Serializable msg, NetworkAddress to) throws GroupException {
    byte[] data = GroupPacket.toBytes(new GroupPacket(vid, msg));
    Vector targets = to == null ? getView() : new Vector();
    if (to != null)
      targets.addElement(to);
    for (Enumeration e = targets.elements(); e.hasMoreElements(); ) {
      NetworkAddress a = (NetworkAddress)e.nextElement();
      try {
        socket.send(new DatagramPacket(data, data.length, a.getInetAddress(), a.getPort()));
      }
      catch (IOException ex) {
        throw new GroupException("cannot send to " + a, ex);
      }
    }
  }

  /**
   * Ends a round: drops the members not heard from for the given number of rounds.
   */
  public synchronized void tick(int rounds) {
    Vector old = new Vector(view);
    for (Enumeration e = silent.keys(); e.hasMoreElements(); ) {
      Object a = e.nextElement();
      int n = ((Integer)silent.get(a)).intValue() + 1;
      silent.put(a, Integer.valueOf(n));
      if (n >= rounds) {
        silent.remove(a);
        view.removeElement(a);
      }
    }
    if (view.size() != old.size())
      changed(old);
  }

  private void changed(Vector old) {
    vid++;
    queue.enqueue(new PlainMessage(1, new GroupViewChange(old, new Vector(view))), queueArg);
  }

  private synchronized void heard(NetworkAddress from) {
    if (from.equals(me))
      return;
    silent.put(from, Integer.valueOf(0));
    if (!view.contains(from)) {
      Vector old = new Vector(view);
      view.addElement(from);
      changed(old);
    }
  }

  public void run() {
    byte[] buf = new byte[65536];
    while (!socket.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        GroupPacket gp = (GroupPacket)GroupPacket.fromBytes(p.getData(), p.getLength());
        NetworkAddress from = new NetworkAddress(p.getAddress(), p.getPort());
        gp.received(from, from.equals(me));
        heard(from);
        queue.enqueue(new PlainMessage(0, gp), queueArg);
      }
      catch (Exception ex) {
        if (logger.isLoggable(Level.INFO))
          logger.log(Level.INFO, "[CMg] GroupChannel discards a packet", ex);
      }
    }
  }
}
