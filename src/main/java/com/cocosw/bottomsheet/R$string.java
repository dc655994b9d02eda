package com.cocosw.bottomsheet;

/**
 * String ids carry type byte 0a. Their names live in a namespace separate from the other resource
 * types.
 */
public final class R$string {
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
   * The same name, bs_more, exists in R$id with another value. Each resource type has its own
   * namespace, so the two never clash.
   */
  public static final int bs_more = 0x7f0a0037;
}
