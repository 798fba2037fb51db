/*
 * Holds a flat table of named int constants and nothing else: no methods and no state that
 * changes. Each field is a public static final int set from a literal, so it is a compile-time
 * constant that other code can use directly, including as a switch case label. Names run in order
 * and the values rise with them.
 */
package com.prinevia.alerts;

/**
 * Being final, the class cannot be subclassed; its members are read as static fields, for example
 * ResourceIds.title.
 */
public final class ResourceIds {
	/**
	 * Each value is a constant expression, so javac copies it into every class that reads it;
	 * changing a number here has no effect on callers until they are recompiled too.
	 */
	public final static int action0=2131296268;
	/**
	 * Every value in the table appears once, so a reverse lookup from a value to a field name
	 * finds at most one match; keep new entries distinct to preserve that.
	 */
	public final static int action_bar=2131296269;
	public final static int action_bar_activity_content=2131296270;
	public final static int action_bar_container=2131296271;
	public final static int action_bar_root=2131296272;
	public final static int action_bar_spinner=2131296273;
	public final static int action_bar_subtitle=2131296274;
	public final static int action_bar_title=2131296275;
	public final static int action_container=2131296276;
	public final static int action_context_bar=2131296277;
	public final static int action_divider=2131296278;
	public final static int action_image=2131296279;
	public final static int action_menu_divider=2131296280;
	public final static int action_menu_presenter=2131296281;
	public final static int action_mode_bar=2131296282;
	public final static int action_mode_bar_stub=2131296283;
	public final static int action_mode_close_button=2131296284;
	public final static int action_text=2131296285;
	public final static int actions=2131296286;
	/**
	 * Values are not contiguous: actions is 2131296286 and this entry is 2131296294, a step of 8,
	 * so no value can be worked out by adding one to its neighbour's.
	 */
	public final static int activity_chooser_view_content=2131296294;
	public final static int add=2131296299;
	public final static int adjust_height=2131296300;
	public final static int adjust_width=2131296301;
	public final static int alertTitle=2131296314;
	public final static int apk_install_notification_id=2131296319;
	/**
	 * Names follow ASCII order, in which capitals and digits sort before the underscore, so
	 * titleDividerNoCustom comes before title_template and text2 before textSpacerNoButtons;
	 * position in the list says nothing about grouping.
	 */
	public final static int async=2131296344;
	public final static int auto=2131296345;
	public final static int blocking=2131296351;
	public final static int bottom=2131296354;
	public final static int buttonPanel=2131296361;
	public final static int cancel_action=2131296366;
	public final static int checkbox=2131296374;
	public final static int chronometer=2131296375;
	public final static int content=2131296385;
	public final static int contentPanel=2131296386;
	public final static int custom=2131296389;
	public final static int customPanel=2131296390;
	public final static int dark=2131296392;
	public final static int decor_content_parent=2131296409;
	public final static int default_activity_button=2131296410;
	public final static int edit_query=2131296459;
	public final static int end=2131296463;
	public final static int end_padder=2131296464;
	public final static int expand_activities_button=2131296476;
	public final static int expanded_menu=2131296477;
	public final static int forever=2131296483;
	public final static int group_divider=2131296489;
	public final static int home=2131296491;
	public final static int icon=2131296495;
	public final static int icon_group=2131296496;
	public final static int icon_only=2131296497;
	public final static int image=2131296500;
	public final static int info=2131296501;
	public final static int italic=2131296515;
	public final static int left=2131296524;
	public final static int light=2131296525;
	public final static int line1=2131296526;
	public final static int line3=2131296527;
	public final static int listMode=2131296528;
	public final static int list_item=2131296529;
	public final static int media_actions=2131296552;
	public final static int message=2131296564;
	public final static int multiply=2131296571;
	/**
	 * The fields are plain ints rather than an enum, so the compiler checks only the type; any
	 * int, from this table or not, is accepted wherever one of these is expected.
	 */
	public final static int none=2131296591;
	public final static int normal=2131296592;
	public final static int notification_background=2131296593;
	public final static int notification_main_column=2131296594;
	public final static int notification_main_column_container=2131296595;
	public final static int parentPanel=2131296606;
	public final static int progress_circular=2131296631;
	public final static int progress_horizontal=2131296632;
	public final static int radio=2131296641;
	public final static int right=2131296644;
	public final static int right_icon=2131296645;
	public final static int right_side=2131296646;
	/**
	 * A field name is an ordinary Java identifier; short names such as home, info or text clash
	 * with same-named fields elsewhere only when brought in by a static import.
	 */
	public final static int screen=2131296656;
	public final static int scrollIndicatorDown=2131296659;
	public final static int scrollIndicatorUp=2131296660;
	public final static int scrollView=2131296661;
	public final static int search_badge=2131296663;
	public final static int search_bar=2131296664;
	public final static int search_button=2131296665;
	public final static int search_close_btn=2131296666;
	public final static int search_edit_frame=2131296667;
	public final static int search_go_btn=2131296668;
	public final static int search_mag_icon=2131296669;
	public final static int search_plate=2131296670;
	public final static int search_src_text=2131296671;
	public final static int search_voice_btn=2131296672;
	public final static int select_dialog_listview=2131296673;
	public final static int shortcut=2131296681;
	public final static int spacer=2131296713;
	public final static int split_action_bar=2131296717;
	public final static int src_atop=2131296720;
	public final static int src_in=2131296721;
	public final static int src_over=2131296722;
	public final static int standard=2131296725;
	public final static int start=2131296726;
	public final static int status_bar_latest_event_content=2131296728;
	public final static int submenuarrow=2131296733;
	public final static int submit_area=2131296734;
	public final static int tabMode=2131296736;
	public final static int tag_transition_group=2131296737;
	public final static int tag_unhandled_key_event_manager=2131296738;
	public final static int tag_unhandled_key_listeners=2131296739;
	public final static int text=2131296741;
	public final static int text2=2131296742;
	public final static int textSpacerNoButtons=2131296743;
	public final static int textSpacerNoTitle=2131296744;
	public final static int time=2131296776;
	public final static int title=2131296778;
	public final static int titleDividerNoCustom=2131296779;
	public final static int title_template=2131296781;
	public final static int top=2131296783;
	public final static int topPanel=2131296784;
	public final static int uniform=2131296798;
	public final static int up=2131296800;
	public final static int wide=2131296836;
	public final static int wrap_content=2131296840;
	/**
	 * The largest value, 2131296841, sits 16186806 below Integer.MAX_VALUE (2147483647), so every
	 * entry fits in a signed int without overflow.
	 */
	public final static int zdetection_notification_id=2131296841;
}
