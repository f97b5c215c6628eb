package com.teldatia;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int remote_debug_provider_entries=0x7f050000;
        public static final int remote_debug_provider_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int splash=0x7f020001;
    }
    public static final class id {
        public static final int annot_combo=0x7f070009;
        public static final int annot_text=0x7f07000a;
        public static final int bar_act=0x7f070019;
        public static final int bar_cmd=0x7f070010;
        public static final int bar_find=0x7f07000c;
        public static final int btn_act=0x7f07001c;
        public static final int btn_cancel=0x7f070016;
        public static final int btn_close=0x7f070018;
        public static final int btn_edit=0x7f07001b;
        public static final int btn_ink=0x7f070011;
        public static final int btn_line=0x7f070015;
        public static final int btn_next=0x7f07000f;
        public static final int btn_note=0x7f070014;
        public static final int btn_oval=0x7f070013;
        public static final int btn_prev=0x7f07000e;
        public static final int btn_rect=0x7f070012;
        public static final int btn_remove=0x7f07001d;
        public static final int btn_save=0x7f070017;
        public static final int btn_sel=0x7f07001a;
        public static final int dlg_show_note=0x7f070000;
        public static final int rad_copy=0x7f070004;
        public static final int rad_group=0x7f070003;
        public static final int rad_highlight=0x7f070005;
        public static final int rad_squiggly=0x7f070008;
        public static final int rad_strikeout=0x7f070007;
        public static final int rad_underline=0x7f070006;
        public static final int remote_debug_own_ip=0x7f070020;
        public static final int remote_debug_own_port=0x7f070022;
        public static final int remote_debug_own_user_id=0x7f070024;
        public static final int textView=0x7f07001f;
        public static final int textView1=0x7f070021;
        public static final int textView2=0x7f070023;
        public static final int thumbs=0x7f07001e;
        public static final int txt_content=0x7f070002;
        public static final int txt_find=0x7f07000d;
        public static final int txt_subj=0x7f070001;
        public static final int view=0x7f07000b;
    }
    public static final class layout {
        public static final int dlg_note=0x7f030000;
        public static final int dlg_text=0x7f030001;
        public static final int main=0x7f030002;
        public static final int pop_combo=0x7f030003;
        public static final int pop_edit=0x7f030004;
        public static final int reader=0x7f030005;
        public static final int remote_debug_own_provider=0x7f030006;
    }
    public static final class string {
        public static final int app_description=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int downloading_file=0x7f060007;
        public static final int downloading_file_failed=0x7f060008;
        public static final int ispeech_cancel_button=0x7f060014;
        public static final int ispeech_done_button=0x7f060013;
        public static final int ispeech_pause_button=0x7f060016;
        public static final int ispeech_play_button=0x7f060015;
        public static final int no=0x7f060006;
        public static final int ok=0x7f06000b;
        public static final int open_pdf_error=0x7f06000a;
        public static final int open_pdf_prompt=0x7f060009;
        public static final int orientation=0x7f06000c;
        public static final int send_report_confirm=0x7f060004;
        public static final int send_report_prompt=0x7f060003;
        public static final int shortcut_description=0x7f060002;
        public static final int SETTING_DIAGNOSTIC=0x7f06000d;
        public static final int SETTING_REMOTE_DEBUG=0x7f06000f;
        public static final int SETTING_REMOTE_DEBUG_DEFAULT=0x7f060010;
        public static final int SETTING_REMOTE_DEBUG_OWN_PROVIDER_SETTINGS=0x7f060011;
        public static final int SETTING_REMOTE_DEBUG_PHONEGAP_PROVIDER_SETTINGS=0x7f060012;
        public static final int SETTING_REMOTE_DEBUG_SCREEN=0x7f06000e;
        public static final int yes=0x7f060005;
    }
    public static final class xml {
        public static final int config=0x7f040000;
        public static final int settings=0x7f040001;
    }
}
