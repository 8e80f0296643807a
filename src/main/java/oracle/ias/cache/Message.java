package oracle.ias.cache;

import java.io.Serializable;

/**
 * A request between cache members, or the reply to one.
 */
class Message implements Serializable {

  /** the request this is or answers, numbered by the requesting member */
  long messageId;
  /** the global uid of the member that sent it */
  String senderId;
  long objectType;
  /** what failed at the member that replies */
  Exception exception;
  /** the region */
  String cacheName;
  /** the object's name in a request; the value found in a search reply */
  Object qualifier;

  Message(long messageId, String senderId, long objectType, Exception exception,
          String cacheName, Object qualifier) {
    this.messageId = messageId;
    this.senderId = senderId;
    this.objectType = objectType;
    this.exception = exception;
    this.cacheName = cacheName;
    this.qualifier = qualifier;
  }

  public String toString() {
    return "id=" + messageId + " from " + senderId + " " + cacheName + "/" + qualifier;
  }
}
