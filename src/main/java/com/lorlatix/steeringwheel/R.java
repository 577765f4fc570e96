package com.lorlatix.steeringwheel;

public final class R {

   private R() {
   }

   public static final class array {
      private array() {
      }

      public static int orientation_options = 2130903040;
   }

   public static final class color {
      public static int black = 2131099681;
      public static int colorAccent = 2131099697;
      public static int colorPrimary = 2131099698;
      public static int colorPrimaryDark = 2131099699;
      public static int geneon_black = 2131099746;
      public static int geneon_dark_grey = 2131099747;
      public static int geneon_orange = 2131099748;
      public static int geneon_white = 2131099749;
      public static int racing_accent_yellow = 2131099848;
      public static int racing_black = 2131099849;
      public static int racing_carbon = 2131099850;
      public static int racing_dark_red = 2131099851;
      public static int racing_red = 2131099852;
      public static int racing_silver = 2131099853;
      public static int racing_white = 2131099854;
      public static int ripple_color = 2131099856;
      public static int tokyo_bg = 2131099871;
      public static int tokyo_bg_light = 2131099872;
      public static int tokyo_cyan = 2131099873;
      public static int tokyo_fg = 2131099874;
      public static int tokyo_fg_dark = 2131099875;
      public static int tokyo_gray = 2131099876;
      public static int tokyo_green = 2131099877;
      public static int tokyo_orange = 2131099878;
      public static int tokyo_primary = 2131099879;
      public static int tokyo_primary_dark = 2131099880;
      public static int tokyo_red = 2131099881;
      public static int tokyo_secondary = 2131099882;
      public static int white = 2131099887;

      private color() {
      }
   }

   public static final class drawable {
      public static int app_logo = 2131230806;
      public static int app_logo_old = 2131230807;
      public static int awwwards_bg = 2131230810;
      public static int awwwards_button_primary = 2131230811;
      public static int bg_dashboard_panel = 2131230812;
      public static int bg_panel_border_orange = 2131230813;
      public static int bg_panel_filled_orange = 2131230814;
      public static int bg_racing_grid = 2131230815;
      public static int bg_racing_main = 2131230816;
      public static int bg_racing_modern = 2131230817;
      public static int bg_racing_overlay = 2131230818;
      public static int bg_racing_split = 2131230819;
      public static int bg_tech_mesh = 2131230820;
      public static int bg_tyre_green = 2131230821;
      public static int brake_fill_gradient = 2131230822;
      public static int btn_ghost_tech = 2131230827;
      public static int btn_push_start = 2131230828;
      public static int button_background = 2131230833;
      public static int cockpit_arc_inner = 2131230834;
      public static int cockpit_arc_outer = 2131230835;
      public static int cockpit_dot_blue = 2131230836;
      public static int cockpit_dot_green = 2131230837;
      public static int cockpit_dot_red = 2131230838;
      public static int cockpit_dot_yellow = 2131230839;
      public static int cockpit_glow = 2131230840;
      public static int gas_fill_gradient = 2131230846;
      public static int geneon_background = 2131230847;
      public static int geneon_button = 2131230848;
      public static int geneon_button_secondary = 2131230849;
      public static int horizon_gradient = 2131230850;
      public static int hud_button_background = 2131230851;
      public static int ic_launcher_background = 2131230860;
      public static int ic_launcher_foreground = 2131230861;
      public static int ic_link_external = 2131230862;
      public static int lovely_panel_border = 2131230867;
      public static int lovely_panel_border_cyan = 2131230868;
      public static int lovely_panel_border_green = 2131230869;
      public static int lovely_panel_border_red = 2131230870;
      public static int lovely_panel_border_yellow = 2131230871;
      public static int lovely_rpm_bar = 2131230872;
      public static int modern_bg = 2131230883;
      public static int modern_button_ghost = 2131230884;
      public static int modern_button_primary = 2131230885;
      public static int racing_background = 2131230910;
      public static int racing_button = 2131230911;
      public static int racing_button_secondary = 2131230912;
      public static int scale_animation = 2131230913;
      public static int settings_background = 2131230914;
      public static int simdid_panel = 2131230915;
      public static int splash_icon = 2131230916;
      public static int tokyo_button = 2131230918;
      public static int tokyo_button_secondary = 2131230919;
      public static int tokyo_card_background = 2131230920;
      public static int tokyo_input_background = 2131230921;

      private drawable() {
      }
   }

   public static final class font {
      public static int museo_moderno = 2131296256;

      private font() {
      }
   }

   public static final class id {
      public static int about_logo = 2131361806;
      public static int accelerateIndicator = 2131361808;
      public static int accelerateTopIndicator = 2131361809;
      public static int accelerator_sensitivity = 2131361810;
      public static int accelerator_value = 2131361811;
      public static int app_authors = 2131361879;
      public static int app_description = 2131361880;
      public static int app_logo = 2131361881;
      public static int app_title = 2131361882;
      public static int app_version = 2131361883;
      public static int batteryStatusText = 2131361893;
      public static int bottomPanel = 2131361899;
      public static int brakeIndicator = 2131361904;
      public static int brakeTopIndicator = 2131361905;
      public static int brake_sensitivity = 2131361906;
      public static int brake_value = 2131361907;
      public static int branding_container = 2131361908;
      public static int button_about = 2131361910;
      public static int button_back = 2131361911;
      public static int button_dashboard = 2131361912;
      public static int button_left_bottom = 2131361913;
      public static int button_left_top = 2131361914;
      public static int button_reset_defaults = 2131361915;
      public static int button_right_bottom = 2131361916;
      public static int button_right_top = 2131361917;
      public static int button_settings = 2131361918;
      public static int button_start = 2131361919;
      public static int centerGearBlock = 2131361926;
      public static int centerWrapper = 2131361927;
      public static int center_line_horizontal = 2131361929;
      public static int center_line_vertical = 2131361930;
      public static int click_time_limit = 2131361945;
      public static int click_time_limit_value = 2131361946;
      public static int cockpitArcInner = 2131361951;
      public static int cockpitArcOuter = 2131361952;
      public static int cockpitGlow = 2131361953;
      public static int connectionDot = 2131361957;
      public static int connectionLabel = 2131361958;
      public static int fab_update = 2131362017;
      public static int ffbContainer = 2131362019;
      public static int footer_text = 2131362028;
      public static int gearContainer = 2131362032;
      public static int gearIndicator = 2131362033;
      public static int gearIndicatorView = 2131362034;
      public static int glBottom = 2131362037;
      public static int glLeft = 2131362038;
      public static int glRight = 2131362039;
      public static int guideline = 2131362046;
      public static int horizonLine = 2131362054;
      public static int indicatorABS = 2131362064;
      public static int indicatorDRS = 2131362065;
      public static int indicatorTC = 2131362066;
      public static int ipAddressDisplay = 2131362071;
      public static int leftPanel = 2131362080;
      public static int left_max_angle_indicator = 2131362082;
      public static int left_side = 2131362083;
      public static int link_discord = 2131362088;
      public static int link_github = 2131362089;
      public static int link_web = 2131362090;
      public static int mainView = 2131362093;
      public static int rightPanel = 2131362196;
      public static int right_max_angle_indicator = 2131362199;
      public static int right_side = 2131362200;
      public static int rpmContainer = 2131362203;
      public static int rpmDot1 = 2131362204;
      public static int rpmDot10 = 2131362205;
      public static int rpmDot11 = 2131362206;
      public static int rpmDot12 = 2131362207;
      public static int rpmDot13 = 2131362208;
      public static int rpmDot14 = 2131362209;
      public static int rpmDot15 = 2131362210;
      public static int rpmDot2 = 2131362211;
      public static int rpmDot3 = 2131362212;
      public static int rpmDot4 = 2131362213;
      public static int rpmDot5 = 2131362214;
      public static int rpmDot6 = 2131362215;
      public static int rpmDot7 = 2131362216;
      public static int rpmDot8 = 2131362217;
      public static int rpmDot9 = 2131362218;
      public static int rpmIndicator = 2131362219;
      public static int rpmLedsContainer = 2131362220;
      public static int separator_line = 2131362244;
      public static int speedContainer = 2131362262;
      public static int speedValue = 2131362263;
      public static int speedValueView = 2131362264;
      public static int splash_logo = 2131362265;
      public static int steering_angle = 2131362283;
      public static int steering_angle_value = 2131362284;
      public static int swipe_threshold = 2131362290;
      public static int swipe_threshold_value = 2131362291;
      public static int switch_mute_video = 2131362292;
      public static int switch_telemetry = 2131362293;
      public static int timeStatusText = 2131362329;
      public static int topBarInfo = 2131362335;
      public static int topStatusBar = 2131362337;
      public static int trackMapView = 2131362339;
      public static int tvABS = 2131362348;
      public static int tvBestLap = 2131362349;
      public static int tvBrakeBias = 2131362350;
      public static int tvDRS = 2131362351;
      public static int tvDelta = 2131362352;
      public static int tvFlagStrip = 2131362353;
      public static int tvFuel = 2131362354;
      public static int tvLapTime = 2131362355;
      public static int tvPosition = 2131362356;
      public static int tvTC = 2131362357;
      public static int tvTyreFL = 2131362358;
      public static int tvTyreFR = 2131362359;
      public static int tvTyrePressFL = 2131362360;
      public static int tvTyrePressFR = 2131362361;
      public static int tvTyrePressRL = 2131362362;
      public static int tvTyrePressRR = 2131362363;
      public static int tvTyreRL = 2131362364;
      public static int tvTyreRR = 2131362365;
      public static int tvWaterTemp = 2131362366;
      public static int video_background = 2131362373;
      public static int welcome_text = 2131362382;
      public static int wifiStatusText = 2131362384;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_about = 2131558428;
      public static int activity_dashboard = 2131558429;
      public static int activity_main = 2131558430;
      public static int activity_main_menu = 2131558431;
      public static int activity_settings = 2131558432;
      public static int dialog_list_item = 2131558449;
      public static int overlay_view = 2131558510;
      public static int splash_screen = 2131558514;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131623936;
      public static int ic_launcher_round = 2131623937;

      private mipmap() {
      }
   }

   public static final class raw {
      public static int gear_shift = 2131755008;
      public static int hero = 2131755009;

      private raw() {
      }
   }

   public static final class string {
      public static int about_link_discord = 2131820571;
      public static int about_link_github = 2131820572;
      public static int about_link_web = 2131820573;
      public static int about_url_discord = 2131820574;
      public static int about_url_github = 2131820575;
      public static int about_url_web = 2131820576;
      public static int app_authors = 2131820578;
      public static int app_description = 2131820579;
      public static int app_name = 2131820580;
      public static int app_version = 2131820581;
      public static int back_button = 2131820583;
      public static int button_about = 2131820590;
      public static int button_dashboard = 2131820591;
      public static int button_left_bottom = 2131820592;
      public static int button_left_top = 2131820593;
      public static int button_reset_defaults = 2131820594;
      public static int button_right_bottom = 2131820595;
      public static int button_right_top = 2131820596;
      public static int button_settings = 2131820597;
      public static int button_start_engine = 2131820598;
      public static int checkbox_enable_telemetry = 2131820609;
      public static int checkbox_mute_bg = 2131820610;
      public static int heading_credits = 2131820656;
      public static int heading_description = 2131820657;
      public static int heading_links = 2131820658;
      public static int label_accel_sens = 2131820664;
      public static int label_brake_sens = 2131820665;
      public static int label_click_time_limit = 2131820666;
      public static int label_steering_angle = 2131820667;
      public static int label_swipe_threshold = 2131820668;
      public static int main_menu_subtitle = 2131820670;
      public static int main_menu_title = 2131820671;
      public static int title_connected = 2131820759;
      public static int title_offline = 2131820760;
      public static int title_settings = 2131820761;

      private string() {
      }
   }

   public static final class style {
      public static int AppTheme = 2131886088;
      public static int GeneonDialogButton = 2131886316;
      public static int GeneonDialogTheme = 2131886317;
      public static int Theme_SteeringWheel = 2131886557;

      private style() {
      }
   }

   public static final class xml {
      public static int backup_rules = 2132017152;
      public static int data_extraction_rules = 2132017153;

      private xml() {
      }
   }
}
