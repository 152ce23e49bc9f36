package com.torbetia.alexandrov.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int faq_answers=2130903044;
    public static int faq_questions=2130903046;
  }

  public static final class color {
    private color() {}

    public static int colorAppPrimary=2131099766;
    public static int colorTabBackSelectedEnd=2131099813;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_ic_notification=2131231386;
    public static int splash=2131231659;
    public static int wallpaper=2131231782;
  }

  public static final class id {
    private id() {}

    public static int fc_show_cycles=2131362362;
    public static int tv_menu_title=2131363406;
  }

  public static final class layout {
    private layout() {}

    public static int popup_menu_library=2131558912;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131755009;
  }

  public static final class string {
    private string() {}

    public static int ad_app_id=2131951644;
    public static int ad_app_open_id=2131951645;
    public static int ad_unit_id_interstitial=2131951652;
    public static int ad_unit_id_rewarded=2131951653;
    public static int app_name=2131951666;
    public static int appodeal_ad_key=2131951681;
    public static int com_google_firebase_crashlytics_mapping_file_id=2131951804;
    public static int com_google_firebase_crashlytics_version_control_info=2131951805;
    public static int default_web_client_id=2131951875;
    public static int firebase_database_url=2131952001;
    public static int ftp_filename=2131952011;
    public static int ftp_hostname=2131952012;
    public static int ftp_password=2131952013;
    public static int ftp_username=2131952014;
    public static int gcm_defaultSenderId=2131952015;
    public static int google_api_key=2131952016;
    public static int google_app_id=2131952017;
    public static int google_crash_reporting_api_key=2131952018;
    public static int google_storage_bucket=2131952019;
    public static int http_file=2131952022;
    public static int http_file_stalker=2131952023;
    public static int label_promo_description=2131952043;
    public static int opds_password=2131952245;
    public static int opds_uri=2131952246;
    public static int opds_username=2131952247;
    public static int package_stalker=2131952254;
    public static int project_id=2131952274;
    public static int restore_package_name=2131952307;
    public static int storage_filename=2131952395;
    public static int uri_app_group=2131952566;
    public static int uri_app_info=2131952567;
    public static int uri_new_app_info=2131952569;
  }

  public static final class xml {
    private xml() {}

    public static int gma_ad_services_config=2132148229;
    public static int remote_config_defaults=2132148239;
  }
}
