package oracle.ias.cache.commx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One datagram between group members: a serialized message and the view id of its sender. The
 * receiving channel sets where it came from.
 */
public class GroupPacket implements Serializable {

  private final int vid;
  private final byte[] message;
  private transient NetworkAddress source;
  private transient boolean fromMyself;

  public GroupPacket(int vid, Serializable message) throws GroupException {
    this.vid = vid;
    this.message = toBytes(message);
  }

  /**
   * The message, read anew at each call
   */
  public Object getMessage() throws GroupException {
    return fromBytes(message, message.length);
  }

  public int getVid() {
    return vid;
  }

  public NetworkAddress getSourceAddress() {
    return source;
  }

  public boolean isFromMyself() {
    return fromMyself;
  }

  /**
   * This channel keeps no record of which members received a packet.
   */
  public Object getReceiptTracker() {
    return null;
  }

  /**
   * This channel attaches no files to packets.
   */
  public String getAttachedFileName() {
    return null;
  }

  void received(NetworkAddress source, boolean fromMyself) {
    this.source = source;
    this.fromMyself = fromMyself;
  }

  public String toString() {
    return "GroupPacket from " + source + " vid=" + vid;
  }

  public static byte[] toBytes(Serializable obj) throws GroupException {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(buf);
      out.writeObject(obj);
      out.close();
      return buf.toByteArray();
    }
    catch (IOException ex) {
      throw new GroupException("cannot write " + obj, ex);
    }
  }

  public static Object fromBytes(byte[] data, int length) throws GroupException {
    try {
      return new ObjectInputStream(new ByteArrayInputStream(data, 0, length)).readObject();
    }
    catch (IOException | ClassNotFoundException ex) {
      throw new GroupException("cannot read a packet", ex);
    }
  }
}
