/*
 * Server version data: major, minor and last patch level as longs, with build, build date and
 * build time as Strings.
 */
package de.bellero.filero.datasource;

public class FileroSystemInformation {

  private final long major;
  private final long minor;
  private final long lastPatchLevel;
  private final String build;
  /**
   * Date and time stay unparsed Strings, so a caller comparing them must parse them first.
   */
  private final String buildDate;
  private final String buildTime;

  public FileroSystemInformation(long major, long minor, long lastPatchLevel, String build,
      String buildDate, String buildTime) {
    this.major = major;
    this.minor = minor;
    this.lastPatchLevel = lastPatchLevel;
    this.build = build;
    this.buildDate = buildDate;
    this.buildTime = buildTime;
  }

  public long getMajor() {
    return major;
  }

  public long getMinor() {
    return minor;
  }

  public long getLastPatchLevel() {
    return lastPatchLevel;
  }

  public String getBuild() {
    return build;
  }

  public String getBuildDate() {
    return buildDate;
  }

  public String getBuildTime() {
    return buildTime;
  }
}
