package com.zalmero.client;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int bottom_nav_colors = 2131099684;
        public static int card = 2131099695;
        public static int danger = 2131099711;
        public static int primary = 2131100424;
        public static int primary_dark = 2131100425;
        public static int success = 2131100440;
        public static int text_main = 2131100447;
        public static int text_muted = 2131100448;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_account_row_exact = 2131230841;
        public static int bg_bottom_nav = 2131230842;
        public static int bg_bottom_nav_exact = 2131230843;
        public static int bg_bottom_nav_final = 2131230844;
        public static int bg_button = 2131230845;
        public static int bg_card = 2131230846;
        public static int bg_chip = 2131230847;
        public static int bg_connected_pill = 2131230848;
        public static int bg_dashboard_hero = 2131230849;
        public static int bg_dashboard_hero_blue = 2131230850;
        public static int bg_gradient = 2131230851;
        public static int bg_header_compact = 2131230852;
        public static int bg_header_icon_button = 2131230853;
        public static int bg_header_round = 2131230854;
        public static int bg_hero_final = 2131230855;
        public static int bg_icon_circle = 2131230856;
        public static int bg_info_row = 2131230857;
        public static int bg_input = 2131230858;
        public static int bg_live_osd = 2131230859;
        public static int bg_live_player_controls = 2131230860;
        public static int bg_live_selected = 2131230861;
        public static int bg_live_unselected = 2131230862;
        public static int bg_login_card_final = 2131230863;
        public static int bg_login_deep_gradient = 2131230864;
        public static int bg_login_final = 2131230865;
        public static int bg_notice_badge = 2131230866;
        public static int bg_small_card = 2131230867;
        public static int bg_soft_blue_icon = 2131230868;
        public static int bg_soft_green_pill = 2131230869;
        public static int bg_status_green = 2131230870;
        public static int bg_status_red = 2131230871;
        public static int bg_today_badge = 2131230872;
        public static int bg_top_header_final = 2131230873;
        public static int bg_white_card_clean = 2131230874;
        public static int bg_white_card_final = 2131230875;
        public static int cb_logo = 2131230884;
        public static int ic_bell = 2131230995;
        public static int ic_bell_notice = 2131230996;
        public static int ic_bill_pay = 2131230997;
        public static int ic_calendar = 2131230998;
        public static int ic_contact = 2131231007;
        public static int ic_dashboard = 2131231008;
        public static int ic_data_usage = 2131231009;
        public static int ic_key = 2131231010;
        public static int ic_live_traffic = 2131231012;
        public static int ic_live_tv = 2131231013;
        public static int ic_logout = 2131231014;
        public static int ic_menu = 2131231018;
        public static int ic_online_time = 2131231023;
        public static int ic_payment_history = 2131231024;
        public static int ic_server = 2131231026;
        public static int ic_settings = 2131231027;
        public static int ic_stat_cb_notification = 2131231028;
        public static int ic_ticket = 2131231029;
        public static int ic_user = 2131231030;
        public static int ic_wifi = 2131231031;
    }

    public static final class id {
        private id() {
        }

        public static int bottomNavigation = 2131361882;
        public static int btnBackToHome = 2131361884;
        public static int btnBackToMethod = 2131361885;
        public static int btnBkash = 2131361886;
        public static int btnCheckStatus = 2131361887;
        public static int btnConfirmPayment = 2131361888;
        public static int btnCopyWaitReceiver = 2131361889;
        public static int btnFingerprintLogin = 2131361890;
        public static int btnFullscreen = 2131361891;
        public static int btnGoSelectMethod = 2131361892;
        public static int btnLogin = 2131361893;
        public static int btnMenu = 2131361894;
        public static int btnNagad = 2131361895;
        public static int btnNoticeBell = 2131361896;
        public static int btnRocket = 2131361897;
        public static int btnSubmit = 2131361898;
        public static int btnTestVoice = 2131361899;
        public static int btnVideoSettings = 2131361900;
        public static int contactsContainer = 2131361922;
        public static int drawerLayout = 2131361959;
        public static int etCid = 2131361975;
        public static int etFtpSearch = 2131361976;
        public static int etMessage = 2131361977;
        public static int etPassword = 2131361978;
        public static int etSenderNumber = 2131361979;
        public static int ftpContent = 2131362055;
        public static int ftpInfoPanel = 2131362056;
        public static int ftpRoot = 2131362057;
        public static int ftpTopHeader = 2131362058;
        public static int liveContent = 2131362100;
        public static int liveInfoPanel = 2131362101;
        public static int liveRoot = 2131362102;
        public static int liveTopHeader = 2131362103;
        public static int nav_bill_pay = 2131362165;
        public static int nav_contact = 2131362166;
        public static int nav_dashboard = 2131362167;
        public static int nav_ftp_server = 2131362168;
        public static int nav_live_tv = 2131362169;
        public static int nav_logout = 2131362170;
        public static int nav_notice = 2131362171;
        public static int nav_payment_history = 2131362172;
        public static int nav_server = 2131362173;
        public static int nav_settings = 2131362174;
        public static int nav_support = 2131362175;
        public static int navigationView = 2131362176;
        public static int pageGateway = 2131362211;
        public static int pageHome = 2131362212;
        public static int pageWait = 2131362213;
        public static int playerBox = 2131362225;
        public static int playerControls = 2131362226;
        public static int playerView = 2131362227;
        public static int progress = 2131362232;
        public static int recycler = 2131362238;
        public static int recyclerNotices = 2131362239;
        public static int recyclerPayments = 2131362240;
        public static int rvChannels = 2131362249;
        public static int rvVideos = 2131362250;
        public static int scrollSupportContent = 2131362259;
        public static int spType = 2131362286;
        public static int swipe = 2131362311;
        public static int swipeContact = 2131362312;
        public static int swipeFtpServer = 2131362313;
        public static int swipeLiveTv = 2131362314;
        public static int swipeNotice = 2131362315;
        public static int swipeSupport = 2131362316;
        public static int switchFingerprintLogin = 2131362317;
        public static int switchVoiceNotice = 2131362318;
        public static int tvAccountHealth = 2131362369;
        public static int tvBillAmount = 2131362370;
        public static int tvBillCid = 2131362371;
        public static int tvBillPackage = 2131362372;
        public static int tvBillRouter = 2131362373;
        public static int tvBillStatus = 2131362374;
        public static int tvBillUsername = 2131362375;
        public static int tvBody = 2131362376;
        public static int tvCid = 2131362377;
        public static int tvCompany = 2131362378;
        public static int tvConnectedRouterCard = 2131362379;
        public static int tvConnection = 2131362380;
        public static int tvDataDown = 2131362381;
        public static int tvDataUpload = 2131362382;
        public static int tvEmptyContacts = 2131362383;
        public static int tvEmptyNotice = 2131362384;
        public static int tvEmptyPayment = 2131362385;
        public static int tvExpire = 2131362386;
        public static int tvFingerprintStatus = 2131362387;
        public static int tvFtpEmpty = 2131362388;
        public static int tvGatewayTitle = 2131362389;
        public static int tvHeaderUser = 2131362390;
        public static int tvHeaderVersion = 2131362391;
        public static int tvInstruction = 2131362392;
        public static int tvLastUpdate = 2131362393;
        public static int tvLiveEmpty = 2131362394;
        public static int tvLiveTitleHeader = 2131362395;
        public static int tvMessage = 2131362396;
        public static int tvNoticeBadge = 2131362397;
        public static int tvNoticeMessage = 2131362398;
        public static int tvNoticeTime = 2131362399;
        public static int tvNoticeTitle = 2131362400;
        public static int tvNoticeTodayBadge = 2131362401;
        public static int tvNowPlaying = 2131362402;
        public static int tvNowSub = 2131362403;
        public static int tvOnlineTime = 2131362404;
        public static int tvOsd = 2131362405;
        public static int tvPackage = 2131362406;
        public static int tvPaymentAmount = 2131362407;
        public static int tvPaymentCount = 2131362408;
        public static int tvPaymentDate = 2131362409;
        public static int tvPaymentDetails = 2131362410;
        public static int tvPaymentLogic = 2131362411;
        public static int tvPaymentStatus = 2131362412;
        public static int tvPaymentSummary = 2131362413;
        public static int tvPaymentTitle = 2131362414;
        public static int tvPhone = 2131362415;
        public static int tvPlayerError = 2131362416;
        public static int tvRemaining = 2131362417;
        public static int tvRouter = 2131362418;
        public static int tvServerInfo = 2131362419;
        public static int tvSpeedDown = 2131362420;
        public static int tvSpeedUpload = 2131362421;
        public static int tvSplashVersion = 2131362422;
        public static int tvStatus = 2131362423;
        public static int tvTicketSummary = 2131362424;
        public static int tvTimer = 2131362425;
        public static int tvTitle = 2131362426;
        public static int tvUsername = 2131362427;
        public static int tvVersion = 2131362428;
        public static int tvVoiceStatus = 2131362429;
        public static int tvWaitMessage = 2131362430;
        public static int tvWaitReceiverNumber = 2131362431;
        public static int tvWaitStatus = 2131362432;
        public static int tvWaitTitle = 2131362433;
        public static int tvWelcome = 2131362434;
        public static int waitProgress = 2131362448;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_bill_pay = 2131558428;
        public static int activity_contact = 2131558429;
        public static int activity_dashboard = 2131558430;
        public static int activity_ftp_server = 2131558431;
        public static int activity_live_tv = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_notices = 2131558434;
        public static int activity_payment_history = 2131558435;
        public static int activity_server = 2131558436;
        public static int activity_settings = 2131558437;
        public static int activity_splash = 2131558438;
        public static int activity_support_ticket = 2131558439;
        public static int item_notice = 2131558469;
        public static int item_payment_history = 2131558470;
        public static int item_ticket = 2131558471;
        public static int nav_header = 2131558523;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 2131689472;
        public static int drawer_menu = 2131689473;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886108;
        public static int default_notification_channel_id = 2131886147;
        public static int gcm_defaultSenderId = 2131886213;
        public static int google_api_key = 2131886217;
        public static int google_app_id = 2131886218;
        public static int google_crash_reporting_api_key = 2131886219;
        public static int google_storage_bucket = 2131886220;
        public static int project_id = 2131886329;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131951627;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132082688;
    }
}
