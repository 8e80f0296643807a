package oracle.ias.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration of the cache service, read from a properties file. Every key is optional.
 */
class CacheAttributes {

  /** whether this process is a member of a cache cluster */
  boolean distribute;
  /** host:port of this member's UDP socket */
  String localAddress;
  /** comma-separated host:port of other members */
  String discoveryAddress;
  /** the disk cache directory; none when null */
  String diskPath;
  /** bytes the disk cache may hold; 0 for no limit */
  long maxDiskSize;
  /** seconds between cleaner rounds */
  int cleanInterval;

  /**
   * Reads the file when it is there; otherwise every key takes its default.
   */
  CacheAttributes(String file) throws IOException {
    Properties p = new Properties();
    File f = new File(file);
    if (f.exists()) {
      try (InputStream in = new FileInputStream(f)) {
        p.load(in);
      }
    }
    distribute = Boolean.parseBoolean(p.getProperty("distribute", "false").trim());
    localAddress = p.getProperty("localAddress", "localhost:0").trim();
    discoveryAddress = p.getProperty("discoveryAddress", "").trim();
    diskPath = p.getProperty("diskPath");
    maxDiskSize = Long.parseLong(p.getProperty("maxDiskSize", "0").trim());
    cleanInterval = Integer.parseInt(p.getProperty("cleanInterval", "1").trim());
  }
}
