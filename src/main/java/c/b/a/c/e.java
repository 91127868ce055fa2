/*
 * Maps names to fixed int identifiers through public static final fields of one final class with
 * no methods. Callers read the fields and pass the numbers on, and nothing changes after class
 * initialization. Most fields carry their value in the declaration and are compile-time constants,
 * which javac copies into each class that reads them. Eight blank finals receive their values in
 * the static block at the end, so they are read from this class at run time, and the first such
 * read runs that block. The values are distinct and rise in declaration order, with gaps between
 * some neighbours.
 */
package c.b.a.c;

/**
 * Being final, the class cannot be subclassed. It declares no constructor, so the implicit public
 * no-argument constructor exists, but every member is static and an instance would hold no state.
 */
public final class e {
    /**
     * Every hex literal here is below 0x80000000, so each value is a positive int; this one is
     * 2131230729 in decimal, and later entries only grow from it. Because the initializer is a
     * constant expression, code compiled against this field holds the number itself, so changing
     * it here has no effect on that code until it is recompiled.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080009;
    public static final int abc_action_bar_item_background_material = 0x7f08000a;
    public static final int abc_btn_borderless_material = 0x7f08000b;
    public static final int abc_btn_check_material = 0x7f08000c;
    public static final int abc_btn_check_material_anim = 0x7f08000d;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000e;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000f;
    public static final int abc_btn_colored_material = 0x7f080010;
    public static final int abc_btn_default_mtrl_shape = 0x7f080011;
    public static final int abc_btn_radio_material = 0x7f080012;
    public static final int abc_btn_radio_material_anim = 0x7f080013;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080014;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080015;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080016;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080017;
    public static final int abc_cab_background_internal_bg = 0x7f080018;
    public static final int abc_cab_background_top_material = 0x7f080019;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f08001a;
    public static final int abc_control_background_material = 0x7f08001b;
    public static final int abc_dialog_material_background = 0x7f08001c;
    public static final int abc_edit_text_material = 0x7f08001d;
    public static final int abc_ic_ab_back_material = 0x7f08001e;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001f;
    public static final int abc_ic_clear_material = 0x7f080020;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080021;
    public static final int abc_ic_go_search_api_material = 0x7f080022;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080023;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080024;
    public static final int abc_ic_menu_overflow_material = 0x7f080025;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080026;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080027;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080028;
    public static final int abc_ic_search_api_material = 0x7f080029;
    public static final int abc_ic_star_black_16dp = 0x7f08002a;
    public static final int abc_ic_star_black_36dp = 0x7f08002b;
    public static final int abc_ic_star_black_48dp = 0x7f08002c;
    public static final int abc_ic_star_half_black_16dp = 0x7f08002d;
    public static final int abc_ic_star_half_black_36dp = 0x7f08002e;
    public static final int abc_ic_star_half_black_48dp = 0x7f08002f;
    public static final int abc_ic_voice_search_api_material = 0x7f080030;
    public static final int abc_item_background_holo_dark = 0x7f080031;
    public static final int abc_item_background_holo_light = 0x7f080032;
    public static final int abc_list_divider_material = 0x7f080033;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080034;
    public static final int abc_list_focused_holo = 0x7f080035;
    public static final int abc_list_longpressed_holo = 0x7f080036;
    public static final int abc_list_pressed_holo_dark = 0x7f080037;
    public static final int abc_list_pressed_holo_light = 0x7f080038;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080039;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08003a;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08003b;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08003c;
    public static final int abc_list_selector_holo_dark = 0x7f08003d;
    public static final int abc_list_selector_holo_light = 0x7f08003e;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003f;
    public static final int abc_popup_background_mtrl_mult = 0x7f080040;
    public static final int abc_ratingbar_indicator_material = 0x7f080041;
    public static final int abc_ratingbar_material = 0x7f080042;
    public static final int abc_ratingbar_small_material = 0x7f080043;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080044;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080045;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080046;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080047;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080048;
    public static final int abc_seekbar_thumb_material = 0x7f080049;
    public static final int abc_seekbar_tick_mark_material = 0x7f08004a;
    public static final int abc_seekbar_track_material = 0x7f08004b;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08004c;
    public static final int abc_spinner_textfield_background_material = 0x7f08004d;
    public static final int abc_switch_thumb_material = 0x7f08004e;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08004f;
    public static final int abc_tab_indicator_material = 0x7f080050;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080051;
    public static final int abc_text_cursor_material = 0x7f080052;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080053;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f080054;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080055;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080056;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080057;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080058;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080059;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f08005a;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08005b;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005c;
    public static final int abc_textfield_search_material = 0x7f08005d;
    /**
     * The next value skips 0x7f08005f. Neighbouring numbers need not be consecutive, so one
     * identifier cannot be derived by adding to another.
     */
    public static final int abc_vector_test = 0x7f08005e;
    public static final int avd_hide_password = 0x7f080060;
    public static final int avd_show_password = 0x7f080061;
    public static final int btn_checkbox_checked_mtrl = 0x7f080065;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080066;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080067;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080068;
    public static final int btn_radio_off_mtrl = 0x7f08006e;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08006f;
    public static final int btn_radio_on_mtrl = 0x7f080070;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080071;
    /**
     * Follows 0x7f080071 with 0x7f080081, leaving fifteen numbers between them that no field here
     * declares.
     */
    public static final int design_fab_background = 0x7f080081;
    public static final int design_ic_visibility = 0x7f080082;
    public static final int design_ic_visibility_off = 0x7f080083;
    /**
     * A blank final: it has no initializer, so it is not a constant expression. It cannot serve as
     * a switch case label or an annotation element value, and it must be assigned exactly once in
     * the static block or the class fails to compile.
     */
    public static final int design_password_eye;
    public static final int design_snackbar_background = 0x7f080085;
    public static final int ic_clock_black_24dp = 0x7f08008a;
    public static final int ic_keyboard_black_24dp = 0x7f08008d;
    public static final int ic_mtrl_checked_circle = 0x7f080090;
    public static final int ic_mtrl_chip_checked_black = 0x7f080091;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080092;
    public static final int ic_mtrl_chip_close_circle = 0x7f080093;
    public static final int material_cursor_drawable = 0x7f0800d2;
    /**
     * Also blank. Its value 0x7f0800d3 fills the slot between its two initialized neighbours,
     * which keeps the sequence ascending even though the number appears only in the static block
     * below.
     */
    public static final int material_ic_calendar_black_24dp;
    public static final int material_ic_clear_black_24dp = 0x7f0800d4;
    public static final int material_ic_edit_black_24dp;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0800d6;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0800d7;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0800d8;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0800d9;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0800da;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0800db;
    public static final int mtrl_dialog_background = 0x7f0800dd;
    /**
     * This and the next field are blank. Their static-block values, 0x7f0800de and 0x7f0800df, sit
     * just after mtrl_dialog_background and just before mtrl_ic_arrow_drop_up.
     */
    public static final int mtrl_dropdown_arrow;
    public static final int mtrl_ic_arrow_drop_down;
    public static final int mtrl_ic_arrow_drop_up = 0x7f0800e0;
    public static final int mtrl_ic_cancel;
    public static final int mtrl_ic_error = 0x7f0800e2;
    public static final int mtrl_navigation_bar_item_background;
    public static final int mtrl_popupmenu_background = 0x7f0800e4;
    public static final int mtrl_popupmenu_background_dark = 0x7f0800e5;
    public static final int mtrl_tabs_default_indicator = 0x7f0800e6;
    /**
     * Blank final assigned 0x7f0800e7. No field takes 0x7f0800e8, so the next field resumes at
     * 0x7f0800e9.
     */
    public static final int navigation_empty_icon;
    public static final int notification_action_background = 0x7f0800e9;
    public static final int notification_bg = 0x7f0800ea;
    public static final int notification_bg_low = 0x7f0800eb;
    public static final int notification_bg_low_normal = 0x7f0800ec;
    public static final int notification_bg_low_pressed = 0x7f0800ed;
    public static final int notification_bg_normal = 0x7f0800ee;
    public static final int notification_bg_normal_pressed = 0x7f0800ef;
    public static final int notification_icon_background = 0x7f0800f0;
    public static final int notification_template_icon_bg = 0x7f0800f1;
    public static final int notification_template_icon_low_bg = 0x7f0800f2;
    public static final int notification_tile_bg = 0x7f0800f3;
    public static final int notify_panel_notification_icon_bg = 0x7f0800f4;
    /**
     * Resumes at 0x7f080108 after 0x7f0800f4, which is 0x14, or twenty, above the previous value.
     */
    public static final int test_custom_background = 0x7f080108;
    public static final int tooltip_frame_dark = 0x7f080109;
    /**
     * This is the highest value in the class, so a field added with a larger number keeps the
     * ascending order that every other entry follows.
     */
    public static final int tooltip_frame_light = 0x7f08010a;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // These assignments run once, in textual order, when the JVM initializes the class, for
        // example on the first read of one of these eight fields. Reading one of the constant
        // fields does not trigger initialization, because its value is already copied into the
        // reader.
        design_password_eye = 0x7f080084;
        material_ic_calendar_black_24dp = 0x7f0800d3;
        material_ic_edit_black_24dp = 0x7f0800d5;
        mtrl_dropdown_arrow = 0x7f0800de;
        mtrl_ic_arrow_drop_down = 0x7f0800df;
        mtrl_ic_cancel = 0x7f0800e1;
        mtrl_navigation_bar_item_background = 0x7f0800e3;
        // This is the last of the eight assignments. Each blank final above is assigned here
        // exactly once, and removing any of these lines would leave that field unassigned and the
        // class uncompilable.
        navigation_empty_icon = 0x7f0800e7;
    }
}
