/**
 * Panel positions: PANEL_X parses as (176 - 154) >> 1 = 11, centring the panel in 176.
 */
interface PanelConstants {
    static final int LIST_Y = 156;
    static final int CURSOR_Y = 160;
    static final int FOOTER_Y = 200;
    static final int PANEL_WIDTH = 154;
    static final int CENTER_Y = 110;
    static final int PANEL_X = 176 - PANEL_WIDTH >> 1;
}
