package com.selvenia.swiftdrop;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2130968583;

    public static int ic_launcher_foreground = 2130968584;

    public static int swiftdrop_logo = 2130968598;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground = 2131230721;

    public static int ic_launcher_monochrome = 2131230722;

    public static int ic_launcher_round = 2131230723;

    public static int tv_banner = 2131230724;

    private mipmap() {}
  }

  public static final class plurals {
    public static int incoming_file_count = 2131296256;

    private plurals() {}
  }

  public static final class string {
    public static int accept = 2131361792;

    public static int app_name = 2131361796;

    public static int cancel = 2131361804;

    public static int change_file = 2131361805;

    public static int choose_another_file = 2131361806;

    public static int choose_file_primary = 2131361807;

    public static int choose_recipient_again = 2131361808;

    public static int code_connection_failed = 2131361811;

    public static int decline = 2131361812;

    public static int done = 2131361813;

    public static int done_action = 2131361814;

    public static int done_title = 2131361815;

    public static int find_devices_permission = 2131361817;

    public static int finish_transfer_first = 2131361818;

    public static int forget_device = 2131361819;

    public static int identity_changed = 2131361820;

    public static int identity_changed_description = 2131361821;

    public static int incoming_from = 2131361823;

    public static int incoming_transfer = 2131361824;

    public static int known_device_unverified = 2131361826;

    public static int make_visible_description = 2131361893;

    public static int no_app_for_file = 2131361895;

    public static int ok = 2131361896;

    public static int open_file = 2131361897;

    public static int outgoing_to = 2131361898;

    public static int pair_device = 2131361899;

    public static int pair_devices = 2131361900;

    public static int pair_instruction = 2131361901;

    public static int ready_to_receive = 2131361904;

    public static int ready_to_receive_description = 2131361905;

    public static int receive_code_failed = 2131361906;

    public static int receive_connected = 2131361907;

    public static int receive_connecting = 2131361908;

    public static int receive_from_web = 2131361909;

    public static int receive_waiting = 2131361910;

    public static int receiving_code_preparing = 2131361911;

    public static int receiving_status = 2131361912;

    public static int recipient_code_label = 2131361913;

    public static int reject = 2131361914;

    public static int scan_failed = 2131361915;

    public static int selected_files_title = 2131361917;

    public static int selected_files_title_many = 2131361918;

    public static int send = 2131361919;

    public static int send_to_heading = 2131361920;

    public static int sending_status = 2131361921;

    public static int sent = 2131361922;

    public static int swift_drop_ready = 2131361928;

    public static int transfer_bytes = 2131361934;

    public static int transfer_cancelled = 2131361935;

    public static int transfer_complete = 2131361936;

    public static int transfer_failed = 2131361937;

    public static int transfer_notification_channel = 2131361938;

    public static int transfer_notification_complete = 2131361939;

    public static int transfer_notification_preparing = 2131361940;

    public static int transfer_notification_progress = 2131361941;

    public static int transfer_rejected = 2131361942;

    public static int trust_device = 2131361943;

    public static int trusted_device = 2131361944;

    public static int try_again = 2131361945;

    public static int unknown_file = 2131361946;

    public static int unknown_size = 2131361947;

    public static int verify_device = 2131361948;

    public static int verify_instruction = 2131361949;

    public static int waiting_for_acceptance = 2131361950;

    public static int web_transfer_notice = 2131361952;

    public static int your_code = 2131361951;

    private string() {}
  }

  public static final class style {
    public static int Theme_Swiftdrop = 2131427337;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int file_paths = 2131558402;

    private xml() {}
  }
}
