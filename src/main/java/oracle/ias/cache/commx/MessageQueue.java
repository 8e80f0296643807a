package oracle.ias.cache.commx;

/**
 * Where a GroupChannel puts what it receives.
 */
public interface MessageQueue {

  /**
   * @param info a PlainMessage
   * @param arg the argument the channel was given for its queue
   */
  void enqueue(Object info, Object arg);
}
