package com.melratix.xhnfc;

/**
 * Class containing resource IDs used throughout your application.
 */
@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon_background = 0x7f050001;

    public static int app_icon_foreground = 0x7f050002;

    public static int more_placeholder = 0x7f05000b;

    public static int more_purchase_button = 0x7f05000c;

    public static int music_platform_apple_music = 0x7f05000d;

    public static int music_platform_kugou = 0x7f05000e;

    public static int music_platform_kugou_youth = 0x7f05000f;

    public static int music_platform_netease_cloud = 0x7f050010;

    public static int music_platform_qishui = 0x7f050011;

    public static int music_platform_qq_music = 0x7f050012;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int app_icon = 0x7f090000;

    public static int app_icon_round = 0x7f090001;
  }

  public static final class raw {
    private raw() {}

    public static int gromore_site_config_5854260 = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;

    public static int more_privacy_label = 0x7f0b004b;

    public static int privacy_button_agree = 0x7f0b004e;

    public static int privacy_button_close = 0x7f0b004f;

    public static int privacy_button_disagree = 0x7f0b0050;

    public static int privacy_detail_title = 0x7f0b0051;

    public static int privacy_title = 0x7f0b0052;
  }

  public static final class style {
    private style() {}

    public static int Theme_锌鸿NFC = 0x7f0c001b;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;
  }
}
