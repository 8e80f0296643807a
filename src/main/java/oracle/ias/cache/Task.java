package oracle.ias.cache;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.GroupViewChange;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.PlainMessage;

/**
 * Task class which contains the basic actions in the Cache Manager.
 *
 * Task as a Message
 * Each Group Member sends Task packets to each other and process them.
 *
 * RESPOND : a response, reply to certain task
 * INVALIDATE : invalidate a single cache object
 * UPDATE : update a cache object
 * DISKUPDATE : update an object remotely
 * TODISK : spool an object to disk
 * NETSEARCH : search objects from the network
 * SEARCHRESULT : search result - object updated or null
 * GETLOCK
 * RESPLOCK
 * NEWVIEW
 * SEARCHRESULTLIST : search a list of objects
 * CACHEWATCH
 * DISKSEARCH
 * FLUSH
 * CLEANLOCK
 * DISABLE
 * ENABLE
 * DISKMAP
 * NETSEARCHLIST : Search multiple objects from network
 *
 */

class Task implements Serializable {

  /**
   * Tasks travel serialized between group members, so changing this breaks exchange with members
   * that still use the current value.
   */
  static final long  serialVersionUID = 8570680506499807241L;
  static final String LOGGER_NAME = "oracle.ias.cache.Task";

  /**
   * Task Types
   *
   * RESPOND - a response to a request
   */
  static final int  RESPOND = 1;
  static final int  INVALIDATE = 2;
  static final int  UPDATE = 3;
  static final int  TODISK = 5;
  static final int  DISKUPDATE = 6;
  /**
   * NETSEARCH - get object from remote cache
   */
  static final int  NETSEARCH = 7;
  static final int  SEARCHRESULT = 8;
  static final int  GETLOCK = 9;
  static final int  RESPLOCK = 10;
  /**
   * NEWVIEW - the group view changed
   */
  static final int  NEWVIEW = 11;
  static final int  SEARCHRESULTLIST = 12;
  /**
   * CACHEWATCH -
   * A cache member wants to watch another member's start.
   */
  static final int  CACHEWATCH = 13;
  /**
   * Force to search the disk for a key for this cache member
   */
  static final int  DISKSEARCH = 14;
  /**
   * Force to spool and then flush out all the cache
   */
  static final int  FLUSH = 15;
  /**
   * Remove the lock file if no one holds the lock
   */
  static final int  CLEANLOCK = 16;
  /**
   * Enable or disable a cache instance
   */
  static final int  DISABLE = 17;
  static final int  ENABLE = 18;
  /**
   * rebuild a cache disk value on demand
   */
  static final int  DISKMAP = 19;
  static final int  REMOTEUPDATE = 20;
  /**
   * REMOTEREQUEST -
   * A remote value is requested
   */
  static final int  REMOTEREQUEST = 21;
  /**
   * NETSEARCHLIST - get a list of objects from remote cache
   */
  static final int  NETSEARCHLIST = 22;

  /**
   * ASYNCLOAD - asynchronously load an object
   */
  static final int  ASYNCLOAD = 31;

  /**
   * INVOBJEVENT - Task for invalidate object listener
   */
  static final int  INVOBJEVENT = 32;
  /**
   * DESTROY - Task for destroy an object
   */
  static final int  DESTROY = 33;

  /**
   * OBJEVENT - an object event to send to the event listener
   */
  static final int  OBJEVENT = 34;

  /**
   * GROUPMESSAGE - a message from group
   */
  static final int  GROUPMESSAGE = 41;

  /**
   * DEATHDETECTION - check for dead cluster nodes
   */
  static final int  DEATHDETECTION = 51;

  // task to free disk space
  static final int  CLEANDISK = 52;

  /**
   * This constant represents the size of TASK_NAMES
   */
  static final int TASK_MAX_INDEX = CLEANDISK + 1;
  /**
   * Task names indexed by task type
   */
  static final String[] TASK_NAMES = new String[TASK_MAX_INDEX];

  static {
    // The array is TASK_MAX_INDEX = 53 long. A type code above CLEANDISK must grow it, or this
    // initializer throws. Unused codes such as 4 stay null.
    TASK_NAMES[RESPOND] = "RESPOND";
    TASK_NAMES[INVALIDATE] = "INVALIDATE";
    TASK_NAMES[UPDATE] = "UPDATE";
    TASK_NAMES[TODISK] = "TODISK";
    TASK_NAMES[DISKUPDATE] = "DISKUPDATE";
    TASK_NAMES[NETSEARCH] = "NETSEARCH";
    TASK_NAMES[SEARCHRESULT] = "SEARCHRESULT";
    TASK_NAMES[GETLOCK] = "GETLOCK";
    TASK_NAMES[RESPLOCK] = "RESPLOCK";
    TASK_NAMES[NEWVIEW] = "NEWVIEW";
    TASK_NAMES[SEARCHRESULTLIST] = "SEARCHRESULTLIST";
    TASK_NAMES[CACHEWATCH] = "CACHEWATCH";
    TASK_NAMES[DISKSEARCH] = "DISKSEARCH";
    TASK_NAMES[FLUSH] = "FLUSH";
    TASK_NAMES[CLEANLOCK] = "CLEANLOCK";
    TASK_NAMES[DISABLE] = "DISABLE";
    TASK_NAMES[ENABLE] = "ENABLE";
    TASK_NAMES[DISKMAP] = "DISKMAP";
    TASK_NAMES[REMOTEUPDATE] = "REMOTEUPDATE";
    TASK_NAMES[REMOTEREQUEST] = "REMOTEREQUEST";
    TASK_NAMES[NETSEARCHLIST] = "NETSEARCHLIST";
    TASK_NAMES[ASYNCLOAD] = "ASYNCLOAD";
    TASK_NAMES[INVOBJEVENT] = "INVOBJEVENT";
    TASK_NAMES[DESTROY] = "DESTROY";
    TASK_NAMES[OBJEVENT] = "OBJEVENT";
    TASK_NAMES[GROUPMESSAGE] = "GROUPMESSAGE";
    TASK_NAMES[DEATHDETECTION] = "DEATHDETECTION";
    TASK_NAMES[CLEANDISK] = "CLEANDISK";
  }

  /**
   * taskType and info are restored by deserialization. The fields marked transient below are not.
   */
  int taskType;
  Object info;
  /**
   * Task ID
   * ID is used to uniquely identify a task
   */
  long id;
  /**
   * Maximum wait time
   */
  long maxWaitTime;
  //
  // set only when the Message is received
  //
  transient NetworkAddress replyAddr;
  transient Object receivedVector;
  transient int viewId;

  /**
   * Links
   */
  transient Task prev, next;
  /**
   * Whether this is a session task
   */
  transient boolean session;
  /**
   * ctx and logger are null after deserialization until setCacheCtx is called. TaskQ logging
   * dereferences ctx, so every queued task needs it set.
   */
  transient CacheCtx ctx;
  transient Logger logger;
  /**
   * Is from this member
   */
  transient boolean self;
  /**
   * When a task is created, we record the reason
   */
  int reason;

  /**
   * Requires a non-null cacheCtx, which supplies the logger.
   */
  Task(int taskType, Object info, CacheCtx cacheCtx) {
    this.taskType = taskType;
    this.info = info;
	id = 0;
    session = false;
	self = false;
    maxWaitTime = 0;
    this.ctx = cacheCtx;
    this.reason = 0;
    this.logger = this.ctx.getLogger(LOGGER_NAME);
  }

  Task(int taskType, Object info, CacheCtx cacheCtx, int reason) {
    this.taskType = taskType;
    this.info = info;
    id = 0;
    session = false;
    self = false;
    maxWaitTime = 0;
    this.ctx = cacheCtx;
    this.reason = reason;
    this.logger = this.ctx.getLogger(LOGGER_NAME);
  }

  /**
   * Leaves ctx and logger null, so setCacheCtx must be called before queuing or executing.
   */
  Task(int taskType, Object info, int reason) {
    this.taskType = taskType;
    this.info = info;
    id = 0;
    session = false;
    self = false;
    maxWaitTime = 0;
    this.reason = reason;
  }

  Task(int taskType, Object info, boolean isSession) {
    this.taskType = taskType;
    this.info = info;
    id = 0;
    session = isSession;
    maxWaitTime = 0;
    this.reason = 0;
  }

  /**
   * maxWaitTime and self keep their defaults of 0 and false.
   */
  Task(int taskType, Object info, long id) {
    this.taskType = taskType;
    this.info = info;
    this.id = id;
    session = false;
    this.reason = 0;
  }

  Task(int taskType, Object info, long id, int reason) {
    this.taskType = taskType;
    this.info = info;
    this.id = id;
    session = false;
    this.reason = reason;
  }

  void setCacheCtx(CacheCtx cacheCtx) {
    this.ctx = cacheCtx;
    this.logger = this.ctx.getLogger(LOGGER_NAME);
  }

  /*
   * Execute the task in the consumer thread
   */
  void execute() throws CacheException {
    CacheHandle handle = null;
    try {
      // Tasks run only while bit 0 of CacheInternal.flags is set; the finally still ends the
      // delivery of one that does not run.
      if ( (CacheInternal.flags & 1) == 0 )
        return;
      if ( logger.isLoggable(Level.FINEST) )
        logger.log(Level.FINEST, "[CMg] execute: " + this);
      if ( taskType == GROUPMESSAGE) {
        PlainMessage pmsg = (PlainMessage)info;
        Net net = ctx.getNet();
        switch (pmsg.getType() ) {
          // Type 0 carries a packet holding a serialized Task, and type 1 carries a view change.
          case 0:
            GroupPacket gp = (GroupPacket)pmsg.getMessageInfo();
            Task msg = (Task)gp.getMessage();
            // set current Task necessary info
            msg.replyAddr = gp.getSourceAddress();
            msg.self = gp.isFromMyself();
            msg.receivedVector = gp.getReceiptTracker();
            msg.viewId = gp.getVid();
            msg.setCacheCtx(ctx);
            if ( msg.info instanceof UpdateMessage ) {
              UpdateMessage um = (UpdateMessage)msg.info;
              // For object types with any of these bits set, the value travels as a file attached
              // to the packet, and updateObj takes its name.
              if ( (um.objectType & 0x2001000L) != 0) {
                um.updateObj = gp.getAttachedFileName();
              }
            }
            net.receive(msg);
            break;
          case 1:
            GroupViewChange gvc = (GroupViewChange)pmsg.getMessageInfo();
            net.resetView(gvc.getOldView(),gvc.getNewView());
            break;
        }
      }
      else {
        switch (taskType) {
          case SEARCHRESULT:
          case SEARCHRESULTLIST:
            UpdateMessage updateMsg = (UpdateMessage)info;
            // When the response queue does not take the record, the task goes back on the async
            // queue for another try. The yield lets other threads run first.
            if ( !CacheInternal.respQ.record(updateMsg.messageId,
                                      updateMsg.senderId,
                                      (int)(updateMsg.objectType),
                                      updateMsg.exception,
                                      updateMsg.cacheName,
                                      updateMsg.qualifier))
            {
              CacheInternal.asyncTaskQ.putTask(this);
              Thread.yield();
            }
            break;
          case RESPLOCK:
            Message msg = (Message)info;
            if ( !CacheInternal.respQ.awaitOwnership(msg.messageId,
                                              msg.senderId,
                                              self,
                                              (int)(msg.objectType)) )
             {
              CacheInternal.asyncTaskQ.putTask(this);
              Thread.yield();
            }
            break;
          case RESPOND:
            Message msg2 = (Message)info;
            if ( !CacheInternal.respQ.record(msg2.messageId,
                                      msg2.senderId,
                                      (int)(msg2.objectType),
                                      msg2.exception,
                                      msg2.cacheName,
                                      msg2.qualifier))
            {
              CacheInternal.asyncTaskQ.putTask(this);
              Thread.yield();
            }
            break;
          case ASYNCLOAD:
            handle = ctx.getHandle();
            handle.asyncLoad((ObjectReq)info);
            break;
          case INVALIDATE:
            handle = ctx.getHandle();
            handle.invalidate(id,false, false, false, reason);
            break;
          case DESTROY:
            handle = ctx.getHandle();
            handle.invalidate(id,false,true, false, reason);
            break;
          // info must be a CacheEvent whose listener is set.
          case OBJEVENT:
            ((CacheEvent)info).listener.handleEvent((CacheEvent)info);
            break;
          case TODISK:
            handle = ctx.getHandle();
            handle.spoolDisk((Mdslot)info);
            break;
          case CLEANLOCK:
            if ( ctx.getDiskManager() != null )
              ctx.getDiskManager().cleanLock();
            break;
          case DEATHDETECTION:
            CacheInternal.deathDetect();
            break;
          case CLEANDISK:
            CacheInternal.freeDisk();
        }
      }
    }
    catch (Exception ex) {
      // Exceptions and Errors from a task are only logged, never rethrown, so the finally block
      // always runs.
      logger.log(Level.SEVERE, "[CMg] ", ex);
    }
    catch (Error err) {
      logger.log(Level.SEVERE, "[CMg] ", err);
    }
    finally {
      if ( handle != null )
        ctx.releaseHandle(handle);
      // Clears the sender or view-change marker set by startDeliver and wakes a consumer if tasks
      // remain. It has no effect on non-group tasks.
      TaskQ.getInstance().endDeliver(this);
    }
  }

  void setWaitTime(long wt) {
    maxWaitTime = wt;
  }

  /**
   * Reuses this task for another type and payload. id, reason and the links are kept.
   */
  void update(int taskType, Object info) {
    this.taskType = taskType;
    this.info = info;
  }

  String getName() {
    // Codes inside the range that were never assigned still give null here.
    if (( taskType >= 0) && (taskType < TASK_MAX_INDEX)) {
      return  TASK_NAMES[taskType];
    }

    return "Unknown";
  }


  /**
   * Return the reason recorded for this task
   */
  int getReason() {
    return reason;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("taskType=");
    buf.append(getName());
    // info may be null.
    if ( info != null ) {
      buf.append(", info=");
      buf.append(info.toString());
    }
    return buf.toString();
  }
}
