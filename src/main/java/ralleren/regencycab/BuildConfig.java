package ralleren.regencycab;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralleren.chtaxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chtaxiSdk21";
  public static final int VERSION_CODE = 177;
  public static final String VERSION_NAME = "8.63";
  public static final String SERVER_URL = "server.example";
  public static final Integer SERVER_PORT = 2015;
  public static final Boolean IS_SIP_SUPPORTED = true;
  public static final Boolean IS_DCTC_FLAVOR = false;
  public static final int FONT_SIZE = 4;
  public static final String SDHS_API_URL = "https://api.example/api";
  public static final String FAMILY_ID = "1";
  public static final String FLAVOR_releaseName = "chtaxi";
  public static final String FLAVOR_sdk = "sdk21";
}
