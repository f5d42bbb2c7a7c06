package com.priletro.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f06001b;
    public static int ic_priletro = 0x7f06001c;
    public static int priletro_launcher_background = 0x7f06002a;
    public static int priletro_main_icon = 0x7f06002b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_priletro = 0x7f0a0000;
  }

  public static final class raw {
    private raw() {}

    public static int welcome_dance = 0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int default_web_client_id = 0x7f0c001a;
    public static int gcm_defaultSenderId = 0x7f0c001c;
    public static int google_api_key = 0x7f0c001d;
    public static int google_app_id = 0x7f0c001e;
    public static int google_crash_reporting_api_key = 0x7f0c001f;
    public static int google_storage_bucket = 0x7f0c0020;
    public static int project_id = 0x7f0c0021;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0f0000;
  }
}
