package com.elsarix.extension.camerarollextended;

public final class R {
	private R() {}
	
	public static final class color {
		private color() {}
        public static int default_text_color                               =0x7f060047;
        public static int folder_text_color                                =0x7f06004f;
	}
	public static final class dimen {
		private dimen() {}
        public static int folder_cover_size                                =0x7f070068;
        public static int image_size                                       =0x7f070070;
        public static int space_size                                       =0x7f070086;
	}
	public static final class drawable {
		private drawable() {}
        public static int action_btn                                       =0x7f080052;
        public static int asv                                              =0x7f080057;
        public static int asy                                              =0x7f080058;
        public static int btn_back                                         =0x7f08005a;
        public static int btn_selected                                     =0x7f080064;
        public static int btn_unselected                                   =0x7f080065;
        public static int default_check                                    =0x7f08007a;
        public static int default_check_s                                  =0x7f08007b;
        public static int default_error                                    =0x7f08007c;
        public static int ic_menu_back                                     =0x7f08008c;
        public static int selector_indicator                               =0x7f0800a1;
        public static int text_indicator                                   =0x7f0800a5;
	}
	public static final class id {
		private id() {}
        public static int btn_back                                         =0x7f09007b;
        public static int btn_back_txt                                     =0x7f09007c;
        public static int category_btn                                     =0x7f090087;
        public static int checkmark                                        =0x7f090090;
        public static int commit                                           =0x7f090098;
        public static int cover                                            =0x7f09009e;
        public static int footer                                           =0x7f0900d6;
        public static int grid                                             =0x7f0900de;
        public static int image                                            =0x7f0900ed;
        public static int image_grid                                       =0x7f0900ef;
        public static int indicator                                        =0x7f0900f4;
        public static int mask                                             =0x7f090106;
        public static int name                                             =0x7f090113;
        public static int preview                                          =0x7f09012d;
        public static int size                                             =0x7f090151;
        public static int timeline_area                                    =0x7f09017d;
	}
	public static final class layout {
		private layout() {}
        public static int activity_default                                 =0x7f0c001c;
        public static int cmp_customer_actionbar                           =0x7f0c0024;
        public static int fragment_multi_image                             =0x7f0c002b;
        public static int list_item_camera                                 =0x7f0c002f;
        public static int list_item_folder                                 =0x7f0c0030;
        public static int list_item_image                                  =0x7f0c0031;
	}
	public static final class string {
		private string() {}
        public static int app_name                                         =0x7f0f002a;
        public static int btn_back                                         =0x7f0f002e;
        public static int btn_category                                     =0x7f0f002f;
        public static int btn_done                                         =0x7f0f0030;
        public static int btn_gone                                         =0x7f0f0031;
        public static int camera_text                                      =0x7f0f003e;
        public static int camerarollextended_extensionid                   =0x7f0f003f;
        public static int folder_all                                       =0x7f0f006d;
        public static int msg_amount_limit                                 =0x7f0f007a;
        public static int msg_no_camera                                    =0x7f0f007b;
        public static int preview                                          =0x7f0f007c;
        public static int timeline_area                                    =0x7f0f008a;
        public static int timeline_area_date                               =0x7f0f008b;
	}
}
