/*
 * Tests the disk cache of a cache started distributed, with a disk path and a maxDiskSize of 3000
 * in a new temp directory. No other member runs, so writers take the FileLock. region gives the
 * "disk" region, whose fault handler returns "from handler"; this lets a test tell a value read
 * from disk from one the handler loaded. main lets a second JVM open the same properties file and
 * print what it reads.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The disk cache of a distributed member without others, so that writers take the FileLock.
 */
public class DiskTest {

  static File dir, props;

  public static class Handler implements FaultHandler {
    public Object handleFault(Object name, Object context) {
      return "from handler";
    }
  }

  static CacheAccess region() throws CacheException {
    Attributes attrs = new Attributes();
    attrs.setFaultHandler(Handler.class.getName());
    return CacheAccess.getAccess("disk", attrs, false);
  }

  static boolean onDisk(String name) {
    return CacheInternal.disk.contains("disk", name);
  }

  @BeforeClass
  public static void open() throws Exception {
    dir = Files.createTempDirectory("javacache").toFile();
    props = new File(dir, "javacache.properties");
    try (FileWriter w = new FileWriter(props)) {
      w.write("distribute=true\ndiskPath=" + new File(dir, "disk") + "\nmaxDiskSize=3000\n");
    }
    CacheInternal.open(props.getPath());
  }

  /**
   * A later process on the same directory: prints what get returns.
   */
  public static void main(String[] args) throws Exception {
    CacheInternal.open(args[0]);
    System.out.print(region().get("saved"));
  }

  @Test
  public void savedObjectIsReadBackByALaterProcess() throws Exception {
    CacheAccess ca = region();
    ca.put("saved", "on disk");
    ca.save("saved");
    assertEquals("on disk", ca.get("saved"));
    // The child runs main with the same class path and properties file, so it can reach the saved
    // object only through the disk directory. Its whole output must equal the value.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"), DiskTest.class.getName(), props.getPath())
      .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor());
    assertEquals("on disk", out);
  }

  @Test
  public void spoolDropsTheValueAndGetReadsItBeforeTheHandler() throws Exception {
    CacheAccess ca = region();
    ca.put("sp", "spooled");
    ca.spool("sp");
    // Spooling clears the value in memory in the background. The name stays present, getAllCached
    // without disk finds nothing, and with disk it reads the spooled copy; get also reads it from
    // disk rather than calling the handler.
    LoadTest.waitFor(() -> CacheHandle.find("sp", "disk").value == null);
    assertTrue(ca.isPresent("sp"));
    assertTrue(ca.getAllCached("sp", 5, false).isEmpty());
    assertEquals("spooled", ca.getAllCached("sp", 5, true).get(0));
    assertEquals("spooled", ca.get("sp"));
    ca.save();
    // Once sp is invalidated it is no longer present, and get falls through to the handler.
    ca.invalidate("sp");
    assertFalse(ca.isPresent("sp"));
    assertEquals("from handler", ca.get("sp"));
    ca.destroy("saved");
    assertFalse(ca.isPresent("saved"));
  }

  @Test
  public void cleanerFreesTheOldestFiles() throws Exception {
    CacheAccess ca = region();
    // A serialized 1000-byte array takes more than 1000 bytes, so three saved files exceed
    // maxDiskSize 3000. The cleaner must then delete the oldest, big1, and keep big3. The sleeps
    // keep the write times apart so that the order by age is fixed.
    for (String name : new String[] {"big1", "big2", "big3"}) {
      ca.put(name, new byte[1000]);
      ca.save(name);
      Thread.sleep(20);
    }
    LoadTest.waitFor(() -> !onDisk("big1"));
    assertTrue(onDisk("big3"));
  }

  @Test
  public void freeDiskDeletesInWriteOrder() throws Exception {
    CacheAccess ca = region();
    // The sleeps keep write times apart, so freeDisk, deleting in write order, removes only f1 and
    // leaves the disk below full.
    for (String name : new String[] {"f1", "f2", "f3", "f4"}) {
      ca.put(name, new byte[900]);
      ca.save(name);
      Thread.sleep(20);
    }
    CacheInternal.freeDisk();
    assertFalse(onDisk("f1"));
    assertTrue(onDisk("f2") && onDisk("f3") && onDisk("f4"));
    assertFalse(CacheInternal.disk.isFull());
  }

  @Test
  public void cleanLockRemovesADeadHoldersLockOnly() throws Exception {
    File lock = new File(new File(dir, "disk"), FileLock.LOCK_NAME);
    assertTrue(new File(lock, "127.0.0.1:1").mkdirs());
    CacheInternal.asyncTaskQ.putTask(new Task(Task.CLEANLOCK, null, CacheInternal.defaultCtx));
    LoadTest.waitFor(() -> !lock.exists());
    assertTrue(new File(lock, CacheInternal.net.getGlobalUid()).mkdirs());
    CacheInternal.disk.cleanLock();
    assertTrue(lock.exists());
    new File(lock, CacheInternal.net.getGlobalUid()).delete();
    lock.delete();
  }
}
