package oracle.ias.cache.commx;

import java.util.Vector;

/**
 * The members of the group before and after a member joined or was dropped, as NetworkAddresses.
 */
public class GroupViewChange {

  private final Vector oldView;
  private final Vector newView;

  public GroupViewChange(Vector oldView, Vector newView) {
    this.oldView = oldView;
    this.newView = newView;
  }

  public Vector getOldView() {
    return oldView;
  }

  public Vector getNewView() {
    return newView;
  }

  public String toString() {
    return oldView + " -> " + newView;
  }
}
