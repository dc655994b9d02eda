package com.cocosw.bottomsheet;

public final class R {
  /**
   * Resource ids follow the Android 0xPPTTEEEE layout: package byte, type byte, then entry index.
   * Every id here shares type byte 08, so decimal and hex values index the same table.
   */
  public static final class id {
    /**
     * Decimal form of a hex id, e.g. 2131230775 = 0x7f080000 + 55 = 0x7f080037.
     */
    public static final int action_bar = 2131230775;
    public static final int action_bar_activity_content = 2131230720;
    public static final int action_bar_container = 2131230774;
    public static final int action_bar_root = 2131230770;
    public static final int action_bar_spinner = 2131230721;
    public static final int action_bar_subtitle = 2131230757;
    public static final int action_bar_title = 2131230756;
    public static final int action_context_bar = 2131230776;
    public static final int action_menu_divider = 2131230722;
    public static final int action_menu_presenter = 2131230723;
    public static final int action_mode_bar = 2131230772;
    public static final int action_mode_bar_stub = 2131230771;
    public static final int action_mode_close_button = 2131230758;
    public static final int activity_chooser_view_content = 2131230759;
    public static final int always = 2131230746;
    public static final int beginning = 2131230740;
    /**
     * Blank finals are not compile-time constants. Callers read them at run time, which loads this
     * class, and they cannot serve as switch case labels. The initialized fields, by contrast, get
     * copied into the callers that compile against them.
     */
    public static final int bottom_sheet_gridview;
    public static final int bottom_sheet_title;
    public static final int bottom_sheet_title_image;
    public static final int bs_list_close;
    public static final int bs_list_image;
    public static final int bs_list_title;
    public static final int bs_more;
    public static final int checkbox = 2131230767;
    public static final int collapseActionView = 2131230747;
    public static final int decor_content_parent = 2131230773;
    public static final int default_activity_button = 2131230762;
    public static final int dialog = 2131230753;
    public static final int directConnect;
    public static final int directDisconnect;
    public static final int directDongle;
    public static final int directLayout = 2131230797;
    public static final int directText;
    public static final int disableHome = 2131230733;
    public static final int dropdown = 2131230754;
    public static final int edit_query = 2131230777;
    public static final int end = 2131230741;
    public static final int enterArrow;
    public static final int enterDirect;
    public static final int expand_activities_button = 2131230760;
    public static final int expanded_menu = 2131230766;
    public static final int header;
    public static final int headerlayout;
    public static final int home = 2131230725;
    public static final int homeAsUp = 2131230734;
    public static final int icon = 2131230764;
    public static final int ifRoom = 2131230748;
    public static final int image = 2131230761;
    public static final int listMode = 2131230730;
    public static final int list_item = 2131230763;
    public static final int mainLayout;
    public static final int middle = 2131230742;
    public static final int never = 2131230749;
    public static final int none = 2131230735;
    public static final int normal = 2131230731;
    public static final int progress_circular = 2131230726;
    public static final int progress_horizontal = 2131230727;
    public static final int radio = 2131230769;
    public static final int search_badge = 2131230779;
    public static final int search_bar = 2131230778;
    public static final int search_button = 2131230780;
    public static final int search_close_btn = 2131230785;
    public static final int search_edit_frame = 2131230781;
    public static final int search_go_btn = 2131230787;
    public static final int search_mag_icon = 2131230782;
    public static final int search_plate = 2131230783;
    public static final int search_src_text = 2131230784;
    public static final int search_voice_btn = 2131230788;
    public static final int shortcut = 2131230768;
    public static final int showCustom = 2131230736;
    public static final int showHome = 2131230737;
    public static final int showTitle = 2131230738;
    public static final int split_action_bar = 2131230728;
    public static final int submit_area = 2131230786;
    public static final int tabMode = 2131230732;
    public static final int title = 2131230765;
    public static final int up = 2131230729;
    public static final int useLogo = 2131230739;
    public static final int withText = 2131230750;
    public static final int wrap_content = 2131230755;
    static {
        // Java requires each blank final to be assigned exactly once here, or the class will not
        // compile. The order of the assignments has no effect.
        bottom_sheet_gridview = 0x7f080052;
        directText = 0x7f08004f;
        enterDirect = 0x7f080055;
        enterArrow = 0x7f080056;
        bottom_sheet_title = 0x7f080054;
        header = 0x7f080065;
        mainLayout = 0x7f08004c;
        headerlayout = 0x7f080064;
        bottom_sheet_title_image = 0x7f080053;
        bs_more = 0x7f080004;
        directDongle = 0x7f08004e;
        directDisconnect = 0x7f080051;
        directConnect = 0x7f080050;
        bs_list_close = 0x7f080063;
        bs_list_image = 0x7f080061;
        bs_list_title = 0x7f080062;
    }
  }

  /**
   * Integer resources carry type byte 09, which keeps them apart from ids (08) and layouts (03).
   */
  public static final class integer {
    public static final int abc_max_action_buttons = 0x7f090000;
    public static final int bs_grid_colum = 0x7f090001;
    public static final int bs_initial_grid_row = 0x7f090002;
    public static final int bs_initial_list_row = 0x7f090003;
  }

  /**
   * Layout ids all share type byte 03. The low 16 bits are the entry index, so 0x7f030015 is entry
   * 21.
   */
  public static final class layout {
    public static final int abc_action_bar_title_item = 0x7f030000;
    public static final int abc_action_bar_up_container = 0x7f030001;
    public static final int abc_action_bar_view_list_nav_layout = 0x7f030002;
    public static final int abc_action_menu_item_layout = 0x7f030003;
    public static final int abc_action_menu_layout = 0x7f030004;
    public static final int abc_action_mode_bar = 0x7f030005;
    public static final int abc_action_mode_close_item_material = 0x7f030006;
    public static final int abc_activity_chooser_view = 0x7f030007;
    public static final int abc_activity_chooser_view_include = 0x7f030008;
    public static final int abc_activity_chooser_view_list_item = 0x7f030009;
    public static final int abc_expanded_menu_layout = 0x7f03000a;
    public static final int abc_list_menu_item_checkbox = 0x7f03000b;
    public static final int abc_list_menu_item_icon = 0x7f03000c;
    public static final int abc_list_menu_item_layout = 0x7f03000d;
    public static final int abc_list_menu_item_radio = 0x7f03000e;
    public static final int abc_popup_menu_item_layout = 0x7f03000f;
    public static final int abc_screen_content_include = 0x7f030010;
    public static final int abc_screen_simple = 0x7f030011;
    public static final int abc_screen_simple_overlay_action_mode = 0x7f030012;
    public static final int abc_screen_toolbar = 0x7f030013;
    public static final int abc_search_dropdown_item_icons_2line = 0x7f030014;
    public static final int abc_search_view = 0x7f030015;
    public static final int abc_simple_dropdown_hint = 0x7f030016;
    /**
     * These four are left unassigned so that they are not compile-time constants. Code that uses
     * them reads the value at run time rather than keeping a copied number.
     */
    public static final int bottom_sheet_dialog;
    public static final int bs_grid_entry;
    public static final int bs_list_divider;
    public static final int bs_list_entry;
    public static final int support_simple_spinner_dropdown_item = 0x7f03003f;

    static {
        // Every blank final declared above must get exactly one assignment in this block.
        bs_grid_entry = 0x7f03001f;
        bottom_sheet_dialog = 0x7f030019;
        bs_list_divider = 0x7f030020;
        bs_list_entry = 0x7f030021;
    }
  }

  /**
   * String ids carry type byte 0a. Their names live in a namespace separate from the other resource
   * types.
   */
  public static final class string {
    public static final int abc_action_bar_home_description = 0x7f0a0000;
    public static final int abc_action_bar_home_description_format = 0x7f0a0001;
    public static final int abc_action_bar_home_subtitle_description_format = 0x7f0a0002;
    public static final int abc_action_bar_up_description = 0x7f0a0003;
    public static final int abc_action_menu_overflow_description = 0x7f0a0004;
    public static final int abc_action_mode_done = 0x7f0a0005;
    public static final int abc_activity_chooser_view_see_all = 0x7f0a0006;
    public static final int abc_activitychooserview_choose_application = 0x7f0a0007;
    public static final int abc_searchview_description_clear = 0x7f0a0008;
    public static final int abc_searchview_description_query = 0x7f0a0009;
    public static final int abc_searchview_description_search = 0x7f0a000a;
    public static final int abc_searchview_description_submit = 0x7f0a000b;
    public static final int abc_searchview_description_voice = 0x7f0a000c;
    public static final int abc_shareactionprovider_share_with = 0x7f0a000d;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0a000e;
    public static final int abc_toolbar_collapse_description = 0x7f0a000f;
    /**
     * The same name, bs_more, exists in R.id with another value. Each resource type has its own
     * namespace, so the two never clash.
     */
    public static final int bs_more = 0x7f0a0037;
  }
}
