package com.lorrolin.barcafcnews247;

public final class R {
    private R() {}
    public static final class color {
        public static final int black=0x7f050021;
        public static final int colorAccent=0x7f050034;
        public static final int colorPrimary=0x7f050035;
        public static final int colorPrimaryDark=0x7f050036;
        public static final int mauChu=0x7f0502c9;
        public static final int purple_200=0x7f05030b;
        public static final int purple_500=0x7f05030c;
        public static final int purple_700=0x7f05030d;
        public static final int teal_200=0x7f05031a;
        public static final int teal_700=0x7f05031b;
        public static final int titleBgColor=0x7f05031c;
        public static final int white=0x7f05031f;
        private color() {}
    }
    public static final class drawable {
        public static final int b_favorite=0x7f07007c;
        public static final int b_lunch=0x7f07007d;
        public static final int baseline_content_copy_24=0x7f07007e;
        public static final int i_dong=0x7f0700a1;
        public static final int i_favo=0x7f0700a2;
        public static final int i_favod=0x7f0700a3;
        public static final int i_huy=0x7f0700a4;
        public static final int i_menu=0x7f0700a5;
        public static final int i_share=0x7f0700a6;
        public static final int i_source=0x7f0700a7;
        public static final int i_tai=0x7f0700a8;
        public static final int i_them=0x7f0700a9;
        public static final int i_top=0x7f0700aa;
        public static final int i_tro_ve=0x7f0700ab;
        public static final int i_xoa=0x7f0700ac;
        public static final int lunch=0x7f0700c0;
        public static final int menu_archived=0x7f0700d6;
        public static final int menu_contact=0x7f0700d7;
        public static final int menu_favo=0x7f0700d8;
        public static final int menu_folder=0x7f0700d9;
        public static final int menu_hot=0x7f0700da;
        public static final int menu_lang=0x7f0700db;
        public static final int menu_latest=0x7f0700dc;
        public static final int menu_len=0x7f0700dd;
        public static final int menu_news=0x7f0700de;
        public static final int menu_privacy=0x7f0700df;
        public static final int menu_rate=0x7f0700e0;
        public static final int menu_setting=0x7f0700e1;
        public static final int menu_share=0x7f0700e2;
        private drawable() {}
    }
    public static final class id {
        public static final int ad_advertiser=0x7f080047;
        public static final int ad_app_icon=0x7f080048;
        public static final int ad_body=0x7f080049;
        public static final int ad_call_to_action=0x7f08004a;
        public static final int ad_headline=0x7f08004b;
        public static final int ad_price=0x7f08004c;
        public static final int ad_stars=0x7f08004d;
        public static final int ad_store=0x7f08004e;
        public static final int adsBannerView=0x7f080052;
        public static final int bMenu=0x7f080064;
        public static final int bMore=0x7f080065;
        public static final int bSource=0x7f080066;
        public static final int bTroVe=0x7f080067;
        public static final int bXoa=0x7f080068;
        public static final int btnCloseRate=0x7f08007a;
        public static final int btnConfirmRate=0x7f08007b;
        public static final int btnFavorite=0x7f08007c;
        public static final int btnFeedback=0x7f08007d;
        public static final int btnReload=0x7f08007e;
        public static final int btnShare=0x7f08007f;
        public static final int email=0x7f0800cd;
        public static final int iIcon=0x7f0800f8;
        public static final int img=0x7f080100;
        public static final int imgLen=0x7f080101;
        public static final int imgTop=0x7f080102;
        public static final int keoTaiLai=0x7f08010d;
        public static final int lblDes=0x7f080110;
        public static final int lblTime=0x7f080111;
        public static final int lblTitle=0x7f080112;
        public static final int lineBottom=0x7f080119;
        public static final int lineTop=0x7f08011a;
        public static final int listMenu=0x7f08011c;
        public static final int lvTin=0x7f08011f;
        public static final int mainCont=0x7f080121;
        public static final int main_view=0x7f080122;
        public static final int pDangTai=0x7f080187;
        public static final int rateView=0x7f08019a;
        public static final int ratingBar=0x7f08019b;
        public static final int vCont=0x7f08021b;
        public static final int vImg=0x7f08021c;
        public static final int vMenu=0x7f08021d;
        public static final int vb=0x7f08021e;
        public static final int viewAd=0x7f080221;
        public static final int viewTitle=0x7f080222;
        public static final int webView=0x7f08022c;
        private id() {}
    }
    public static final class layout {
        public static final int ad_unified=0x7f0b001c;
        public static final int cell_menu=0x7f0b0020;
        public static final int gd_menu=0x7f0b0031;
        public static final int mh_contact=0x7f0b0047;
        public static final int mh_doc=0x7f0b0048;
        public static final int mh_home=0x7f0b0049;
        public static final int mh_ngang=0x7f0b004a;
        public static final int view_tin=0x7f0b0076;
        private layout() {}
    }
    public static final class mipmap {
        public static final int lunch=0x7f0d0000;
        private mipmap() {}
    }
    public static final class string {
        public static final int ad_attribution=0x7f0f001b;
        public static final int app_name=0x7f0f001d;
        public static final int archive_complete=0x7f0f001f;
        public static final int archived=0x7f0f0020;
        public static final int archiving_=0x7f0f0021;
        public static final int ask_remove_down=0x7f0f0022;
        public static final int ask_remove_favorite=0x7f0f0023;
        public static final int ask_update=0x7f0f0024;
        public static final int back=0x7f0f0025;
        public static final int cant_connect_server=0x7f0f0033;
        public static final int confirm=0x7f0f004a;
        public static final int contact_us=0x7f0f004b;
        public static final int copied_mail_label=0x7f0f004c;
        public static final int date_format=0x7f0f004e;
        public static final int favorite=0x7f0f0057;
        public static final int feedback=0x7f0f0058;
        public static final int hot_news=0x7f0f005a;
        public static final int id_app=0x7f0f005c;
        public static final int id_update=0x7f0f005d;
        public static final int later=0x7f0f005f;
        public static final int latest_news=0x7f0f0060;
        public static final int mail_addr=0x7f0f0071;
        public static final int news_24_7=0x7f0f00c9;
        public static final int no=0x7f0f00ca;
        public static final int privacy_settings=0x7f0f00db;
        public static final int qc_bn=0x7f0f00dc;
        public static final int qc_id=0x7f0f00dd;
        public static final int qc_na=0x7f0f00de;
        public static final int qc_tg=0x7f0f00df;
        public static final int rate_app=0x7f0f00e0;
        public static final int rate_now=0x7f0f00e1;
        public static final int rating_dialog_feedback_mail_message=0x7f0f00e2;
        public static final int rating_dialog_overview_title=0x7f0f00e3;
        public static final int rating_dialog_store_message=0x7f0f00e4;
        public static final int read_news=0x7f0f00e5;
        public static final int reload=0x7f0f00e6;
        public static final int saved=0x7f0f00ee;
        public static final int send=0x7f0f00f3;
        public static final int set_hot_default=0x7f0f00f4;
        public static final int set_latest_default=0x7f0f00f5;
        public static final int share_app=0x7f0f00f6;
        public static final int thank_for_support=0x7f0f00fa;
        public static final int view_source_news=0x7f0f00fb;
        public static final int yes=0x7f0f00fd;
        public static final int your_ads_here=0x7f0f00fe;
        private string() {}
    }
    public static final class style {
        public static final int AppTheme=0x7f10000b;
        public static final int AppTheme_AdAttribution=0x7f10000c;
        public static final int Theme_MyApplication=0x7f100277;
        private style() {}
    }
    public static final class xml {
        public static final int backup_rules=0x7f120000;
        public static final int data_extraction_rules=0x7f120001;
        private xml() {}
    }
}
