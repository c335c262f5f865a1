package cards.baranka;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ya.taksi.rabota";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dynamic_creation";
  public static final int VERSION_CODE = 134;
  public static final String VERSION_NAME = "2.3.5";
  public static final String APP_NAME = "Работа в такси";
  public static final String API_URL = System.getProperty("api.url", "https://api.backend.example");
  public static final String API_KEY = "YOUR_API_KEY";
  public static final String INTERCOM_API_KEY = "YOUR_INTERCOM_API_KEY";
  public static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
  public static final String APP_METRICA_KEY = "YOUR_APP_METRICA_KEY";
  public static final String FACEBOOK_APP_ID = "";
  public static final String APPSFLYER_KEY = "null";
  public static final Boolean FIREBASE_ANALYTICS_ENABLED = false;
  public static final Boolean MENU_ABOUT_SHOWN = false;
}
