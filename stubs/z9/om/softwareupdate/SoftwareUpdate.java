// Stand-in for the host platform that loads this driver, not its code: only what the driver calls.
package z9.om.softwareupdate;

public class SoftwareUpdate {
  public String name;
  public String versionNumber;
  /** folder under the daemon's softwareUpdatePath; blank for the default */
  public String path;
  public String filename;

  public static String getDefaultPath(SoftwareUpdate softwareUpdate) {
    return "";
  }
}
