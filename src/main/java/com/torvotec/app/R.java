package com.torvotec.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 0x7f080112;
    public static int assets_appicon = 0x7f080077;
    public static int assets_myrtmark = 0x7f080078;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0043;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int applock_prompt_cancel = 0x7f110020;
    public static int applock_prompt_subtitle = 0x7f110021;
    public static int applock_prompt_title = 0x7f110022;
    public static int confirm_address_check = 0x7f11006c;
    public static int confirm_amount_label = 0x7f11006d;
    public static int confirm_approve = 0x7f11006e;
    public static int confirm_cancel = 0x7f11006f;
    public static int confirm_destination_account = 0x7f110070;
    public static int confirm_destination_address = 0x7f110071;
    public static int confirm_error_totp_format = 0x7f110073;
    public static int confirm_error_totp_rejected = 0x7f110074;
    public static int confirm_error_unreachable = 0x7f110075;
    public static int confirm_eyebrow = 0x7f110076;
    public static int confirm_footer = 0x7f110077;
    public static int confirm_network_fee = 0x7f110078;
    public static int confirm_subtitle = 0x7f110079;
    public static int confirm_title_transfer = 0x7f11007a;
    public static int confirm_title_withdraw = 0x7f11007b;
    public static int confirm_total = 0x7f11007c;
    public static int confirm_totp_label = 0x7f11007d;
    public static int react_native_dev_server_ip = 0x7f110111;
    public static int scanner_a11y_close = 0x7f110113;
    public static int scanner_a11y_library = 0x7f110114;
    public static int scanner_a11y_torch = 0x7f110115;
    public static int scanner_address_checked = 0x7f110116;
    public static int scanner_align = 0x7f110117;
    public static int scanner_chooser = 0x7f110118;
    public static int scanner_image_unopenable = 0x7f110119;
    public static int scanner_network = 0x7f11011a;
    public static int scanner_no_library = 0x7f11011b;
    public static int scanner_no_qr_found = 0x7f11011c;
    public static int scanner_prompt = 0x7f11011d;
    public static int scanner_title = 0x7f11011e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int MyrtScannerTheme = 0x7f120140;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140001;
    public static int network_security_config = 0x7f140002;
  }
}
