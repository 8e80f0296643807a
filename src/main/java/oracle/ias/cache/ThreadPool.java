package oracle.ias.cache;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * The workers that run the tasks of the TaskQ.
 */
class ThreadPool {

  static final int WORKERS = 3;

  private static final AtomicInteger busy = new AtomicInteger();

  /**
   * The number of workers running a task now. TaskQ delivers fewer kinds of task the higher it is.
   */
  static int getAcceptPriority() {
    return busy.get();
  }

  static void start() {
    for (int i = 0; i < WORKERS; i++) {
      Thread t = new Thread(ThreadPool::work, "cache worker " + i);
      t.setDaemon(true);
      t.start();
    }
  }

  private static void work() {
    TaskQ q = TaskQ.getInstance();
    Task task;
    while ((task = q.getTask()) != null) {
      busy.incrementAndGet();
      try {
        task.execute();
      }
      catch (Throwable ex) {
        CacheInternal.logger.log(Level.SEVERE, "[CMg] " + task, ex);
      }
      finally {
        busy.decrementAndGet();
        // a task held back while this worker was busy may pass now
        q.wakeup();
      }
    }
  }
}
