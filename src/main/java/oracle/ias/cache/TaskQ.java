/*
 * Holds one shared queue of Task objects as a doubly linked list guarded by the queue's own
 * monitor. It is fed by enqueue from the group layer and by putTask. Consumer threads call
 * getTask, which scans from the head for the first task deliverable at the thread's accept
 * priority, unlinks it and marks it as in delivery. Task.execute calls endDeliver when done, which
 * clears that mark and wakes another consumer. A packet in delivery keeps its source in dMap and a
 * view change sets dViewChange, so ordinary packets from one source, and view changes, go out one
 * at a time.
 */
package oracle.ias.cache;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.PlainMessage;

/**
 * TaskQ - queue of tasks
 *
 */

class TaskQ implements MessageQueue {

  static final String LOGGER_NAME = "oracle.ias.cache.TaskQ";

  /**
   * Created lazily by getInstance; rest sets it back to null so the next getInstance builds a
   * fresh queue.
   */
  private static TaskQ tq = null;

  private static long seqId = 0; // for debug use
  /**
   * head and tail are null together when the queue is empty; count tracks the linked tasks, and
   * endDeliver reads it to decide whether to wake a consumer.
   */
  Task head, tail;
  int count;

  /**
   * Source addresses of group packets now in delivery. Response packets pass even when their
   * source is listed, so an address can appear more than once; removeElement drops one occurrence
   * per finished delivery.
   */
  Vector dMap;
  /* is view changing now */
  boolean dViewChange;
  boolean iamworking;

  private byte [] t_lock = new byte[0];
  private Logger logger_;

  private TaskQ() {
    head = null;
    tail = null;
    count = 0;
    dMap = new Vector();
    dViewChange = false;
    iamworking = true;
    logger_ = Logger.getLogger(LOGGER_NAME);
  }

  static synchronized TaskQ getInstance() {
    if ( tq == null )
      tq = new TaskQ();
    return tq;
  }

  /**
   * Wait for a deliverable task and remove it from the queue
   */
  synchronized Task getTask() {
    Task dt = null;
    while (iamworking) {
      // Read again on every pass, so the scan after a wakeup uses the current value.
      int priority = ThreadPool.getAcceptPriority();
      do {
        // Starting from null takes the head, then each step follows next. The first deliverable
        // task is marked and unlinked while the monitor is held, so no other consumer can take it.
        dt = dt == null ? head : dt.next;
        if (dt != null && isDeliverable(dt, priority)) {
          startDeliver(dt);
          dequeue(dt);
          break;
        }
        else if (dt != null && shouldLog(dt, Level.FINEST)) {
          log(dt, new StringBuffer().append("[Mem]  Task ID: ")
              .append(dt.id).append(" is not ").append("deliverable. Priority=")
              .append(priority)
              .toString(), Level.FINEST);
        }
      }
      while (dt != null);
      // dt is null only when the scan reached the end with nothing deliverable; wait(0) then
      // blocks until enqueue, endDeliver or wakeupAll notifies.
      if (dt != null) {
        break;
      }
      waitForWork(0);
      if (head != null && shouldLog(head, Level.FINEST)) {
        log(head, new StringBuffer().append("[CMg] ")
            .append(Thread.currentThread().getName()).append(" is notified by TASK ID: ")
            .append(head.id).toString(), Level.FINEST);
      }
    }
    // Null is returned only when iamworking was false before any task was found.
    return dt;
  }

  synchronized Task dequeue() {
    Task ret;
    if (head == null)
      return null;
    ret = head;
    head = head.next;
    if (head != null)
      head.prev = null;
    else
      tail = null;
    count--;
    return ret;
  }

  synchronized void dequeue(Task ret) {
    if (ret == null) {
      return;
    }
    // A task with no predecessor is the head, so head removal also clears tail when it was the
    // only task.
    if (ret.prev == null) {
      dequeue();
    }
    else if (ret.next == null) {
      tail = ret.prev;
      tail.next = null;
      count--;
    }
    else {
      ret.prev.next = ret.next;
      ret.next.prev = ret.prev;
      count--;
    }
  }

  /**
   * Appends an already built task at the tail by the same path as enqueue.
   */
  synchronized void putTask(Task newTask) {
    enqueue(newTask, null);
  }

  /**
   * add a task to Queue, in FIFO order
   *
   * @param info
   * The task or PlainMessage to enqueue
   *
   * @param cacheCtx
   * The cache context used when info is a PlainMessage
   *
   */
  public synchronized void enqueue(Object info, Object cacheCtx) {
    // info must be a PlainMessage, with a CacheCtx passed as cacheCtx, or a Task.
    Task newTask = null;
    if (info instanceof PlainMessage) {
      newTask = new Task(Task.GROUPMESSAGE, info, (CacheCtx)cacheCtx);
    }
    else
    if (info instanceof Task) {
      newTask = (Task)info;
    }

    // Appending at the tail keeps FIFO order, though getTask may hand out a later task first when
    // earlier ones are not deliverable.
    if (head == null) {
      head = newTask;
      head.prev = null;
    }
    else {
      tail.next = newTask;
      newTask.prev = tail;
    }
    newTask.next = null;
    tail = newTask;
    count++;
    if (shouldLog(newTask, Level.FINEST))
      log(newTask,
          new StringBuffer().append(
          "[CMg] Enqueued: ")
          .append(newTask)
          .toString(), Level.FINEST);
    // One consumer is woken, since one task was added.
    wakeup();
  }

  /**
   * Wait for a new task
   */
  synchronized void waitForWork(int timeout) {
    try {
      wait(timeout);
    }
    catch (InterruptedException ex) {}
  }

  /**
   * wakeup a sleeping consumer thread
   */
  synchronized void wakeup() {
    notify();
  }

  /**
   * wakeup all sleeping consumer threads
   */
  synchronized void wakeupAll() {
    notifyAll();
  }

  /**
   * Drops every queued task at once; dMap and dViewChange stay as they are, so deliveries in
   * progress still end normally.
   */
  synchronized void flush() {
    head = null;
    tail = null;
    count = 0;
  }

  /**
   * Only group messages are tracked: a view change (type 1) sets dViewChange, a packet (type 0)
   * adds its source to dMap, and other types change neither.
   */
  synchronized void startDeliver(Task dt) {
    if (dt.taskType != Task.GROUPMESSAGE)
      return;

    PlainMessage pmsg = (PlainMessage)dt.info;
    if (pmsg.getType() == 1)
      dViewChange = true;
    else
    if (pmsg.getType() == 0) {
      GroupPacket gp = (GroupPacket)pmsg.getMessageInfo();
      dMap.addElement(gp.getSourceAddress());
    }
    if (shouldLog(dt, Level.FINEST)) {
      seqId++;
      log(dt, new StringBuffer().append(
          "[CMg] ").append(Thread.currentThread().getName()).append(
          " DeliverId=").append(seqId)
          .append(" start delivery ").append(" TASK: ")
          .append(dt).append(", dMap: ").append(dMap).toString(),
          Level.FINEST);
    }
  }

  synchronized void endDeliver(Task dt) {
    if (dt.taskType != Task.GROUPMESSAGE)
      return;
    PlainMessage pmsg = (PlainMessage)dt.info;
    if (pmsg.getType() == 1)
      dViewChange = false;
    else
    if (pmsg.getType() == 0) {
      GroupPacket gp = (GroupPacket)pmsg.getMessageInfo();
      dMap.removeElement(gp.getSourceAddress());
    }

    // A task passed over while this one was in delivery may now be deliverable, so a consumer is
    // woken to scan again.
    if (count > 0) // should check to wake up
      wakeup();
    if (shouldLog(dt, Level.FINEST)) {
      log(dt, new StringBuffer().append("[CMg] ").append(Thread.currentThread()
          .getName()).append(" DeliverId=").append(seqId).append(" End delivery ")
          .append(" TASK: ").append(dt).append(", dMap:").append(dMap)
          .toString(), Level.FINEST);
    }
  }

  /**
   * isDeliverable()
   * This function checks wether the messages is deliverable in the current
   * consumer thread. It is synchronized
   *
   */
  synchronized boolean isDeliverable(Task dt, int priority) {
    // Cleanup and response tasks are always deliverable; any other task that is not a group
    // message waits for a consumer whose priority is 0.
    if (dt.taskType != Task.GROUPMESSAGE) {
      if (dt.taskType == Task.CLEANLOCK ||
          dt.taskType == Task.SEARCHRESULT ||
          dt.taskType == Task.SEARCHRESULTLIST ||
          dt.taskType == Task.RESPOND ||
          dt.taskType == Task.RESPLOCK) {
        return true;
      }
      else {
        if (priority == 0)
          return true;
        else
          return false;
      }
    }

    PlainMessage pmsg = (PlainMessage)dt.info;
    // Type 2 messages pass at once, and a view change is held back while another view change is
    // being delivered.
    if (pmsg.getType() == 2)
      return true;

    if (pmsg.getType() == 1) {
      if (dViewChange)
        return false;
      else
        return true;
    }

    GroupPacket gp = (GroupPacket)pmsg.getMessageInfo();

    // Example: a non-response packet from a source in dMap is refused at any priority, and one
    // from a new source is refused by a consumer of priority 2 or more; response packets pass in
    // both cases.
    if (!isResponse(dt, gp)
        && (dMap.contains(gp.getSourceAddress())
        || priority > 1)) {
      if (shouldLog(dt, Level.FINEST))
        log(dt,
            new StringBuffer().append("[CMg] ").append(Thread.currentThread()
                .getName()).append(" not deliverable, priority=")
                .append(priority).append(", TASK: ").append(dt).append(", dMap=")
                .append(dMap).toString(), Level.FINEST);
      return false;
    }
    else
      return true;
  }

  // see if a message is a response
  private boolean isResponse(Task dt, GroupPacket gp) {
    Object obj = null, info = null;

    try {
      obj = gp.getMessage();
    }
    catch ( GroupException ex ) {
      if ( shouldLog(dt, Level.WARNING) )
        log(dt, new StringBuffer().append("[CMg] ")
            .append(Thread.currentThread().getName()).append(" Discard unknown packet ")
            .append(gp).toString(), Level.WARNING);
      // A packet whose message cannot be read counts as a non-response, so the source and priority
      // checks apply to it.
      return false;
    }
    if ( obj instanceof Task ) {
      Task m = (Task)obj;
      if ( m.taskType == Task.SEARCHRESULT || m.taskType == Task.RESPOND ||
           m.taskType == Task.RESPLOCK || m.taskType == Task.NETSEARCH ||
           m.taskType == Task.NETSEARCHLIST ||
           m.taskType == Task.REMOTEREQUEST ||
           m.taskType == Task.SEARCHRESULTLIST )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The logger is looked up through the task's context on each call; every log call follows a true
   * result from here, so log does not check for a missing logger.
   */
  private boolean shouldLog(Task task, Level level) {
    Logger logger = task.ctx.getLogger(LOGGER_NAME);
    if ( logger != null )
      return logger.isLoggable(level);
    return false;
  }

  private void log(Task task, String msg, Level level) {
    Logger logger = task.ctx.getLogger(LOGGER_NAME);
    logger.log(level, msg);
  }

  /**
   * Makes getTask stop looping and clears the singleton; a consumer leaves getTask after its
   * current wait or scan pass ends.
   */
  synchronized void rest() {
    iamworking = false;
    tq = null;
  }


}
