package com.cocosw.bottomsheet;

/**
 * Integer resources carry type byte 09, which keeps them apart from ids (08) and layouts (03).
 */
public final class R$integer {
  public static final int abc_max_action_buttons = 0x7f090000;
  public static final int bs_grid_colum = 0x7f090001;
  public static final int bs_initial_grid_row = 0x7f090002;
  public static final int bs_initial_list_row = 0x7f090003;
}
