package com.torvenix.app;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_main = 0x7f0b001e;
    public static int activity_login = 0x7f0b001d;
    public static int dialog_announcement = 0x7f0b0021;
    public static int dialog_update = 0x7f0b0022;
    public static int activity_agreement = 0x7f0b001c;
    public static int activity_settings = 0x7f0b001f;
    private layout() {}
  }

  public static final class id {
    public static int root = 0x7f08009a;
    public static int webView = 0x7f0800ea;
    // splash
    public static int splashView = 0x7f0800b2;
    public static int splashLogo = 0x7f0800b1;
    public static int dotsLoader = 0x7f080064;
    // update dialog
    public static int tvUpdTitle = 0x7f0800dc;
    public static int tvUpdNotes = 0x7f0800da;
    public static int updBtnBox = 0x7f0800e2;
    public static int btnUpdNow = 0x7f080052;
    public static int btnUpdLater = 0x7f080051;
    public static int updProgressBox = 0x7f0800e3;
    public static int pbUpd = 0x7f080093;
    public static int tvUpdPct = 0x7f0800db;
    // announcement dialog
    public static int tvAnnTitle = 0x7f0800d6;
    public static int tvAnnBody = 0x7f0800d5;
    public static int btnAnnOk = 0x7f080044;
    public static int btnAnnCancel = 0x7f080043;
    // agreement page
    public static int tvAgreementTitle = 0x7f0800d4;
    public static int tvAgreementBody = 0x7f0800d3;
    public static int btnAgreeRetry = 0x7f080042;
    // login page
    public static int stepContainer = 0x7f0800b7;
    public static int errorView = 0x7f08006b;
    public static int errorTitle = 0x7f08006a;
    public static int errorText = 0x7f080069;
    public static int btnRetry = 0x7f08004e;
    public static int ivLogoGraphic = 0x7f08007e;
    public static int ivLogoText = 0x7f08007f;
    public static int modeGroup = 0x7f080087;
    public static int emailGroup = 0x7f080067;
    public static int passwordGroup = 0x7f080092;
    public static int codeGroup = 0x7f08005a;
    public static int setPasswordGroup = 0x7f0800aa;
    public static int etPassword = 0x7f08006f;
    public static int etEmail = 0x7f08006d;
    public static int etCode = 0x7f08006c;
    public static int tvPasswordEmail = 0x7f0800d8;
    public static int tvCodeEmail = 0x7f0800d7;
    public static int tvSkipPwd = 0x7f0800d9;
    public static int btnPwdLogin = 0x7f08004c;
    public static int btnSendCode = 0x7f08004f;
    public static int btnVerify = 0x7f080053;
    public static int btnEmailGo = 0x7f080047;
    public static int btnSetPwd = 0x7f080050;
    public static int agreementRow = 0x7f08003b;
    public static int cbAgree = 0x7f080055;
    public static int tvAgreement = 0x7f0800d2;
    public static int etNewPwd = 0x7f08006e;
    public static int btnBack = 0x7f080046;
    public static int btnHelp = 0x7f080049;
    public static int btnEmailLogin = 0x7f080048;
    public static int btnLogin = 0x7f08004a;
    // settings page
    public static int listContainer = 0x7f080082;
    public static int txtManageHint = 0x7f0800dd;
    public static int btnManageFiles = 0x7f08004b;
    public static int btnRequestAll = 0x7f08004d;
    public static int btnAppSettings = 0x7f080045;
    public static int txtVersion = 0x7f0800de;
    private id() {}
  }

  public static final class style {
    public static int Theme_TorveNix = 0x7f0f010a;
    public static int Theme_TorveNix_Login = 0x7f0f010b;
    private style() {}
  }

  public static final class drawable {
    public static int splash_logo = 0x7f07007e;
    public static int progress_update = 0x7f07007d;
    public static int ic_login_lock = 0x7f07006a;
    public static int ic_login_phone = 0x7f07006b;
    public static int login_logo_graphic = 0x7f07006d;
    public static int login_logo_text = 0x7f07006e;
    public static int bg_accent_button = 0x7f07004f;
    public static int bg_black_button = 0x7f070050;
    public static int bg_grey_button = 0x7f070053;
    public static int bg_outline_button = 0x7f070054;
    public static int bg_edittext = 0x7f070051;
    public static int bg_glass = 0x7f070052;
    public static int bg_pill_outline = 0x7f070057;
    public static int bg_pill_grey = 0x7f070056;
    public static int bg_pill_black = 0x7f070055;
    public static int bg_pill_red = 0x7f070058;
    public static int cb_checked = 0x7f070062;
    public static int cb_unchecked = 0x7f070063;
    public static int cb_agree = 0x7f070061;
    public static int ic_shield = 0x7f07006c;
    public static int mascot_oevu = 0x7f07006f;
    private drawable() {}
  }

  public static final class color {
    public static int oevu_bg = 0x7f050049;
    public static int oevu_surface = 0x7f05004f;
    public static int oevu_icon_bg = 0x7f05004c;
    public static int oevu_text = 0x7f050050;
    public static int oevu_text_dim = 0x7f050051;
    public static int oevu_accent = 0x7f050048;
    public static int oevu_brand_dark = 0x7f05004a;
    public static int oevu_ok = 0x7f05004d;
    public static int oevu_error = 0x7f05004b;
    public static int oevu_splash_bg = 0x7f05004e;
    public static int login_black = 0x7f050035;
    public static int login_text = 0x7f050039;
    public static int login_grey = 0x7f050038;
    public static int login_border = 0x7f050036;
    public static int login_error = 0x7f050037;
    private color() {}
  }

  public static final class raw {
    public static int reel = 0x7f0d0000;
    public static int same_prompt = 0x7f0d0001;
    private raw() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;
    private xml() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_notification = 0x7f0c0001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e0022;
    public static int update_title = 0x7f0e0055;
    public static int update_now = 0x7f0e0054;
    public static int update_later = 0x7f0e0053;
    public static int update_downloading = 0x7f0e0051;

    public static int update_download_fail = 0x7f0e0050;
    public static int update_install_perm = 0x7f0e0052;
    // permission dialog
    public static int dialog_perm_title = 0x7f0e002c;
    public static int dialog_perm_msg_denied = 0x7f0e002b;
    public static int ann_ok = 0x7f0e0021;
    public static int ann_cancel = 0x7f0e0020;
    // agreements page + settings page
    public static int agreement_title = 0x7f0e001e;
    public static int agreement_loading = 0x7f0e001c;
    public static int agreement_load_fail = 0x7f0e001b;
    public static int agreement_retry = 0x7f0e001d;
    public static int settings_title = 0x7f0e004e;
    public static int settings_back = 0x7f0e0049;
    public static int settings_manage_files = 0x7f0e004a;
    public static int settings_manage_files_hint = 0x7f0e004b;
    public static int settings_open_app = 0x7f0e004c;
    public static int settings_request_all = 0x7f0e004d;
    // login page
    public static int privacy_title = 0x7f0e0047;
    public static int btn_retry = 0x7f0e0023;
    public static int error_offline_title = 0x7f0e002e;
    public static int error_offline_detail = 0x7f0e002d;
    public static int error_page_title = 0x7f0e002f;
    public static int login_agree_first = 0x7f0e0030;
    public static int login_agreement = 0x7f0e0031;
    public static int login_title = 0x7f0e0044;
    public static int login_pwd_hint = 0x7f0e003d;
    public static int login_use_code = 0x7f0e0045;
    public static int login_help = 0x7f0e0039;
    public static int login_email_hint = 0x7f0e0038;
    public static int login_send_code = 0x7f0e003f;
    public static int login_code_hint = 0x7f0e0036;
    public static int login_back = 0x7f0e0032;
    public static int login_btn_getcode = 0x7f0e0033;
    public static int login_btn_login = 0x7f0e0034;
    public static int login_btn_next = 0x7f0e0035;
    public static int login_continue = 0x7f0e0037;
    public static int login_mode_email = 0x7f0e003a;
    public static int login_mode_pwd = 0x7f0e003b;
    public static int login_newpwd_hint = 0x7f0e003c;
    public static int login_resend = 0x7f0e003e;
    public static int login_setpwd_done = 0x7f0e0040;
    public static int login_setpwd_skip = 0x7f0e0041;
    public static int login_setpwd_sub = 0x7f0e0042;
    public static int login_setpwd_title = 0x7f0e0043;
    public static int login_verify = 0x7f0e0046;
    private string() {}
  }
}
