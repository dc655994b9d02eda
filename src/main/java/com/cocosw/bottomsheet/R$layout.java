package com.cocosw.bottomsheet;

/**
 * Layout ids all share type byte 03. The low 16 bits are the entry index, so 0x7f030015 is entry
 * 21.
 */
public final class R$layout {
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
