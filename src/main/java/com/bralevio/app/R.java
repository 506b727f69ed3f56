package com.bralevio.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099852;
    public static int pietro_bg = 2131100735;
    public static int pietro_blue = 2131100736;
    public static int pietro_green = 2131100737;
    public static int pietro_launch_background = 2131100738;
    public static int pietro_orange = 2131100739;
    public static int pietro_purple = 2131100740;
    public static int pietro_secondary = 2131100741;
    public static int pietro_separator = 2131100742;
    public static int pietro_surface = 2131100743;
    public static int pietro_surface2 = 2131100744;
    public static int pietro_surface3 = 2131100745;
    public static int pietro_text = 2131100746;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131230921;
    public static int ic_stat_bralevio = 2131230933;
    public static int launch_screen = 2131230934;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230995;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230996;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230997;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230998;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230999;
    public static int bralevio_logo = 2131231015;
    public static int bralevio_splash_icon = 2131231016;
    public static int bralevio_widget_mark = 2131231017;
    public static int rn_edit_text_material = 2131231020;
    public static int src_assets_pietrocallogo = 2131231022;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131755010;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
    public static int gcm_defaultSenderId = 2131820662;
    public static int google_api_key = 2131820669;
    public static int google_app_id = 2131820670;
    public static int google_crash_reporting_api_key = 2131820671;
    public static int google_storage_bucket = 2131820672;
    public static int pietro_publisher_name = 2131820795;
    public static int pietro_support_email = 2131820796;
    public static int pietro_widget_description = 2131820797;
    public static int pietro_widget_privacy = 2131820798;
    public static int pietro_widget_save = 2131820799;
    public static int pietro_widget_sync_hint = 2131820800;
    public static int project_id = 2131820802;
    public static int react_native_dev_server_ip = 2131820804;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
    public static int WidgetConfigTheme = 2131887378;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2132017152;
    public static int pietro_agenda_widget_info = 2132017158;
  }
}
