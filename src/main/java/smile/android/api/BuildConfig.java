package smile.android.api;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "itphone";
  public static final String DOCUMENTS_AUTHORITY = "smile.ringotel.it.documents";
  public static final String GALLERY_NAME = "Example Shell";
  public static final String LIBRARY_PACKAGE_NAME = "smile.android.api";
  public static final boolean SHARE_TO_EXTERNAL_STORE = true;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String SIP_DEFAULT_ADDRESS = "voip.example";
  public static final String SIP_DEFAULT_PORT = "443";
  public static final boolean WITH_TTS = true;
  public static final boolean IS_M1 = false;
  public static final boolean IS_RINGOTEL = false;
  public static final boolean IS_BPX_CALL_TYPE = true;
  public static final boolean IS_RIDDL = false;
  public static final boolean IS_ITPHONE = true;
  public static final boolean SCREENSHOT_PREVENT = false;
  public static final boolean DEBUG_LOG = false;
  public static final boolean OVERLAY_CALL_WINDOWS = false;
  public static final int INCOMING_LINES = 3;
}
