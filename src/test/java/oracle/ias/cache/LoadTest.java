/*
 * Exercises fault handlers, loading on a miss, expiry, events, object pools and the busy-worker
 * count, mostly each in its own region. Handlers are named to Attributes by class name, so they
 * are public static classes with no-argument constructors. Handler records each load as
 * name@context in the shared calls Vector, so tests can see whether a load ran and with which
 * context. waitFor polls a condition every 50 ms, up to 100 times or about five seconds, and then
 * asserts it; other test classes reuse it.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * Loading on a fault, expiry, events, pools and the workers that run tasks.
 */
public class LoadTest {

  /**
   * Shared by every Handler instance and test. The context shows as null when none was given.
   */
  static final Vector calls = new Vector();

  public static class Handler implements FaultHandler {
    public Object handleFault(Object name, Object context) {
      calls.addElement(name + "@" + context);
      // The name "null" makes the handler return null, so a test can check how a null load is
      // treated.
      return "null".equals(name) ? null : "loaded " + name;
    }
  }

  public static class RegionHandler implements FaultHandler {
    public Object handleFault(Object name, Object context) {
      return "region " + name;
    }
  }

  public static class Failing implements FaultHandler {
    public Object handleFault(Object name, Object context) throws Exception {
      throw new IllegalStateException("no " + name);
    }
  }

  static Attributes handler(Class c) {
    Attributes a = new Attributes();
    a.setFaultHandler(c.getName());
    return a;
  }

  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
      Thread.sleep(50);
    // The final check asserts, so a condition that is never met fails the test rather than
    // returning quietly.
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void faultHandlerLoadsWithTheContextAndCaches() throws Exception {
    CacheAccess ca = CacheAccess.getAccess("load", null, false);
    ca.defineObject("a", handler(Handler.class));
    // The first get runs the handler with context ctx, and the second must be served from the
    // cache. remove is true only if the load was recorded.
    assertEquals("loaded a", ca.get("a", "ctx"));
    assertEquals("loaded a", ca.get("a"));
    assertTrue(calls.remove("a@ctx"));
    ca.defineObject("null", handler(Handler.class));
    // A handler result of null comes back as null from get rather than as not found.
    assertNull(ca.get("null"));
    assertNull(ca.get("null"));
    assertTrue(calls.remove("null@null"));
    // Disabled and then invalidated, a must not reach the handler: get throws
    // ObjectNotFoundException and no a@null call appears.
    ca.disable("a");
    ca.invalidate("a");
    try {
      ca.get("a");
      fail("disabled object loaded");
    }
    catch (ObjectNotFoundException ex) {
    }
    assertFalse(calls.contains("a@null"));
  }

  @Test
  public void handlerComesFromTheGroupThenTheRegion() throws Exception {
    CacheAccess ca = CacheAccess.getAccess("inherit", handler(RegionHandler.class), false);
    ca.defineGroup("g", handler(Handler.class));
    // x is got through group g, so g's handler loads it. y has no group and falls back to the
    // region's handler, and loadList loads through g's handler too.
    assertEquals("loaded x", ca.get("x", "g", null));
    assertEquals("region y", ca.get("y"));
    ca.loadList(new Object[] {"l1", "l2"}, "g", null);
    assertTrue(ca.isPresent("l1") && ca.isPresent("l2"));
    assertEquals("loaded l2", ca.get("l2"));
  }

  @Test
  public void aHandlerThatFailsOrIsMissingReachesTheCaller() throws Exception {
    CacheAccess ca = CacheAccess.getAccess("fail", null, false);
    ca.defineObject("f", handler(Failing.class));
    Attributes missing = new Attributes();
    missing.setFaultHandler("no.such.Handler");
    ca.defineObject("m", missing);
    for (String name : new String[] {"f", "m"}) {
      try {
        // Both a handler that throws and a class name that cannot be loaded must reach the caller
        // as a CacheException other than ObjectNotFoundException.
        ca.get(name);
        fail(name);
      }
      catch (CacheException ex) {
        assertFalse(ex instanceof ObjectNotFoundException);
      }
    }
  }

  @Test
  public void preLoadAndAutoCreationLoadInTheBackground() throws Exception {
    CacheAccess ca = CacheAccess.getAccess("pre", null, false);
    Attributes auto = handler(Handler.class);
    // FAULT_AUTO_CREATION makes defineObject start a load in the background, so auto appears
    // without any get, while later, defined without it, stays absent.
    auto.setFaultMode(Cache.FAULT_AUTO_CREATION);
    ca.defineObject("auto", auto);
    ca.defineObject("later", handler(Handler.class));
    waitFor(() -> ca.isPresent("auto"));
    assertFalse(ca.isPresent("later"));
    ca.resetAttributes(handler(Handler.class));
    // preLoad uses the region handler set just before and passes c as the context.
    ca.preLoad("p", "c");
    waitFor(() -> ca.isPresent("p"));
    assertTrue(calls.contains("p@c"));
  }

  @Test
  public void expiryAndEventsReachTheListener() throws Exception {
    Vector events = new Vector();
    Attributes attrs = handler(Handler.class);
    // With a 200 ms absolute timeout, e expires with nothing touching it, while invalidate and
    // destroy give the other two events. Each event is recorded as source and id. After expiry,
    // get loads e again through the handler.
    attrs.setAbsTimeout(200);
    attrs.setCacheEventListener(e -> events.addElement(e.getSource() + " " + e.getId()));
    CacheAccess ca = CacheAccess.getAccess("exp", attrs, false);
    ca.put("e", "v");
    ca.put("i", "v");
    ca.put("d", "v");
    ca.invalidate("i");
    ca.destroy("d");
    waitFor(() -> events.size() == 3);
    assertTrue(events.contains("e " + CacheEvent.OBJECT_EXPIRED));
    assertTrue(events.contains("i " + CacheEvent.OBJECT_INVALIDATED));
    assertTrue(events.contains("d " + CacheEvent.OBJECT_DESTROYED));
    assertEquals("loaded e", ca.get("e"));
  }

  @Test
  public void acceptPriorityCountsTheBusyWorkers() throws Exception {
    // The listener holds a worker until release, so accept priority is expected to read 1 while it
    // runs and 0 after it. Waiting for 0 before invalidate keeps work left over from the put out
    // of the count.
    CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    Attributes attrs = new Attributes();
    attrs.setCacheEventListener(e -> {
      started.countDown();
      try {
        release.await();
      }
      catch (InterruptedException ex) {
      }
    });
    CacheAccess ca = CacheAccess.getAccess("busy", attrs, false);
    ca.put("k", "v");
    waitFor(() -> ThreadPool.getAcceptPriority() == 0);
    ca.invalidate("k");
    started.await();
    assertEquals(1, ThreadPool.getAcceptPriority());
    release.countDown();
    waitFor(() -> ThreadPool.getAcceptPriority() == 0);
  }

  static class Factory implements PoolInstanceFactory {
    /**
     * made both counts instances and numbers them, so the first instance created is 0.
     */
    int made;
    Vector destroyed = new Vector();

    public Object createInstance() {
      return Integer.valueOf(made++);
    }

    public void destroyInstance(Object instance) {
      destroyed.addElement(instance);
    }
  }

  @Test
  public void poolsHandOutGrowAndTakeBack() throws Exception {
    CacheAccess ca = CacheAccess.getAccess();
    Factory f = new Factory();
    // With minimum 1 and maximum 2, one instance is made at creation and three exist after two
    // gets. Destroying the pool must pass all three to destroyInstance.
    ca.createPool("pool", f, null, 1, 2);
    assertEquals(1, f.made);
    PoolAccess pa = ca.getPool("pool");
    assertEquals(0, pa.get());
    assertNotNull(pa.get());
    assertEquals(3, f.made);
    pa.close();
    ca.destroy("pool");
    assertEquals(3, f.destroyed.size());

    Attributes fixed = new Attributes();
    // With FAULT_AUTO_CREATION this pool gives out only its one instance, and a second get returns
    // null. After close the instance can be got again through a new access.
    fixed.setFaultMode(Cache.FAULT_AUTO_CREATION);
    ca.createPool("fixed", new Factory(), fixed, 1, 5);
    PoolAccess fa = ca.getPool("fixed");
    assertNotNull(fa.get());
    assertNull(fa.get());
    fa.close();
    assertNotNull(ca.getPool("fixed").get());
  }

  @Test
  public void poolErrors() throws Exception {
    CacheAccess ca = CacheAccess.getAccess();
    // A negative minimum and a zero maximum are both rejected, as is a null factory.
    int[][] bad = {{-1, 1}, {0, 0}};
    for (int[] b : bad) {
      try {
        ca.createPool("bad", new Factory(), null, b[0], b[1]);
        fail();
      }
      catch (InvalidArgumentException ex) {
      }
    }
    try {
      ca.createPool("bad", null, null, 0, 1);
      fail();
    }
    catch (InvalidArgumentException ex) {
    }
    ca.put("notpool", "v");
    try {
      // getPool on an ordinary cached object throws NotAPoolException.
      ca.getPool("notpool");
      fail();
    }
    catch (NotAPoolException ex) {
    }
  }
}
