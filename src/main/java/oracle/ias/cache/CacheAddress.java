package oracle.ias.cache;

/**
 * The address of a cache member: the host and UDP port of its localAddress.
 */
public class CacheAddress {

  final String host;
  final int port;

  public CacheAddress(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String toString() {
    return host + ":" + port;
  }
}
