package com.welberel.app;

public final class R {
    private R() {}

    public static final class string {
        public static int a_brk = 2131361792;
        public static int a_exp = 2131361793;
        public static int a_pre = 2131361794;
        public static int a_sw1 = 2131361795;
        public static int a_sw15 = 2131361796;
        public static int a_sw3 = 2131361797;
        public static int a_sw5 = 2131361798;
        public static int a_sw60 = 2131361799;
        public static int a_upd = 2131361800;
        public static int a_usa = 2131361801;
        public static int alerts = 2131361802;
        public static int alerts_account = 2131361803;
        public static int alerts_levels = 2131361804;
        public static int alerts_note = 2131361805;
        public static int alerts_switch = 2131361806;
        public static int app_name = 2131361807;
        public static int back = 2131361808;
        public static int banner_closed = 2131361809;
        public static int banner_offline = 2131361810;
        public static int banner_retry = 2131361811;
        public static int banner_update = 2131361812;
        public static int bid_ask = 2131361813;
        public static int broken_both = 2131361814;
        public static int broken_down = 2131361815;
        public static int broken_up = 2131361816;
        public static int buy = 2131361817;
        public static int by = 2131361818;
        public static int download = 2131361837;
        public static int err_busy = 2131361838;
        public static int err_expired = 2131361839;
        public static int err_network = 2131361840;
        public static int err_not_found = 2131361841;
        public static int err_other_device = 2131361842;
        public static int err_revoked = 2131361843;
        public static int gcm_defaultSenderId = 2131361845;
        public static int google_api_key = 2131361846;
        public static int google_app_id = 2131361847;
        public static int google_crash_reporting_api_key = 2131361848;
        public static int google_storage_bucket = 2131361849;
        public static int help = 2131361850;
        public static int high = 2131361851;
        public static int holding = 2131361852;
        public static int key_hint = 2131361853;
        public static int lang_desc = 2131361854;
        public static int lang_other = 2131361855;
        public static int levels_at = 2131361856;
        public static int low = 2131361857;
        public static int mid = 2131361858;
        public static int need_key = 2131361859;
        public static int no_signals = 2131361860;
        public static int pre = 2131361861;
        public static int project_id = 2131361862;
        public static int ready_pre = 2131361863;
        public static int ready_usa = 2131361864;
        public static int sell = 2131361865;
        public static int sl = 2131361866;
        public static int state_closed = 2131361867;
        public static int state_live = 2131361868;
        public static int state_offline = 2131361869;
        public static int tab_levels = 2131361871;
        public static int tab_signals = 2131361872;
        public static int tab_signals_n = 2131361873;
        public static int tagline = 2131361874;
        public static int to_line = 2131361875;
        public static int tp_n = 2131361876;
        public static int unlock = 2131361877;
        public static int update_body = 2131361878;
        public static int update_title = 2131361879;
        public static int usa = 2131361880;
        public static int valid_until = 2131361881;
        public static int waiting_price = 2131361882;

        private string() {}
    }

    public static final class color {
        public static int buy = 2130837504;
        public static int buy_bg = 2130837505;
        public static int card = 2130837506;
        public static int err_bg = 2130837518;
        public static int err_ink = 2130837519;
        public static int gilt = 2130837520;
        public static int gilt_hi = 2130837521;
        public static int gilt_lo = 2130837522;
        public static int ground = 2130837523;
        public static int ink = 2130837524;
        public static int ink2 = 2130837525;
        public static int ink_mid = 2130837526;
        public static int ink_warm = 2130837527;
        public static int live = 2130837528;
        public static int live_bg = 2130837529;
        public static int notify = 2130837532;
        public static int on_gilt = 2130837533;
        public static int panel = 2130837534;
        public static int rule = 2130837536;
        public static int sell = 2130837538;
        public static int sell_bg = 2130837539;
        public static int track = 2130837540;

        private color() {}
    }

    public static final class drawable {
        public static int bell_bg = 2130968576;
        public static int btn_gilt = 2130968577;
        public static int bubble = 2130968578;
        public static int card = 2130968579;
        public static int card_press = 2130968580;
        public static int field = 2130968600;
        public static int grab = 2130968603;
        public static int ic_back = 2130968604;
        public static int ic_bell = 2130968605;
        public static int ic_down = 2130968606;
        public static int ic_download = 2130968607;
        public static int ic_notify = 2130968608;
        public static int ic_up = 2130968609;
        public static int launcher_bg = 2130968610;
        public static int launcher_fg = 2130968611;
        public static int pill = 2130968624;
        public static int row_press = 2130968625;
        public static int seg = 2130968626;
        public static int seg_on = 2130968627;
        public static int sheet = 2130968628;
        public static int tile = 2130968629;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class id {
        public static int banner = 2131034154;
        public static int bell = 2131034155;
        public static int bidAsk = 2131034156;
        public static int cBar = 2131034158;
        public static int cH = 2131034159;
        public static int cL = 2131034160;
        public static int cM = 2131034161;
        public static int cNums = 2131034162;
        public static int cState = 2131034163;
        public static int cTitle = 2131034164;
        public static int cWait = 2131034165;
        public static int cardPre = 2131034166;
        public static int cardUsa = 2131034167;
        public static int help = 2131034172;
        public static int key = 2131034178;
        public static int lang = 2131034179;
        public static int langLogin = 2131034180;
        public static int levels = 2131034181;
        public static int log = 2131034185;
        public static int login = 2131034186;
        public static int loginError = 2131034187;
        public static int main = 2131034188;
        public static int needKey = 2131034189;
        public static int noSignals = 2131034190;
        public static int price = 2131034196;
        public static int sDetail = 2131034199;
        public static int sEntry = 2131034200;
        public static int sSide = 2131034201;
        public static int sTf = 2131034202;
        public static int sTime = 2131034203;
        public static int signalsPane = 2131034204;
        public static int state = 2131034206;
        public static int tabLevels = 2131034207;
        public static int tabSignals = 2131034208;
        public static int toLine = 2131034221;
        public static int unlock = 2131034222;
        public static int update = 2131034223;
        public static int updateGo = 2131034224;
        public static int updateTitle = 2131034225;
        public static int validUntil = 2131034226;
        public static int wave = 2131034227;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        public static int card_level = 2131165185;
        public static int item_signal = 2131165187;

        private layout() {}
    }

    public static final class style {
        public static int Theme_AU79 = 2131427333;

        private style() {}
    }
}
