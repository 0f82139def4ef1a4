package com.mivatec.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837508;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_account = 2130968576;
    public static int ic_arrow_back = 2130968577;
    public static int ic_filter = 2130968584;
    public static int ic_launcher_foreground = 2130968585;
    public static int ic_reader_ai = 2130968586;
    public static int ic_reader_book = 2130968587;
    public static int ic_reader_capture = 2130968588;
    public static int ic_reader_chevron = 2130968589;
    public static int ic_reader_more = 2130968590;
    public static int ic_reader_note = 2130968591;
    public static int ic_reader_sidebar = 2130968592;
    public static int ic_reader_web = 2130968593;
    public static int ic_search = 2130968594;
    public static int ic_share_saved = 2130968595;
    public static int ic_mivatec = 2130968596;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;
    public static int data_extraction_rules = 2131492865;
    public static int private_file_paths = 2131492866;
  }
}
