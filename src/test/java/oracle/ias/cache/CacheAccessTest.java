/*
 * Exercises the cache in one process through CacheAccess handles. Each test works in its own named
 * region, apart from the default region, so objects from one test are not seen by another. The
 * tests expect regions to nest by slash-separated names and groups to pass invalidate, disable and
 * destroy on to what they hold. Handles that are closed, or whose region was destroyed, throw
 * InvalidHandleException. assertNotFound is the shared check that a name cannot be got.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The cache in one process, through CacheAccess: start, regions, groups, objects, invalidate and
 * destroy, disable, status and close.
 */
public class CacheAccessTest {

  /**
   * Passes only when get throws ObjectNotFoundException. Any other CacheException propagates and
   * fails the test, and a returned value fails it with the name.
   */
  private static void assertNotFound(CacheAccess ca, Object name) throws CacheException {
    try {
      ca.get(name);
      fail(name + " found");
    }
    catch (ObjectNotFoundException ex) {
    }
  }

  @Test
  public void startOpensTheCacheWithTheDefaultRegion() throws Exception {
    // The no-argument getAccess is expected to open the cache when needed, so isReady is checked
    // only after it.
    CacheAccess ca = CacheAccess.getAccess();
    assertTrue(CacheInternal.isReady());
    assertEquals(CacheAccess.getDefRegionName(), ca.getRegionName());
    assertTrue(CacheAccess.getAccess(CacheAccess.getDefRegionName(), true) != null);
    ca.put("k", "v");
    assertEquals("v", ca.get("k"));
  }

  @Test
  public void regionsAndSubRegions() throws Exception {
    CacheAccess.defineRegion("r1");
    CacheAccess r1 = CacheAccess.getAccess("r1", true);
    r1.defineSubRegion("s");
    CacheAccess s = r1.getSubRegion("s");
    assertEquals("r1/s", s.getRegionName());
    assertEquals("r1", s.getParent());
    assertNull(r1.getParent());
    // A two-level name creates the missing middle region, so "x/y" under r1 has parent "r1/x".
    // listRegions gives only the direct children r1/s and r1/x, not r1/x/y.
    CacheAccess deep = r1.getSubRegion("x/y", null);
    assertEquals("r1/x", deep.getParent());
    assertEquals(new HashSet(Arrays.asList("r1/s", "r1/x")), new HashSet(Arrays.asList(r1.listRegions())));

    // Both the true and the false forms create an absent region and its ancestors. The
    // two-argument getAccess then finds "a/b", whose parent is "a", and finds "plain".
    CacheAccess abc = CacheAccess.getAccess("a/b/c", null, true);
    assertEquals("a/b", abc.getParent());
    assertEquals("a", CacheAccess.getAccess("a/b").getParent());
    CacheAccess.getAccess("plain", null, false).put("o", "v");
    assertEquals("v", CacheAccess.getAccess("plain").get("o"));

    s.put("o", "v");
    // Destroying r1 must take sub-region r1/s with it and leave the r1 handle itself unusable.
    r1.destroy();
    try {
      CacheAccess.getAccess("r1/s", true);
      fail("sub-region outlived its parent");
    }
    catch (RegionNotFoundException ex) {
    }
    try {
      r1.get("o");
      fail("destroyed region in use");
    }
    catch (InvalidHandleException ex) {
    }
  }

  @Test
  public void regionErrors() throws Exception {
    try {
      CacheAccess.getAccess("none", true);
      fail();
    }
    catch (RegionNotFoundException ex) {
    }
    try {
      CacheAccess.getAccess("none").get("o");
      fail();
    }
    catch (RegionNotFoundException ex) {
    }
    CacheAccess.defineRegion("twice");
    try {
      CacheAccess.defineRegion("twice");
      fail();
    }
    catch (ObjectExistsException ex) {
    }
    try {
      CacheAccess.defineRegion(null);
      fail();
    }
    catch (NullObjectNameException ex) {
    }
    // Destroying the default region, by handle and then by name, is expected to leave it reachable
    // afterwards.
    CacheAccess def = CacheAccess.getAccess();
    def.destroy();
    def.destroy(CacheAccess.getDefRegionName());
    assertTrue(CacheAccess.getAccess(CacheAccess.getDefRegionName(), true) != null);
  }

  @Test
  public void groupsActOnAllTheyHold() throws Exception {
    CacheAccess.defineRegion("g");
    CacheAccess ca = CacheAccess.getAccess("g");
    ca.defineGroup("grp");
    ca.defineGroup("sub", "grp");
    ca.put("a", "grp", "1");
    ca.put("b", "sub", "2");
    ca.put("c", "3");
    // a in grp and b in sub, a child of grp, both count; c belongs to no group, so the count is 2.
    // Disabling grp hides b as well, and enabling grp shows it again.
    assertEquals(2, ca.getAggregateStatus("grp").getObjectCount());
    ca.disable("grp");
    assertNotFound(ca, "b");
    ca.enable("grp");
    assertEquals("2", ca.get("b"));
    // Invalidating the group drops a's value but not c's. Because a is only invalidated, put may
    // store a again, whereas a second put of a live name throws ObjectExistsException.
    ca.invalidate("grp", true);
    assertNotFound(ca, "a");
    assertTrue(ca.isPresent("c"));
    ca.put("a", "grp", "1again");
    // Destroying the group removes a and b along with the group name, so only c is listed and a
    // put into grp fails with ObjectNotFoundException.
    ca.destroy("grp", true);
    assertEquals(Collections.singletonList("c"), Arrays.asList(ca.listNames()));
    try {
      ca.put("d", "grp", "4");
      fail("group outlived destroy");
    }
    catch (ObjectNotFoundException ex) {
    }
  }

  @Test
  public void objects() throws Exception {
    CacheAccess.defineRegion("o");
    CacheAccess ca = CacheAccess.getAccess("o");
    ca.put("k", "v1");
    // replace returns the value it displaces.
    assertEquals("v1", ca.replace("k", "v2"));
    assertEquals("v2", ca.get("k"));
    // A null value is stored: get gives null but isPresent is true, which is how a stored null is
    // told apart from a missing name. isPresent(null) answers false, while get(null) throws
    // NullObjectNameException.
    ca.put("n", null);
    assertNull(ca.get("n"));
    assertTrue(ca.isPresent("n"));
    assertFalse(ca.isPresent("missing"));
    assertFalse(ca.isPresent(null));
    assertNotFound(ca, "missing");
    try {
      ca.put("k", "again");
      fail();
    }
    catch (ObjectExistsException ex) {
    }
    try {
      ca.get(null);
      fail();
    }
    catch (NullObjectNameException ex) {
    }
    // replace of an absent name fails with NullObjectException, not ObjectNotFoundException.
    try {
      ca.replace("missing", "v");
      fail();
    }
    catch (NullObjectException ex) {
    }
    // This process is expected to have no disk cache, so both save and spool must throw a
    // CacheException.
    try {
      ca.save("k");
      fail("saved without a disk cache");
    }
    catch (CacheException ex) {
    }
    try {
      ca.spool("k");
      fail("spooled without a disk cache");
    }
    catch (CacheException ex) {
    }
  }

  @Test
  public void invalidateAndDestroy() throws Exception {
    CacheAccess.defineRegion("inv");
    CacheAccess ca = CacheAccess.getAccess("inv");
    for (String n : new String[] {"a", "b", "c", "d"})
      ca.put(n, n);
    ca.invalidate("a");
    assertNotFound(ca, "a");
    ca.put("a", "back");
    assertEquals("back", ca.get("a"));
    // Invalidating keeps names: after a and b are invalidated the count is still 4. Only destroy
    // removes names, which leaves d alone.
    ca.invalidate(new Object[] {"a", "b"}, true);
    assertFalse(ca.isPresent("a") || ca.isPresent("b"));
    assertEquals(4, ca.getCount());
    ca.destroy(new Object[] {"a", "b"});
    ca.destroy("c");
    assertEquals(Collections.singletonList("d"), Arrays.asList(ca.listNames()));
    // Invalidating the whole region drops d's value but keeps its name, so the count stays 1.
    ca.invalidate();
    assertNotFound(ca, "d");
    assertEquals(1, ca.getCount());
  }

  @Test
  public void disableAnObjectAndARegion() throws Exception {
    CacheAccess.defineRegion("dis");
    CacheAccess ca = CacheAccess.getAccess("dis");
    ca.put("k", "v");
    // Disabling hides an object from get without losing its value, and enable brings back v.
    // Disabling the region hides k in the same way until the region is enabled.
    ca.disable("k");
    assertTrue(ca.isDisabled("k"));
    assertNotFound(ca, "k");
    ca.enable("k");
    assertEquals("v", ca.get("k"));
    ca.disable();
    assertTrue(ca.isDisabled());
    assertNotFound(ca, "k");
    ca.enable();
    assertFalse(ca.isDisabled("k"));
    assertEquals("v", ca.get("k"));
  }

  @Test
  public void status() throws Exception {
    CacheAccess.defineRegion("st");
    CacheAccess ca = CacheAccess.getAccess("st");
    Attributes attrs = new Attributes();
    attrs.setAbsTimeout(60000);
    ca.put("a", attrs, "1");
    ca.put("b", "2");
    // before is taken after both puts, so a's creation time must be at or before it and its last
    // access at or after it. Two gets of a and one of b give 2 accesses for a and 3 in total.
    long before = System.currentTimeMillis();
    ca.get("a");
    ca.get("a");
    ca.get("b");
    ObjectStatus st = ca.getStatus("a");
    assertEquals(2, st.getAccessCount());
    assertTrue(st.getLastAccessTime() >= before && st.getCreationTime() <= before);
    AggregateStatus all = ca.getAggregateStatus();
    assertEquals(2, all.getObjectCount());
    assertEquals(3, all.getAccessCount());
    assertEquals(new HashSet(Arrays.asList("1", "2")), new HashSet(Collections.list(ca.listObjects())));
    // getAttributes returns the very object given to put. b had none and gets null until the
    // region's attributes are reset; after that b falls back to the region's object.
    assertSame(attrs, ca.getAttributes("a"));
    assertNull(ca.getAttributes("b"));
    Attributes regionAttrs = new Attributes();
    ca.resetAttributes(regionAttrs);
    assertSame(regionAttrs, ca.getAttributes("b"));
    assertSame(regionAttrs, ca.getAttributes());
    try {
      ca.getStatus("missing");
      fail();
    }
    catch (ObjectNotFoundException ex) {
    }
  }

  @Test
  public void remoteCallsActOnThisProcessAlone() throws Exception {
    // A handle taken before its region is defined is expected to work once the region exists.
    CacheAccess early = CacheAccess.getAccess("alone");
    CacheAccess.defineRegion("alone");
    assertTrue(early.getAllCached("r", 5).isEmpty());
    CacheAccess ca = CacheAccess.getAccess("alone"), other = CacheAccess.getAccess("alone");
    // Port 0 on localhost is accepted, and the value is stored in this process. Port 1 names no
    // member of the view, so the call fails.
    ca.replaceRemote("r", "v", new CacheAddress("localhost", 0));
    assertEquals("v", ca.get("r"));
    assertEquals(Collections.singletonList("v"), ca.getAllCached("r", 5));
    assertTrue(ca.getAllCached("none", 5).isEmpty());
    try {
      ca.replaceRemote("r", "v", new CacheAddress("localhost", 1));
      fail("a member that is not in the view");
    }
    catch (CacheException ex) {
    }
    // The same handle may take ownership twice, but another handle on the region times out until
    // the first releases. Ownership of a missing name gives null.
    assertEquals("v", ca.getOwnership("r", 100));
    assertEquals("v", ca.getOwnership("r", 100));
    try {
      other.getOwnership("r", 100);
      fail("owned twice");
    }
    catch (TimeoutException ex) {
    }
    ca.releaseOwnership("r", 100);
    assertEquals("v", other.getOwnership("r", 100));
    other.close();
    assertNull(ca.getOwnership("none", 100));
  }

  @Test
  public void closeInvalidatesTheAccess() throws Exception {
    CacheAccess ca = CacheAccess.getAccess();
    // A second close is expected to do no harm, and any use after close throws
    // InvalidHandleException.
    ca.close();
    ca.close();
    try {
      ca.put("x", "y");
      fail();
    }
    catch (InvalidHandleException ex) {
    }
  }
}
