package com.norlalor.family;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070075;

    public static int ic_launcher_monochrome = 0x7f070076;

    public static int ic_stat_call = 0x7f070078;

    public static int ic_stat_notify = 0x7f070079;

    public static int splash = 0x7f0700d1;

    public static int splash_icon = 0x7f0700d2;

    public static int splash_wordmark = 0x7f0700d3;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f110000;

    public static int file_paths = 0x7f110001;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050047;

    public static int splash_background = 0x7f050065;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int call_session_channel = 0x7f0e0024;

    public static int call_session_title = 0x7f0e0025;

    public static int custom_url_scheme = 0x7f0e003a;

    public static int gcm_defaultSenderId = 0x7f0e003f;

    public static int google_api_key = 0x7f0e0040;

    public static int google_app_id = 0x7f0e0041;

    public static int google_crash_reporting_api_key = 0x7f0e0042;

    public static int google_storage_bucket = 0x7f0e0043;

    public static int package_name = 0x7f0e0045;

    public static int project_id = 0x7f0e0046;

    public static int push_channel_description = 0x7f0e0047;

    public static int push_channel_name = 0x7f0e0048;

    public static int title_activity_main = 0x7f0e0055;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0005;

    public static int AppTheme_NoActionBar = 0x7f0f0006;

    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }
}
