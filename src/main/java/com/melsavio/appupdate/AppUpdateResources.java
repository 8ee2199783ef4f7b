/*
 * Holds fixed integer resource ids for the app-update dialog and its messages, grouped into nested
 * classes by resource kind, so callers write, for example,
 * AppUpdateResources.Strings.app_update_warn_download_manager_disabled. UpdateUtils passes that
 * string id straight to AlertDialog.Builder.setMessage, which resolves an int argument as a string
 * resource. The class holds only constants and has no state or behaviour.
 */
package com.melsavio.appupdate;

public final class AppUpdateResources {
    /**
     * Boolean resource ids; its one id is named for whether the dialog shows the app icon.
     */
    public static final class Bools {
        public static final int app_update_dlg_show_app_icon = 0x7f050003;
    }

    /**
     * View ids, each named after one part of the update dialog: icon, button row, the two buttons,
     * separator line, title, message and the version-and-size line.
     */
    public static final class Ids {
        public static final int app_update_dlg_app_icon = 0x7f090043;
        public static final int app_update_dlg_btn_container = 0x7f090044;
        public static final int app_update_dlg_btn_do_not_update = 0x7f090045;
        public static final int app_update_dlg_btn_update_now = 0x7f090046;
        public static final int app_update_dlg_sep_line = 0x7f090047;
        public static final int app_update_dlg_title = 0x7f090048;
        public static final int app_update_dlg_update_msg = 0x7f090049;
        public static final int app_update_dlg_version_name_and_data_size = 0x7f09004a;
    }

    /**
     * Layout resource id named for the activity that shows a detected update.
     */
    public static final class Layouts {
        public static final int new_update_detected_activity = 0x7f0c0079;
    }

    /**
     * String resource ids for dialog labels, notification descriptions, and the tip and warning
     * texts.
     */
    public static final class Strings {
        public static final int dont_update_and_exit = 0x7f0e00c8;
        public static final int google_play_update = 0x7f0e010f;
        public static final int app_update_dlg_cb_text = 0x7f0e0045;
        public static final int app_update_dlg_do_not_update = 0x7f0e0046;
        public static final int app_update_dlg_tip_file_already_downloaded = 0x7f0e0047;
        public static final int app_update_dlg_title = 0x7f0e0048;
        public static final int app_update_dlg_update_description = 0x7f0e0049;
        public static final int app_update_dlg_update_now = 0x7f0e004a;
        public static final int app_update_dlg_version_and_size = 0x7f0e004b;
        public static final int app_update_download_notification_desc = 0x7f0e004c;
        public static final int app_update_patch_notification_desc = 0x7f0e004d;
        public static final int app_update_tip_already_up_to_date = 0x7f0e004e;
        public static final int app_update_tip_error_handling_ret_data = 0x7f0e004f;
        public static final int app_update_tip_error_no_network = 0x7f0e0050;
        public static final int app_update_tip_error_update_already_in_process = 0x7f0e0051;
        public static final int app_update_tip_error_version_ignored = 0x7f0e0052;
        public static final int app_update_tip_failed_to_load_check_for_update_file = 0x7f0e0053;
        public static final int app_update_warn_download_manager_disabled = 0x7f0e0054;
    }
}
