package oracle.ias.cache;

/**
 * A request that carries a value to store at a member.
 */
class UpdateMessage extends Message {

  /** the value */
  Object updateObj;
  /** the group the object goes into where it is new */
  String groupName;

  UpdateMessage(long messageId, String senderId, String cacheName, Object qualifier,
                String groupName, Object updateObj) {
    super(messageId, senderId, 0, null, cacheName, qualifier);
    this.groupName = groupName;
    this.updateObj = updateObj;
  }
}
