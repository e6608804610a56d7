/*
 * Supplies the map keys and event names that DownloadAndApplyManager and MainActivity pass to
 * AnalysisPlugin.analysis. PARAM_ID and PARAM_ONLINE key the map, and each EVENT_ constant names
 * one user click.
 */
package com.xiaomi.wallpaper;

class ConstantHelper {
    public static String PARAM_ID = "wallpaper_id";
    public static String PARAM_ONLINE = "online";

    public static final String EVENT_CLICK_APPLY_ALL = "event_click_apply_all";
    public static final String EVENT_CLICK_APPLY_SCREEN = "event_click_apply_screen";
    public static final String EVENT_CLICK_APPLY_HOME = "event_click_apply_home";
    public static final String EVENT_CLICK_DOWNLOAD = "event_click_download";
    public static final String EVENT_CLICK_GET_FILE_AUTHORITY_AGREE = "event_click_get_file_authority_agree";
    public static final String EVENT_CLICK_GET_FILE_AUTHORITY_CANCEL = "event_click_get_file_authority_cancel";
}
