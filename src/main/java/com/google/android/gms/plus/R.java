package com.google.android.gms.plus;

public final class R {
  public static final class attr {
    public static final int buttonSize = 2130772495;
    public static final int circleCrop = 2130772389;
    public static final int colorScheme = 2130772496;
    public static final int imageAspectRatio = 2130772388;
    public static final int imageAspectRatioAdjust = 2130772387;
    public static final int scopeUris = 2130772497;
  }

  public static final class color {
    public static final int common_action_bar_splitter = 2131623984;
    public static final int common_google_signin_btn_text_dark = 2131624143;
    public static final int common_google_signin_btn_text_dark_default = 2131623985;
    public static final int common_google_signin_btn_text_dark_disabled = 2131623986;
    public static final int common_google_signin_btn_text_dark_focused = 2131623987;
    public static final int common_google_signin_btn_text_dark_pressed = 2131623988;
    public static final int common_google_signin_btn_text_light = 2131624144;
    public static final int common_google_signin_btn_text_light_default = 2131623989;
    public static final int common_google_signin_btn_text_light_disabled = 2131623990;
    public static final int common_google_signin_btn_text_light_focused = 2131623991;
    public static final int common_google_signin_btn_text_light_pressed = 2131623992;
    public static final int common_plus_signin_btn_text_dark = 2131624145;
    public static final int common_plus_signin_btn_text_dark_default = 2131623993;
    public static final int common_plus_signin_btn_text_dark_disabled = 2131623994;
    public static final int common_plus_signin_btn_text_dark_focused = 2131623995;
    public static final int common_plus_signin_btn_text_dark_pressed = 2131623996;
    public static final int common_plus_signin_btn_text_light = 2131624146;
    public static final int common_plus_signin_btn_text_light_default = 2131623997;
    public static final int common_plus_signin_btn_text_light_disabled = 2131623998;
    public static final int common_plus_signin_btn_text_light_focused = 2131623999;
    public static final int common_plus_signin_btn_text_light_pressed = 2131624000;
  }

  public static final class drawable {
    public static final int common_full_open_on_phone = 2130837626;
    public static final int common_google_signin_btn_icon_dark = 2130837627;
    public static final int common_google_signin_btn_icon_dark_disabled = 2130837628;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837629;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837630;
    public static final int common_google_signin_btn_icon_dark_pressed = 2130837631;
    public static final int common_google_signin_btn_icon_light = 2130837632;
    public static final int common_google_signin_btn_icon_light_disabled = 2130837633;
    public static final int common_google_signin_btn_icon_light_focused = 2130837634;
    public static final int common_google_signin_btn_icon_light_normal = 2130837635;
    public static final int common_google_signin_btn_icon_light_pressed = 2130837636;
    public static final int common_google_signin_btn_text_dark = 2130837637;
    public static final int common_google_signin_btn_text_dark_disabled = 2130837638;
    public static final int common_google_signin_btn_text_dark_focused = 2130837639;
    public static final int common_google_signin_btn_text_dark_normal = 2130837640;
    public static final int common_google_signin_btn_text_dark_pressed = 2130837641;
    public static final int common_google_signin_btn_text_light = 2130837642;
    public static final int common_google_signin_btn_text_light_disabled = 2130837643;
    public static final int common_google_signin_btn_text_light_focused = 2130837644;
    public static final int common_google_signin_btn_text_light_normal = 2130837645;
    public static final int common_google_signin_btn_text_light_pressed = 2130837646;
    public static final int common_ic_googleplayservices = 2130837647;
    public static final int common_plus_signin_btn_icon_dark = 2130837648;
    public static final int common_plus_signin_btn_icon_dark_disabled = 2130837649;
    public static final int common_plus_signin_btn_icon_dark_focused = 2130837650;
    public static final int common_plus_signin_btn_icon_dark_normal = 2130837651;
    public static final int common_plus_signin_btn_icon_dark_pressed = 2130837652;
    public static final int common_plus_signin_btn_icon_light = 2130837653;
    public static final int common_plus_signin_btn_icon_light_disabled = 2130837654;
    public static final int common_plus_signin_btn_icon_light_focused = 2130837655;
    public static final int common_plus_signin_btn_icon_light_normal = 2130837656;
    public static final int common_plus_signin_btn_icon_light_pressed = 2130837657;
    public static final int common_plus_signin_btn_text_dark = 2130837658;
    public static final int common_plus_signin_btn_text_dark_disabled = 2130837659;
    public static final int common_plus_signin_btn_text_dark_focused = 2130837660;
    public static final int common_plus_signin_btn_text_dark_normal = 2130837661;
    public static final int common_plus_signin_btn_text_dark_pressed = 2130837662;
    public static final int common_plus_signin_btn_text_light = 2130837663;
    public static final int common_plus_signin_btn_text_light_disabled = 2130837664;
    public static final int common_plus_signin_btn_text_light_focused = 2130837665;
    public static final int common_plus_signin_btn_text_light_normal = 2130837666;
    public static final int common_plus_signin_btn_text_light_pressed = 2130837667;
    public static final int ic_plusone_medium_off_client = 2130837826;
    public static final int ic_plusone_small_off_client = 2130837827;
    public static final int ic_plusone_standard_off_client = 2130837828;
    public static final int ic_plusone_tall_off_client = 2130837829;
  }

  public static final class id {
    public static final int adjust_height = 2131755090;
    public static final int adjust_width = 2131755091;
    public static final int auto = 2131755111;
    public static final int dark = 2131755112;
    public static final int icon_only = 2131755108;
    public static final int light = 2131755113;
    public static final int match_parent = 2131755116;
    public static final int none = 2131755038;
    public static final int normal = 2131755026;
    public static final int standard = 2131755109;
    public static final int wide = 2131755110;
    public static final int wrap_content = 2131755048;
  }

  public static final class integer {
    public static final int google_play_services_version = 2131558408;
  }

  public static final class raw {
    public static final int gtm_analytics = 2131165184;
  }

  public static final class string {
    public static final int accept = 2131230847;
    public static final int auth_google_play_services_client_facebook_display_name = 2131231129;
    public static final int auth_google_play_services_client_google_display_name = 2131231130;
    public static final int common_android_wear_notification_needs_update_text = 2131230739;
    public static final int common_android_wear_update_text = 2131230740;
    public static final int common_android_wear_update_title = 2131230741;
    public static final int common_google_play_services_api_unavailable_text = 2131230742;
    public static final int common_google_play_services_enable_button = 2131230743;
    public static final int common_google_play_services_enable_text = 2131230744;
    public static final int common_google_play_services_enable_title = 2131230745;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131230746;
    public static final int common_google_play_services_install_button = 2131230747;
    public static final int common_google_play_services_install_text_phone = 2131230748;
    public static final int common_google_play_services_install_text_tablet = 2131230749;
    public static final int common_google_play_services_install_title = 2131230750;
    public static final int common_google_play_services_invalid_account_text = 2131230751;
    public static final int common_google_play_services_invalid_account_title = 2131230752;
    public static final int common_google_play_services_needs_enabling_title = 2131230753;
    public static final int common_google_play_services_network_error_text = 2131230754;
    public static final int common_google_play_services_network_error_title = 2131230755;
    public static final int common_google_play_services_notification_needs_update_title = 2131230756;
    public static final int common_google_play_services_notification_ticker = 2131230757;
    public static final int common_google_play_services_sign_in_failed_text = 2131230758;
    public static final int common_google_play_services_sign_in_failed_title = 2131230759;
    public static final int common_google_play_services_unknown_issue = 2131230760;
    public static final int common_google_play_services_unsupported_text = 2131230761;
    public static final int common_google_play_services_unsupported_title = 2131230762;
    public static final int common_google_play_services_update_button = 2131230763;
    public static final int common_google_play_services_update_text = 2131230764;
    public static final int common_google_play_services_update_title = 2131230765;
    public static final int common_google_play_services_updating_text = 2131230766;
    public static final int common_google_play_services_updating_title = 2131230767;
    public static final int common_open_on_phone = 2131230768;
    public static final int common_signin_button_text = 2131230769;
    public static final int common_signin_button_text_long = 2131230770;
  }

  public static final class style {
  }

  public static final class styleable {
    public static final int[] LoadingImageView = { 2130772387, 2130772388, 2130772389 };

    public static final int LoadingImageView_circleCrop = 2;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 0;

    public static final int[] SignInButton = { 2130772495, 2130772496, 2130772497 };

    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;
  }
}
