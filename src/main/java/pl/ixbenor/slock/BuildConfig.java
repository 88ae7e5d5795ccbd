package pl.ixbenor.slock;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pl.ixbenor.slock";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "2.2.9";
  public static final int VERSION_CODE = 17;
}
