package oracle.ias.cache.commx;

/**
 * What a GroupChannel delivers: type 0 holds a GroupPacket, type 1 a GroupViewChange.
 */
public class PlainMessage {

  private final int type;
  private final Object info;

  public PlainMessage(int type, Object info) {
    this.type = type;
    this.info = info;
  }

  public int getType() {
    return type;
  }

  public Object getMessageInfo() {
    return info;
  }

  public String toString() {
    return "type=" + type + " " + info;
  }
}
