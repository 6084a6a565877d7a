// Stand-in for Play's in-app update info (the Play store service can't be had here).
package appupdate;

public class AppUpdateInfo {
  /** Update availability: 1 none, 2 available, 3 an update already in progress. */
  static final int UPDATE_NOT_AVAILABLE = 1;
  private static final int UPDATE_AVAILABLE = 2;

  private final String packageName;
  private final int availableVersionCode;
  private final int updateAvailability;

  AppUpdateInfo(String packageName, int availableVersionCode, int updateAvailability) {
    this.packageName = packageName;
    this.availableVersionCode = availableVersionCode;
    this.updateAvailability = updateAvailability;
  }

  /** The package name. */
  public String p() {
    return packageName;
  }

  /** The version code on offer. */
  public int d() {
    return availableVersionCode;
  }

  /** The update availability. */
  public int r() {
    return updateAvailability;
  }

  /** Whether an update of the given type (1 immediate) may start: only when one is available. */
  public boolean n(int updateType) {
    return updateAvailability == UPDATE_AVAILABLE;
  }
}
