package space.norlelix.forum;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ikon_zemin=0x7f050039;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_bildirim=0x7f070057;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_foreground=0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d001c;

    public static int asset_statements=0x7f0d001d;
  }

  public static final class style {
    private style() {}

    public static int Theme_Forum=0x7f0e010a;

    public static int Theme_Forum_Acilis=0x7f0e010b;
  }
}
