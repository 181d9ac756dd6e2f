package space.norlelix.forum;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "space.norlelix.forum";
  public static final String BUILD_TYPE = "release";
  public static final String AYAR_UCU = System.getProperty("forum.ayarUcu", "https://forum.example/forum/adres");
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
}
