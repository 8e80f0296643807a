/*
 * Identifies a group member by IP address and UDP port. Two instances built from the same address
 * and port compare equal and hash alike, so they work as keys or as Vector elements. An instance
 * comes from an InetAddress, from a host name resolved when it is built, or from a "host:port"
 * string.
 */
package oracle.ias.cache.commx;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The IP address and UDP port of a group member. Its string form, "ip:port", names the member.
 */
public class NetworkAddress implements Serializable {

  private final InetAddress address;
  private final int port;

  public NetworkAddress(InetAddress address, int port) {
    this.address = address;
    this.port = port;
  }

  public NetworkAddress(String host, int port) throws UnknownHostException {
    this(InetAddress.getByName(host), port);
  }

  /**
   * @param hostPort "host:port"
   */
  public static NetworkAddress parse(String hostPort) throws UnknownHostException {
    // Splitting at the last colon keeps a host part that holds colons itself, so "::1:7000" gives
    // host "::1" and port 7000. With no colon at all, i is -1 and substring(0, -1) throws.
    int i = hostPort.lastIndexOf(':');
    return new NetworkAddress(hostPort.substring(0, i).trim(),
                              Integer.parseInt(hostPort.substring(i + 1).trim()));
  }

  public InetAddress getInetAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  public boolean equals(Object o) {
    return o instanceof NetworkAddress && ((NetworkAddress)o).port == port
      && ((NetworkAddress)o).address.equals(address);
  }

  public int hashCode() {
    // XOR of the address hash and the port, which agrees with equals because equals compares the
    // same two fields.
    return address.hashCode() ^ port;
  }

  public String toString() {
    return address.getHostAddress() + ":" + port;
  }
}
