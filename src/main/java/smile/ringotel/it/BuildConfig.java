package smile.ringotel.it;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "smile.ringotel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ringophone";
  public static final int VERSION_CODE = 165;
  public static final String VERSION_NAME = "2.13.06";
  public static final String DOCUMENTS_AUTHORITY = "null.documents";
  public static final String DEFAULT_SUB_DOMAIN = ".ringotel.co";
  public static final boolean IS_RINGOPHONE = true;
  public static final boolean SCREENSHOT_PREVENT = false;
}
