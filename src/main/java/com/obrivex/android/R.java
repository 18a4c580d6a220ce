package com.obrivex.android;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;
    public static int account_security_load_failed = 2131820545;
    public static int action_cancel = 2131820546;
    public static int action_delete = 2131820547;
    public static int login_error_network = 2131820548;
    public static int official_banner_create = 2131820549;
    public static int save_success = 2131820550;
    public static int work_comment_delete_message = 2131820551;
    public static int work_comment_delete_title = 2131820552;
  }

  public static final class style {
    private style() {}

    public static int Theme_ObriVex = 2131886417;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099724;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_bg = 2131231011;
    public static int ic_launcher_foreground = 2131231012;
    public static int ic_launcher_monochrome = 2131231013;
    public static int ic_launcher_monochrome_inset = 2131231014;
    public static int launcher_foreground = 2131231270;
    public static int launcher_static_icon = 2131231271;
    public static int brand_mark = 2131230910;
    public static int brand_wordmark = 2131230911;
    public static int splash_window = 2131231380;
    public static int splash_icon_transparent = 2131231379;
  }

  public static final class layout {
    private layout() {}

    public static int wovan_video_player = 2131558739;
  }

  public static final class id {
    private id() {}

    public static int runtime_orientation_controller = 2131363060;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132017153;
    public static int meishu_file_path = 2132017156;
    public static int network_security_config = 2132017158;
  }
}
