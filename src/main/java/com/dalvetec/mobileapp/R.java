package com.dalvetec.mobileapp;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int frag_enter=0x7f01001d;

    public static final int frag_exit=0x7f01001e;

    public static final int frag_pop_enter=0x7f01001f;

    public static final int frag_pop_exit=0x7f010020;
  }

  public static final class array {
    private array() {}

    public static final int cameraupload_states=0x7f030000;

    public static final int com_google_firebase_crashlytics_build_ids_arch=0x7f030001;

    public static final int com_google_firebase_crashlytics_build_ids_build_id=0x7f030002;

    public static final int com_google_firebase_crashlytics_build_ids_lib=0x7f030003;

    public static final int pref_link_upload_key=0x7f030005;

    public static final int pref_link_upload_value=0x7f030006;
  }

  public static final class bool {
    private bool() {}

    public static final int atLeastKitKat=0x7f050002;

    public static final int atMostJellyBeanMR2=0x7f050003;

    public static final int config_materialPreferenceIconSpaceReserved=0x7f050004;
  }

  public static final class color {
    private color() {}

    public static final int accent=0x7f060019;

    public static final int actionbar_icon=0x7f06001c;

    public static final int background=0x7f06001f;

    public static final int background_empty_upload_manager=0x7f060020;

    public static final int background_menu=0x7f060025;

    public static final int drawer_item=0x7f06006c;

    public static final int errormsg_background=0x7f06006f;

    public static final int errormsg_text=0x7f060070;

    public static final int file_icon_tint=0x7f060078;

    public static final int highlighted=0x7f06007b;

    public static final int image_background=0x7f06007f;

    public static final int menu_icons=0x7f0602da;

    public static final int muted=0x7f060312;

    public static final int navigation_view_divider=0x7f060313;

    public static final int no_dark_mode_color_accent=0x7f060314;

    public static final int no_dark_mode_color_control_activated=0x7f060315;

    public static final int no_dark_mode_color_control_normal=0x7f060316;

    public static final int no_dark_mode_color_primary=0x7f060317;

    public static final int no_dark_mode_color_primary_dark=0x7f060318;

    public static final int no_dark_mode_text_color=0x7f060319;

    public static final int no_dark_mode_text_color_hint=0x7f06031a;

    public static final int no_dark_mode_text_light=0x7f06031b;

    public static final int no_dark_mode_window_background=0x7f06031c;

    public static final int primary=0x7f060321;

    public static final int primary_dark=0x7f060322;

    public static final int primary_light=0x7f060325;

    public static final int pro_banner_tint=0x7f06032c;

    public static final int progress_bar=0x7f06032d;

    public static final int ripple=0x7f06032f;

    public static final int row_default=0x7f060332;

    public static final int row_selected=0x7f060333;

    public static final int streaming_activity_background=0x7f060338;

    public static final int sync_pin_background=0x7f060340;

    public static final int sync_pin_divider=0x7f060341;

    public static final int sync_pin_keyboard_text=0x7f060342;

    public static final int sync_pin_ripple=0x7f060343;

    public static final int sync_pin_text=0x7f060344;

    public static final int text_light=0x7f060345;

    public static final int text_primary=0x7f060346;

    public static final int text_secondary=0x7f060347;

    public static final int transparent=0x7f06034a;

    public static final int white=0x7f06034c;
  }

  public static final class dimen {
    private dimen() {}

    public static final int activity_horizontal_margin=0x7f070051;

    public static final int activity_pin_code_padding=0x7f070052;

    public static final int activity_vertical_margin=0x7f070053;

    public static final int appbar_padding_top=0x7f070054;

    public static final int bottomsheet_width=0x7f070056;

    public static final int curve_border_small=0x7f070062;

    public static final int drawer_width=0x7f070096;

    public static final int fab_margin=0x7f0700ba;

    public static final int filelist_item_flag_margin=0x7f0700be;

    public static final int filelist_item_flag_size=0x7f0700bf;

    public static final int filelist_item_icon_margin_right=0x7f0700c0;

    public static final int filelist_item_icon_padding=0x7f0700c1;

    public static final int filelist_item_icon_size=0x7f0700c2;

    public static final int filelist_item_padding=0x7f0700c3;

    public static final int filelist_row_height=0x7f0700c4;

    public static final int filelist_row_height_modified=0x7f0700c5;

    public static final int filelist_title_row_height=0x7f0700c6;

    public static final int filelist_tworow_text_padding=0x7f0700c7;

    public static final int import_button_width=0x7f0700cf;

    public static final int keyboard_button_padding=0x7f0700d3;

    public static final int keyboard_button_ripple_padding=0x7f0700d4;

    public static final int keyboard_button_text_size=0x7f0700d5;

    public static final int light_gray_bar_margin_top=0x7f0700d8;

    public static final int margin_default=0x7f07025e;

    public static final int margin_drawer_bottom=0x7f07025f;

    public static final int margin_drawer_name_top=0x7f070260;

    public static final int margin_drawer_vertical=0x7f070261;

    public static final int menu_fileicon_padding_left=0x7f070289;

    public static final int menu_icon_large=0x7f07028a;

    public static final int menu_icon_large_size=0x7f07028b;

    public static final int menu_icon_margin_left=0x7f07028c;

    public static final int menu_icon_margin_right=0x7f07028d;

    public static final int menu_icon_size=0x7f07028e;

    public static final int menu_row_height=0x7f07028f;

    public static final int nav_header_height=0x7f070356;

    public static final int pin_code_elements_margin=0x7f070366;

    public static final int pin_code_forgot_text_size=0x7f070367;

    public static final int pin_code_logo_margin=0x7f070368;

    public static final int pin_code_round_top_margin=0x7f07036b;

    public static final int pin_code_step_text_size=0x7f07036c;

    public static final int pref_cameraupload_icon_size=0x7f07036d;

    public static final int pref_cameraupload_row1_height=0x7f07036e;

    public static final int pref_cameraupload_row2_height=0x7f07036f;

    public static final int pref_cameraupload_row_padding=0x7f070370;

    public static final int pref_cameraupload_total_row_height=0x7f070371;

    public static final int preference_category_padding_start=0x7f070372;

    public static final int sharelist_item_icon_size=0x7f070378;

    public static final int sharelist_item_padding=0x7f070379;

    public static final int sharelist_msg_padding=0x7f07037a;

    public static final int sharelist_row_height=0x7f07037b;

    public static final int sharelist_tworow_text_padding=0x7f07037c;

    public static final int streaming_item_cancel_margin=0x7f07037d;

    public static final int streaming_item_margin=0x7f07037e;

    public static final int text_default=0x7f07037f;

    public static final int text_large=0x7f070380;

    public static final int uploadmanager_row_height=0x7f07038a;
  }

  public static final class drawable {
    private drawable() {}

    public static final int background_splash=0x7f080079;

    public static final int btn_provision=0x7f08007e;

    public static final int button_border_light=0x7f080083;

    public static final int cursor=0x7f080097;

    public static final int drawer_item_bg=0x7f08009d;

    public static final int edittext_hint=0x7f08009f;

    public static final int edittext_provision=0x7f0800a0;

    public static final int ic_action_name=0x7f0800f4;

    public static final int ic_android_recents=0x7f0800f5;

    public static final int ic_baseline_camera_alt_24px=0x7f0800f9;

    public static final int ic_baseline_clear_24px=0x7f0800fa;

    public static final int ic_baseline_duplicate=0x7f0800fb;

    public static final int ic_baseline_edit_24=0x7f0800fc;

    public static final int ic_baseline_rotate_right_24=0x7f0800fd;

    public static final int ic_baseline_save_24=0x7f0800fe;

    public static final int ic_baseline_search_24px=0x7f0800ff;

    public static final int ic_check_box_black_24dp=0x7f080106;

    public static final int ic_check_box_outline_blank_black_24dp=0x7f080107;

    public static final int ic_close=0x7f08010a;

    public static final int ic_cloud_download_black_24dp=0x7f08010b;

    public static final int ic_cloud_upload_black_24dp=0x7f08010c;

    public static final int ic_cloud_upload_white_24dp=0x7f08010d;

    public static final int ic_copy_black=0x7f08010e;

    public static final int ic_create_new_folder_black_24dp=0x7f08010f;

    public static final int ic_delete=0x7f080110;

    public static final int ic_error_black_24dp=0x7f080111;

    public static final int ic_filelist_state_check=0x7f080112;

    public static final int ic_filelist_state_error=0x7f080113;

    public static final int ic_filelist_state_menu_icon=0x7f080114;

    public static final int ic_filelist_state_sync=0x7f080115;

    public static final int ic_filelist_vault_android=0x7f080116;

    public static final int ic_files=0x7f080117;

    public static final int ic_forgot_password=0x7f08011a;

    public static final int ic_group_black_24dp=0x7f08011c;

    public static final int ic_links=0x7f08011f;

    public static final int ic_lock_black_24dp=0x7f080120;

    public static final int ic_more_vert_black_24dp=0x7f080124;

    public static final int ic_moveicon=0x7f080125;

    public static final int ic_open_in_new=0x7f08012a;

    public static final int ic_plus=0x7f08012b;

    public static final int ic_pro_logo_menu=0x7f08012c;

    public static final int ic_rename_black=0x7f08012d;

    public static final int ic_rewards=0x7f08012e;

    public static final int ic_settings=0x7f080130;

    public static final int ic_settings_black_24dp=0x7f080131;

    public static final int ic_share_background=0x7f080132;

    public static final int ic_share_black_24dp=0x7f080133;

    public static final int ic_shareicon=0x7f080134;

    public static final int ic_starred=0x7f080135;

    public static final int ic_stream=0x7f080136;

    public static final int ic_streaming_exit=0x7f080137;

    public static final int ic_sync_logo_login=0x7f080138;

    public static final int ic_sync_logo_menu=0x7f080139;

    public static final int ic_un_starred=0x7f08013a;

    public static final int ic_vault=0x7f08013b;

    public static final int icon=0x7f08013c;

    public static final int image_header_bg=0x7f08013d;

    public static final int menu_item_bg=0x7f080154;

    public static final int menu_item_single_bg=0x7f080155;

    public static final int mime_archive=0x7f080156;

    public static final int mime_audio=0x7f080157;

    public static final int mime_bin=0x7f080158;

    public static final int mime_cdimage=0x7f080159;

    public static final int mime_dir=0x7f08015a;

    public static final int mime_dir_app_share=0x7f08015b;

    public static final int mime_dir_both_share=0x7f08015c;

    public static final int mime_dir_deleted=0x7f08015d;

    public static final int mime_dir_new=0x7f08015e;

    public static final int mime_dir_normal_share=0x7f08015f;

    public static final int mime_dir_share=0x7f080160;

    public static final int mime_dir_upload=0x7f080161;

    public static final int mime_doc=0x7f080162;

    public static final int mime_exe=0x7f080163;

    public static final int mime_illustrator=0x7f080164;

    public static final int mime_image=0x7f080165;

    public static final int mime_link_dir=0x7f080166;

    public static final int mime_link_file=0x7f080167;

    public static final int mime_markdown=0x7f080168;

    public static final int mime_mdb=0x7f080169;

    public static final int mime_pdf=0x7f08016a;

    public static final int mime_presentation=0x7f08016b;

    public static final int mime_source=0x7f08016c;

    public static final int mime_spreadsheet=0x7f08016d;

    public static final int mime_video=0x7f08016e;

    public static final int mime_xml=0x7f08016f;

    public static final int notification=0x7f080196;

    public static final int progress_color=0x7f0801a7;

    public static final int provision_logo=0x7f0801a8;

    public static final int searchview_rounded=0x7f0801a9;

    public static final int stroke_ffffff=0x7f0801ab;
  }

  public static final class id {
    private id() {}

    public static final int account_delete_cancel=0x7f0a0031;

    public static final int account_delete_content=0x7f0a0032;

    public static final int account_delete_start=0x7f0a0033;

    public static final int actCopy=0x7f0a0034;

    public static final int actDownload=0x7f0a0035;

    public static final int actDuplicate=0x7f0a0036;

    public static final int actEvent=0x7f0a0037;

    public static final int actMove=0x7f0a0038;

    public static final int actPathCancel=0x7f0a0039;

    public static final int actPathDelete=0x7f0a003a;

    public static final int actPathOpen=0x7f0a003b;

    public static final int actPathReadOnly=0x7f0a003c;

    public static final int actPathRestart=0x7f0a003d;

    public static final int actPathShare=0x7f0a003e;

    public static final int actRemoveLocal=0x7f0a003f;

    public static final int actRename=0x7f0a0040;

    public static final int actSaveLocal=0x7f0a0041;

    public static final int actSaveLocalText=0x7f0a0042;

    public static final int actStarredIV=0x7f0a0043;

    public static final int actStarredTV=0x7f0a0044;

    public static final int action_camera_upload=0x7f0a0050;

    public static final int action_cancel_errors=0x7f0a0051;

    public static final int action_edit=0x7f0a0055;

    public static final int action_event_all=0x7f0a0056;

    public static final int action_event_noedit=0x7f0a0057;

    public static final int action_filelist_open=0x7f0a0058;

    public static final int action_goto_files=0x7f0a0059;

    public static final int action_goto_vault=0x7f0a005a;

    public static final int action_menu=0x7f0a005c;

    public static final int action_offline_open=0x7f0a0062;

    public static final int action_photogallery_open=0x7f0a0063;

    public static final int action_restart_errors=0x7f0a0064;

    public static final int action_rotate=0x7f0a0065;

    public static final int action_save=0x7f0a0066;

    public static final int action_sort_date=0x7f0a0067;

    public static final int action_sort_name=0x7f0a0068;

    public static final int autosave_status=0x7f0a0080;

    public static final int bottomSheetShareReqs=0x7f0a008e;

    public static final int bottomSheetShareReqsPlaceholder=0x7f0a008f;

    public static final int bottomsheetActionCamera=0x7f0a0090;

    public static final int bottomsheetActionCopy=0x7f0a0091;

    public static final int bottomsheetActionCreate=0x7f0a0092;

    public static final int bottomsheetActionCreateExcel=0x7f0a0093;

    public static final int bottomsheetActionCreatePpt=0x7f0a0094;

    public static final int bottomsheetActionCreateTxt=0x7f0a0095;

    public static final int bottomsheetActionCreateWord=0x7f0a0096;

    public static final int bottomsheetActionDelete=0x7f0a0097;

    public static final int bottomsheetActionDownload=0x7f0a0098;

    public static final int bottomsheetActionDuplicate=0x7f0a0099;

    public static final int bottomsheetActionEvent=0x7f0a009a;

    public static final int bottomsheetActionFavourite=0x7f0a009b;

    public static final int bottomsheetActionMakeLink=0x7f0a009c;

    public static final int bottomsheetActionMakeShare=0x7f0a009d;

    public static final int bottomsheetActionManageLink=0x7f0a009e;

    public static final int bottomsheetActionManageShare=0x7f0a009f;

    public static final int bottomsheetActionMkdir=0x7f0a00a0;

    public static final int bottomsheetActionMove=0x7f0a00a1;

    public static final int bottomsheetActionOpen=0x7f0a00a2;

    public static final int bottomsheetActionReadable=0x7f0a00a3;

    public static final int bottomsheetActionRemoveFromLocal=0x7f0a00a4;

    public static final int bottomsheetActionRename=0x7f0a00a5;

    public static final int bottomsheetActionSaveToLocal=0x7f0a00a6;

    public static final int bottomsheetActionShare=0x7f0a00a7;

    public static final int bottomsheetActionUpload=0x7f0a00a8;

    public static final int bottomsheetTaskCancel=0x7f0a00a9;

    public static final int bottomsheetTaskRestart=0x7f0a00aa;

    public static final int btnCopyLink=0x7f0a00af;

    public static final int btnGetStarted=0x7f0a00b0;

    public static final int btnRetry=0x7f0a00b1;

    public static final int btnTrouble=0x7f0a00b2;

    public static final int btn_back_to_login=0x7f0a00b3;

    public static final int btn_back_to_sign_in=0x7f0a00b4;

    public static final int btn_check=0x7f0a00b5;

    public static final int btn_contact_us=0x7f0a00b6;

    public static final int btn_go_to_web=0x7f0a00b7;

    public static final int btn_login=0x7f0a00b8;

    public static final int btn_passreset=0x7f0a00b9;

    public static final int btn_password_hint=0x7f0a00ba;

    public static final int btn_reset_password=0x7f0a00bb;

    public static final int btn_signup=0x7f0a00bc;

    public static final int btn_submit=0x7f0a00bd;

    public static final int button_view=0x7f0a00bf;

    public static final int camupload_spinner=0x7f0a00c2;

    public static final int camupload_spinner_msg=0x7f0a00c3;

    public static final int cancelcopy=0x7f0a00c6;

    public static final int container=0x7f0a00de;

    public static final int content_frame=0x7f0a00e1;

    public static final int coordinator=0x7f0a00e4;

    public static final int copyhere=0x7f0a00e5;

    public static final int copyto_spinner=0x7f0a00e6;

    public static final int copyto_spinner_msg=0x7f0a00e7;

    public static final int copytolist=0x7f0a00e8;

    public static final int create_spinner=0x7f0a00ec;

    public static final int delete_spinner=0x7f0a00f9;

    public static final int dialog_camupload_prompt=0x7f0a0102;

    public static final int dialog_camupload_uploadall=0x7f0a0103;

    public static final int dialog_camupload_uploadnew=0x7f0a0104;

    public static final int dialog_copyto_prompt=0x7f0a0105;

    public static final int dialog_delete_prompt=0x7f0a0106;

    public static final int dialog_duplicate_prompt=0x7f0a0107;

    public static final int dialog_folderdelete_prompt=0x7f0a0108;

    public static final int dialog_foldermove_prompt=0x7f0a0109;

    public static final int dialog_folderrename_prompt=0x7f0a010a;

    public static final int dialog_mkdir_promopt=0x7f0a010b;

    public static final int dialog_multidelete_prompt=0x7f0a010c;

    public static final int dialog_rename_prompt=0x7f0a010d;

    public static final int dialog_share_label_change_prompt=0x7f0a010e;

    public static final int dialog_share_perm_prompt=0x7f0a010f;

    public static final int dialog_share_perm_username=0x7f0a0110;

    public static final int dialog_share_removeuser_prompt=0x7f0a0111;

    public static final int downloadcancel=0x7f0a011a;

    public static final int drawer_layout=0x7f0a0123;

    public static final int duplicate_spinner=0x7f0a0125;

    public static final int duplicate_spinner_msg=0x7f0a0126;

    public static final int edit_checkbox=0x7f0a012c;

    public static final int edit_title=0x7f0a012f;

    public static final int email=0x7f0a0131;

    public static final int empty_help_text=0x7f0a0133;

    public static final int empty_image=0x7f0a0134;

    public static final int empty_title=0x7f0a0135;

    public static final int error_message=0x7f0a013b;

    public static final int error_message_text=0x7f0a013c;

    public static final int exportfile_frame=0x7f0a0174;

    public static final int exportfile_toolbar=0x7f0a0175;

    public static final int fab=0x7f0a0176;

    public static final int file_flag_error=0x7f0a0178;

    public static final int file_flag_eventinvault=0x7f0a0179;

    public static final int file_flag_link=0x7f0a017a;

    public static final int file_flag_offline=0x7f0a017b;

    public static final int file_flag_outdateoffline=0x7f0a017c;

    public static final int file_list_selectfolder=0x7f0a017d;

    public static final int fileaction=0x7f0a017e;

    public static final int fileattrib=0x7f0a017f;

    public static final int fileicon=0x7f0a0180;

    public static final int filelist=0x7f0a0181;

    public static final int filelist_cancel_share=0x7f0a0182;

    public static final int filelist_empty=0x7f0a0183;

    public static final int filelist_empty_helptext=0x7f0a0184;

    public static final int filelist_empty_title=0x7f0a0185;

    public static final int filelist_savehere=0x7f0a0186;

    public static final int filelist_savehere_helptext=0x7f0a0187;

    public static final int filelist_savehere_title=0x7f0a0188;

    public static final int filelist_toolbar_bottom=0x7f0a0189;

    public static final int filename=0x7f0a018a;

    public static final int folderdelete_spinner=0x7f0a019a;

    public static final int foldermove_spinner=0x7f0a019b;

    public static final int foldername=0x7f0a019c;

    public static final int folderrename_spinner=0x7f0a019d;

    public static final int folderrename_spinner_msg=0x7f0a019e;

    public static final int footer=0x7f0a019f;

    public static final int forgot_password_code=0x7f0a01a1;

    public static final int forgot_password_input_email=0x7f0a01a2;

    public static final int forgot_password_link_login=0x7f0a01a3;

    public static final int forgot_password_message=0x7f0a01a4;

    public static final int gallery_name=0x7f0a01a8;

    public static final int gridlist=0x7f0a01ae;

    public static final int hint_message=0x7f0a01b6;

    public static final int hint_message_text=0x7f0a01b7;

    public static final int image=0x7f0a01c4;

    public static final int imageDetail=0x7f0a01c5;

    public static final int imageEdit=0x7f0a01c6;

    public static final int imagePager=0x7f0a01c7;

    public static final int image_detail_toolbar=0x7f0a01c9;

    public static final int image_edit_toolbar=0x7f0a01ca;

    public static final int image_toolbar=0x7f0a01cb;

    public static final int imagelist_empty=0x7f0a01cc;

    public static final int importfile_btn_cancel=0x7f0a01ce;

    public static final int importfile_btn_save=0x7f0a01cf;

    public static final int importfile_frame=0x7f0a01d0;

    public static final int importfile_toolbar=0x7f0a01d1;

    public static final int input_email=0x7f0a01d5;

    public static final int input_password=0x7f0a01d6;

    public static final int invite_checkbox=0x7f0a01d8;

    public static final int invite_title=0x7f0a01d9;

    public static final int item_actions=0x7f0a01dd;

    public static final int item_img=0x7f0a01de;

    public static final int item_link=0x7f0a01df;

    public static final int item_offline=0x7f0a01e0;

    public static final int item_selected_on=0x7f0a01e1;

    public static final int items_icon=0x7f0a01e3;

    public static final int keyboard_button_imageview=0x7f0a01e6;

    public static final int keyboard_button_textview=0x7f0a01e7;

    public static final int layout_2fa=0x7f0a01ea;

    public static final int layout_device_suspended=0x7f0a01eb;

    public static final int layout_to_hide=0x7f0a01ec;

    public static final int linkSwipeContainer=0x7f0a01f4;

    public static final int link_contact_support=0x7f0a01f5;

    public static final int link_flag_warning=0x7f0a01f6;

    public static final int link_forgot_password=0x7f0a01f7;

    public static final int link_item=0x7f0a01f8;

    public static final int link_list_attribs=0x7f0a01f9;

    public static final int link_login=0x7f0a01fa;

    public static final int link_manage_content=0x7f0a01fb;

    public static final int link_save_settings=0x7f0a01fc;

    public static final int link_signup=0x7f0a01fd;

    public static final int linklist=0x7f0a01fe;

    public static final int linklist_action=0x7f0a01ff;

    public static final int linklist_empty=0x7f0a0200;

    public static final int linklist_icon=0x7f0a0201;

    public static final int linklist_summary=0x7f0a0202;

    public static final int linklist_title=0x7f0a0203;

    public static final int list=0x7f0a0204;

    public static final int loader=0x7f0a0207;

    public static final int loadingdb=0x7f0a0208;

    public static final int logo=0x7f0a0209;

    public static final int logout_confirm=0x7f0a020a;

    public static final int manage_share=0x7f0a020c;

    public static final int mkdir_spinner=0x7f0a022c;

    public static final int multi_action_copy=0x7f0a024b;

    public static final int multi_action_delete=0x7f0a024c;

    public static final int multi_action_move=0x7f0a024d;

    public static final int multi_action_share=0x7f0a024e;

    public static final int multidelete_spinner=0x7f0a024f;

    public static final int my_design_bottom_sheet=0x7f0a0251;

    public static final int nav_diskusage_text=0x7f0a0252;

    public static final int nav_diskusagebar=0x7f0a0253;

    public static final int nav_displayname=0x7f0a0254;

    public static final int nav_files=0x7f0a0255;

    public static final int nav_links=0x7f0a0256;

    public static final int nav_recents=0x7f0a0257;

    public static final int nav_settings=0x7f0a0258;

    public static final int nav_starred=0x7f0a0259;

    public static final int nav_vault=0x7f0a025a;

    public static final int nav_view=0x7f0a025b;

    public static final int negative=0x7f0a0263;

    public static final int notification_icon=0x7f0a026d;

    public static final int notification_title=0x7f0a0270;

    public static final int offline_empty=0x7f0a0272;

    public static final int offline_empty_title=0x7f0a0273;

    public static final int part_upload=0x7f0a028e;

    public static final int passreset_checkbox=0x7f0a028f;

    public static final int passreset_input_password1=0x7f0a0290;

    public static final int passreset_input_password2=0x7f0a0291;

    public static final int path_action=0x7f0a0295;

    public static final int pathlist=0x7f0a0296;

    public static final int pdfPageError=0x7f0a0297;

    public static final int pdfPageImage=0x7f0a0298;

    public static final int pdfPager=0x7f0a0299;

    public static final int pdf_loading_progress=0x7f0a029a;

    public static final int pdf_viewer_toolbar=0x7f0a029b;

    public static final int photogallery_toolbar=0x7f0a029e;

    public static final int pin_code_fingerprint_imageview=0x7f0a02ac;

    public static final int pin_code_fingerprint_textview=0x7f0a02ad;

    public static final int pin_code_forgot_textview=0x7f0a02af;

    public static final int pin_code_gray_bar=0x7f0a02b1;

    public static final int pin_code_keyboard_button_ripple=0x7f0a02b2;

    public static final int pin_code_keyboard_view=0x7f0a02b3;

    public static final int pin_code_logo_imageview=0x7f0a02b4;

    public static final int pin_code_round_view=0x7f0a02b6;

    public static final int pin_code_step_textview=0x7f0a02b8;

    public static final int positive=0x7f0a02bc;

    public static final int pref_camup_status=0x7f0a02be;

    public static final int pref_camup_status_mode_label=0x7f0a02bf;

    public static final int pref_camup_status_progress=0x7f0a02c0;

    public static final int pref_camup_status_progress_label=0x7f0a02c1;

    public static final int pref_camup_status_row1=0x7f0a02c2;

    public static final int pref_camup_status_thumb=0x7f0a02c3;

    public static final int pref_camup_status_title=0x7f0a02c4;

    public static final int pref_editable_button=0x7f0a02c5;

    public static final int pref_editable_label=0x7f0a02c6;

    public static final int pref_editable_text=0x7f0a02c7;

    public static final int pref_savetosync_icon=0x7f0a02c8;

    public static final int pref_savetosync_title=0x7f0a02c9;

    public static final int pref_share_accept=0x7f0a02ca;

    public static final int pref_share_decline=0x7f0a02cb;

    public static final int pref_share_dest_change_location=0x7f0a02cc;

    public static final int pref_share_edit_name=0x7f0a02cd;

    public static final int pref_share_reqs_buttons=0x7f0a02ce;

    public static final int pref_sharetosync=0x7f0a02cf;

    public static final int pro_banner=0x7f0a02d1;

    public static final int progress=0x7f0a02d2;

    public static final int progress_text=0x7f0a02d5;

    public static final int publink_close=0x7f0a02d6;

    public static final int rename_spinner=0x7f0a02dd;

    public static final int rename_txt=0x7f0a02de;

    public static final int reset_password_message=0x7f0a02e0;

    public static final int rewards_referral_code=0x7f0a02e2;

    public static final int rewards_send_invite=0x7f0a02e3;

    public static final int scroll_content=0x7f0a02f9;

    public static final int seach_loading_msg=0x7f0a02fb;

    public static final int search=0x7f0a02fc;

    public static final int search_empty=0x7f0a0302;

    public static final int search_loading_title=0x7f0a0304;

    public static final int search_result=0x7f0a0307;

    public static final int seeothers_checkbox=0x7f0a030c;

    public static final int seeothers_title=0x7f0a030d;

    public static final int separator_line=0x7f0a0312;

    public static final int share_adduser_msg=0x7f0a0313;

    public static final int share_adduser_permissions_button=0x7f0a0314;

    public static final int share_adduser_permissions_title=0x7f0a0315;

    public static final int share_adduser_spinner=0x7f0a0316;

    public static final int share_adduser_spinner_msg=0x7f0a0317;

    public static final int share_cancel=0x7f0a0318;

    public static final int share_content=0x7f0a0319;

    public static final int share_create=0x7f0a031a;

    public static final int share_invitation_content=0x7f0a031b;

    public static final int share_invitation_icon=0x7f0a031c;

    public static final int share_invitation_title=0x7f0a031d;

    public static final int share_item=0x7f0a031e;

    public static final int share_label_msg=0x7f0a031f;

    public static final int share_label_spinner=0x7f0a0320;

    public static final int share_label_txt=0x7f0a0321;

    public static final int share_manage_done=0x7f0a0322;

    public static final int share_msg=0x7f0a0323;

    public static final int share_perm_spinner=0x7f0a0324;

    public static final int share_perm_spinner_msg=0x7f0a0325;

    public static final int share_removeuser_spinner=0x7f0a0326;

    public static final int share_removeuser_spinner_msg=0x7f0a0327;

    public static final int share_reqs=0x7f0a0328;

    public static final int share_reqs_accept=0x7f0a0329;

    public static final int share_reqs_decline=0x7f0a032a;

    public static final int share_view=0x7f0a032b;

    public static final int shareadduser_email=0x7f0a032c;

    public static final int sharelabel_spinner=0x7f0a032f;

    public static final int signup_input_email=0x7f0a0334;

    public static final int signup_input_password1=0x7f0a0335;

    public static final int signup_input_password2=0x7f0a0336;

    public static final int signup_link_login=0x7f0a0337;

    public static final int starred_empty=0x7f0a0350;

    public static final int starred_empty_helptext=0x7f0a0351;

    public static final int starred_empty_image=0x7f0a0352;

    public static final int starred_empty_title=0x7f0a0353;

    public static final int starred_layout=0x7f0a0354;

    public static final int starred_recyclerview=0x7f0a0355;

    public static final int streaming_player=0x7f0a0360;

    public static final int swipeContainer=0x7f0a0366;

    public static final int sync_bold=0x7f0a0368;

    public static final int sync_normal=0x7f0a0369;

    public static final int title_account_hold=0x7f0a038d;

    public static final int title_account_hold_description=0x7f0a038e;

    public static final int toolbar=0x7f0a0391;

    public static final int toolbar_bottom=0x7f0a0392;

    public static final int touch_outside=0x7f0a0395;

    public static final int twofacode=0x7f0a03a1;

    public static final int txtErrorDesc=0x7f0a03a2;

    public static final int txtWebAuthUrl=0x7f0a03a3;

    public static final int upload_manager_empty=0x7f0a03a8;

    public static final int upload_view=0x7f0a03a9;

    public static final int view_checkbox=0x7f0a03ae;

    public static final int view_title=0x7f0a03b0;
  }

  public static final class integer {
    private integer() {}

    public static final int image_grid_count=0x7f0b000c;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_account_hold=0x7f0d001c;

    public static final int activity_account_suspended=0x7f0d001d;

    public static final int activity_accountdeletion=0x7f0d001e;

    public static final int activity_camera_capture=0x7f0d001f;

    public static final int activity_device_disabled=0x7f0d0020;

    public static final int activity_exportfile=0x7f0d0021;

    public static final int activity_forgot_password=0x7f0d0022;

    public static final int activity_image_detail=0x7f0d0023;

    public static final int activity_image_edit=0x7f0d0024;

    public static final int activity_importfile=0x7f0d0025;

    public static final int activity_link_manage=0x7f0d0026;

    public static final int activity_login=0x7f0d0027;

    public static final int activity_main=0x7f0d0028;

    public static final int activity_migrate_dc=0x7f0d0029;

    public static final int activity_pdf_viewer=0x7f0d002a;

    public static final int activity_photo_gallery=0x7f0d002b;

    public static final int activity_pin_code=0x7f0d002c;

    public static final int activity_publink=0x7f0d002d;

    public static final int activity_search=0x7f0d002e;

    public static final int activity_share_create=0x7f0d002f;

    public static final int activity_share_invitation=0x7f0d0030;

    public static final int activity_share_manage=0x7f0d0031;

    public static final int activity_signup=0x7f0d0032;

    public static final int activity_streaming=0x7f0d0033;

    public static final int activity_webauth_error=0x7f0d0034;

    public static final int activity_webauth_initial=0x7f0d0035;

    public static final int activity_webauth_placeholder=0x7f0d0036;

    public static final int app_bar_main=0x7f0d0037;

    public static final int app_bar_publink=0x7f0d0038;

    public static final int app_bar_search=0x7f0d0039;

    public static final int content_main=0x7f0d003a;

    public static final int dialog_cameraupload=0x7f0d004b;

    public static final int dialog_cloudfiles_foldermove=0x7f0d004c;

    public static final int dialog_copyto=0x7f0d004d;

    public static final int dialog_create=0x7f0d004e;

    public static final int dialog_delete=0x7f0d004f;

    public static final int dialog_duplicate=0x7f0d0050;

    public static final int dialog_folderdelete=0x7f0d0051;

    public static final int dialog_foldermove=0x7f0d0052;

    public static final int dialog_folderrename=0x7f0d0053;

    public static final int dialog_forgot_password_success=0x7f0d0054;

    public static final int dialog_logout=0x7f0d0055;

    public static final int dialog_multidelete=0x7f0d0056;

    public static final int dialog_new_folder=0x7f0d0057;

    public static final int dialog_password_reset=0x7f0d0058;

    public static final int dialog_perm_checkbox=0x7f0d0059;

    public static final int dialog_rename=0x7f0d005d;

    public static final int dialog_share_adduser=0x7f0d005e;

    public static final int dialog_share_label_change=0x7f0d005f;

    public static final int dialog_share_removeusers=0x7f0d0060;

    public static final int dialog_type_in_password=0x7f0d0061;

    public static final int fragment_copyto_list=0x7f0d006d;

    public static final int fragment_filelist_action=0x7f0d006e;

    public static final int fragment_files_list=0x7f0d006f;

    public static final int fragment_grid_list=0x7f0d0070;

    public static final int fragment_link_list=0x7f0d0071;

    public static final int fragment_offline_path_action=0x7f0d0072;

    public static final int fragment_path_action=0x7f0d0073;

    public static final int fragment_rewards=0x7f0d0074;

    public static final int fragment_search_result=0x7f0d0075;

    public static final int fragment_share_reqs=0x7f0d0076;

    public static final int fragment_shares=0x7f0d0077;

    public static final int fragment_starred=0x7f0d0078;

    public static final int fragment_upload_action=0x7f0d0079;

    public static final int item_image=0x7f0d007c;

    public static final int item_linklist=0x7f0d007d;

    public static final int item_path_list=0x7f0d007e;

    public static final int item_path_list_new=0x7f0d007f;

    public static final int item_shareinvitation_list=0x7f0d0080;

    public static final int item_uploadmanager_list=0x7f0d0081;

    public static final int nav_header_main=0x7f0d00b5;

    public static final int pager_image=0x7f0d00c5;

    public static final int pager_pdf_page=0x7f0d00c6;

    public static final int part_action_readonly=0x7f0d00c7;

    public static final int part_error_message=0x7f0d00c8;

    public static final int part_hint_message=0x7f0d00c9;

    public static final int part_link_list_item=0x7f0d00ca;

    public static final int part_list_title=0x7f0d00cb;

    public static final int part_offline_path_list_item=0x7f0d00cc;

    public static final int part_path_list_item=0x7f0d00cd;

    public static final int part_path_list_item_new=0x7f0d00ce;

    public static final int part_reset_password_message=0x7f0d00cf;

    public static final int part_share_invitation_item=0x7f0d00d0;

    public static final int part_uploadmanager_item=0x7f0d00d1;

    public static final int pref_camup_status=0x7f0d00d2;

    public static final int pref_editable=0x7f0d00d3;

    public static final int pref_link_copyurl=0x7f0d00d4;

    public static final int pref_link_delete=0x7f0d00d5;

    public static final int pref_link_share=0x7f0d00d6;

    public static final int pref_share_buttons=0x7f0d00d7;

    public static final int pref_sharetosync=0x7f0d00d8;

    public static final int searchbar_layout=0x7f0d00e9;

    public static final int view_keyboard_button=0x7f0d00ef;
  }

  public static final class menu {
    private menu() {}

    public static final int act_image_detail=0x7f0f0000;

    public static final int act_image_edit=0x7f0f0001;

    public static final int act_photo_gallery=0x7f0f0002;

    public static final int activity_main_drawer=0x7f0f0003;

    public static final int importexport=0x7f0f0004;

    public static final int main=0x7f0f0005;

    public static final int menu_camera_capture=0x7f0f0006;

    public static final int menu_link_list=0x7f0f0007;

    public static final int multi_select=0x7f0f0008;

    public static final int options_menu=0x7f0f0009;

    public static final int uploadmanager_menu=0x7f0f000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int icon=0x7f100000;
  }

  public static final class plurals {
    private plurals() {}

    public static final int feedback_queue_files=0x7f110002;

    public static final int link_downloads=0x7f110003;
  }

  public static final class string {
    private string() {}

    public static final int accountdelete_detail_dialog_title=0x7f13001c;

    public static final int accountdelete_detail_placeholder_mandatory=0x7f13001d;

    public static final int accountdelete_detail_placeholder_optional=0x7f13001e;

    public static final int accountdelete_detail_title=0x7f13001f;

    public static final int accountdelete_details_format=0x7f130020;

    public static final int accountdelete_details_format2=0x7f130021;

    public static final int accountdelete_email_title=0x7f130022;

    public static final int accountdelete_failed=0x7f130023;

    public static final int accountdelete_main_reason_title=0x7f130024;

    public static final int accountdelete_missing_confirm_msg=0x7f130025;

    public static final int accountdelete_missing_detail=0x7f130026;

    public static final int accountdelete_missing_email=0x7f130027;

    public static final int accountdelete_missing_name=0x7f130028;

    public static final int accountdelete_missing_reason=0x7f130029;

    public static final int accountdelete_missing_specific_reason=0x7f13002a;

    public static final int accountdelete_name_title=0x7f13002b;

    public static final int accountdelete_profile=0x7f13002c;

    public static final int accountdelete_reason_category=0x7f13002d;

    public static final int accountdelete_reason_default=0x7f13002e;

    public static final int accountdelete_reason_other=0x7f13002f;

    public static final int accountdelete_specific_reason_title=0x7f130030;

    public static final int action_browse_sync=0x7f130031;

    public static final int action_browse_vault=0x7f130032;

    public static final int action_camera=0x7f130033;

    public static final int action_camera_upload=0x7f130034;

    public static final int action_cancel_errors=0x7f130035;

    public static final int action_chooser_invite=0x7f130036;

    public static final int action_chooser_open=0x7f130037;

    public static final int action_chooser_report_bug=0x7f130038;

    public static final int action_chooser_select_file=0x7f130039;

    public static final int action_chooser_share=0x7f13003a;

    public static final int action_copy=0x7f13003b;

    public static final int action_create=0x7f13003c;

    public static final int action_createdir=0x7f13003d;

    public static final int action_createexcel=0x7f13003e;

    public static final int action_createppt=0x7f13003f;

    public static final int action_createtxt=0x7f130040;

    public static final int action_createword=0x7f130041;

    public static final int action_delete=0x7f130042;

    public static final int action_event=0x7f130043;

    public static final int action_event_all=0x7f130044;

    public static final int action_event_noedit=0x7f130045;

    public static final int action_events_open=0x7f130046;

    public static final int action_filelist_open=0x7f130047;

    public static final int action_gridview_open=0x7f130048;

    public static final int action_image_actions=0x7f130049;

    public static final int action_make_Share=0x7f13004a;

    public static final int action_manage_Share=0x7f13004b;

    public static final int action_manage_link=0x7f13004c;

    public static final int action_mkdir=0x7f13004d;

    public static final int action_mklink=0x7f13004e;

    public static final int action_offline_open=0x7f13004f;

    public static final int action_open=0x7f130050;

    public static final int action_readonly=0x7f130051;

    public static final int action_restart_errors=0x7f130052;

    public static final int action_save_to_device=0x7f130053;

    public static final int action_share=0x7f130054;

    public static final int action_share_link=0x7f130055;

    public static final int action_share_permission=0x7f130056;

    public static final int action_sort_date=0x7f130057;

    public static final int action_sort_name=0x7f130058;

    public static final int action_sync_offline=0x7f130059;

    public static final int action_sync_offline_non_pro=0x7f13005a;

    public static final int action_upload=0x7f13005b;

    public static final int activity_name=0x7f13005c;

    public static final int app_name=0x7f13005e;

    public static final int button_add=0x7f130078;

    public static final int button_add_user=0x7f130079;

    public static final int button_back_to_sign_in=0x7f13007a;

    public static final int button_cancel=0x7f13007b;

    public static final int button_check_activate=0x7f13007c;

    public static final int button_close=0x7f13007d;

    public static final int button_contact_us=0x7f13007e;

    public static final int button_copytitle=0x7f13007f;

    public static final int button_create=0x7f130080;

    public static final int button_create_share=0x7f130081;

    public static final int button_delete=0x7f130082;

    public static final int button_duplicatetitle=0x7f130083;

    public static final int button_forgot_password_submit=0x7f130084;

    public static final int button_go_to_web=0x7f130085;

    public static final int button_link_auto_save=0x7f130086;

    public static final int button_link_save=0x7f130087;

    public static final int button_login=0x7f130088;

    public static final int button_logout=0x7f130089;

    public static final int button_movehere=0x7f13008a;

    public static final int button_movetitle=0x7f13008b;

    public static final int button_passreset=0x7f13008c;

    public static final int button_passreseting=0x7f13008d;

    public static final int button_password_hint=0x7f13008e;

    public static final int button_remove_shareusers=0x7f13008f;

    public static final int button_rename=0x7f130090;

    public static final int button_renametitle=0x7f130091;

    public static final int button_resend=0x7f130092;

    public static final int button_reset_password=0x7f130093;

    public static final int button_save=0x7f130094;

    public static final int button_set=0x7f130095;

    public static final int button_signup=0x7f130096;

    public static final int button_starred=0x7f130097;

    public static final int button_un_starred=0x7f130098;

    public static final int button_unset=0x7f130099;

    public static final int button_unsetofflinetitle=0x7f13009a;

    public static final int camera_uploading_file_stats=0x7f1300a2;

    public static final int com_google_firebase_crashlytics_mapping_file_id=0x7f1300a7;

    public static final int com_google_firebase_crashlytics_version_control_info=0x7f1300a8;

    public static final int contact_help=0x7f1300bb;

    public static final int contact_help_body=0x7f1300bc;

    public static final int contact_help_subject=0x7f1300bd;

    public static final int contact_help_subject_rating=0x7f1300be;

    public static final int content_description_selected=0x7f1300bf;

    public static final int cross_region_share_kb=0x7f1300c0;

    public static final int default_web_client_id=0x7f1300c1;

    public static final int delete_account_redirect_msg=0x7f1300c2;

    public static final int desc_migration_started=0x7f1300c3;

    public static final int dialog_camera_upload_all_btn=0x7f1300c4;

    public static final int dialog_camera_upload_new_btn=0x7f1300c5;

    public static final int dialog_change_perms_title=0x7f1300c6;

    public static final int dialog_copy_title=0x7f1300c7;

    public static final int dialog_delete_msg=0x7f1300c8;

    public static final int dialog_delete_title=0x7f1300c9;

    public static final int dialog_download_copy_single_msg=0x7f1300ca;

    public static final int dialog_download_prepare=0x7f1300cb;

    public static final int dialog_download_single_failed_title=0x7f1300cc;

    public static final int dialog_download_single_msg=0x7f1300cd;

    public static final int dialog_download_single_title=0x7f1300ce;

    public static final int dialog_download_unavailable_single_msg=0x7f1300cf;

    public static final int dialog_duplicate_title=0x7f1300d0;

    public static final int dialog_email_check=0x7f1300d1;

    public static final int dialog_email_verify_feedback=0x7f1300d2;

    public static final int dialog_email_verify_msg=0x7f1300d3;

    public static final int dialog_email_verify_title=0x7f1300d4;

    public static final int dialog_folderUnoffline_title=0x7f1300d5;

    public static final int dialog_folderoffline_title=0x7f1300d6;

    public static final int dialog_forgot_password_message_one=0x7f1300d7;

    public static final int dialog_forgot_password_message_two=0x7f1300d8;

    public static final int dialog_go_to_ms_app=0x7f1300d9;

    public static final int dialog_link_expiry_date=0x7f1300da;

    public static final int dialog_link_limit_learnmore_btn=0x7f1300db;

    public static final int dialog_link_limit_managelinks_btn=0x7f1300dc;

    public static final int dialog_link_limit_msg=0x7f1300dd;

    public static final int dialog_link_limit_title=0x7f1300de;

    public static final int dialog_link_password=0x7f1300df;

    public static final int dialog_link_settings_save_prompt=0x7f1300e0;

    public static final int dialog_logout_confirm=0x7f1300e1;

    public static final int dialog_logout_msg=0x7f1300e2;

    public static final int dialog_logout_title=0x7f1300e3;

    public static final int dialog_move_msg=0x7f1300e4;

    public static final int dialog_move_title=0x7f1300e5;

    public static final int dialog_movefolder_msg=0x7f1300e6;

    public static final int dialog_movefolder_title=0x7f1300e7;

    public static final int dialog_new_folder_title=0x7f1300e8;

    public static final int dialog_no_image_rotation=0x7f1300e9;

    public static final int dialog_no_item_selected=0x7f1300ea;

    public static final int dialog_offline_file_wifi_only=0x7f1300eb;

    public static final int dialog_offline_folder_count_limit=0x7f1300ec;

    public static final int dialog_offline_folder_error=0x7f1300ed;

    public static final int dialog_offline_folder_error_default=0x7f1300ee;

    public static final int dialog_offline_folder_limit=0x7f1300ef;

    public static final int dialog_offline_folder_not_enough_space=0x7f1300f0;

    public static final int dialog_offline_folder_size_limit=0x7f1300f1;

    public static final int dialog_offline_folder_space=0x7f1300f2;

    public static final int dialog_offline_single_folder_count_limit=0x7f1300f3;

    public static final int dialog_offline_single_folder_limit=0x7f1300f4;

    public static final int dialog_offline_single_folder_size_limit=0x7f1300f5;

    public static final int dialog_passcode_forgot_title=0x7f1300f6;

    public static final int dialog_passcode_msg=0x7f1300f7;

    public static final int dialog_preparingimport_finish_msg=0x7f1300f8;

    public static final int dialog_preparingimport_msg=0x7f1300f9;

    public static final int dialog_preparingimport_title=0x7f1300fa;

    public static final int dialog_pro_feature=0x7f1300fb;

    public static final int dialog_removeusers_remote_button=0x7f1300fc;

    public static final int dialog_removeusers_remote_wipe=0x7f1300fd;

    public static final int dialog_removeusers_title=0x7f1300fe;

    public static final int dialog_rename_title=0x7f1300ff;

    public static final int dialog_renamefolder_title=0x7f130100;

    public static final int dialog_save_rotate_image=0x7f130101;

    public static final int dialog_share_accept_title=0x7f130102;

    public static final int dialog_share_adduser_defaultpermission=0x7f130103;

    public static final int dialog_share_adduser_displayname_error=0x7f130104;

    public static final int dialog_share_adduser_displaynametitle=0x7f130105;

    public static final int dialog_share_adduser_email_error=0x7f130106;

    public static final int dialog_share_adduser_emailhint=0x7f130107;

    public static final int dialog_share_adduser_emailtitle=0x7f130108;

    public static final int dialog_share_adduser_msghint=0x7f130109;

    public static final int dialog_share_adduser_permissiontitle=0x7f13010a;

    public static final int dialog_share_adduser_title=0x7f13010b;

    public static final int dialog_share_adduser_yourselfemail_error=0x7f13010c;

    public static final int dialog_share_decline_title=0x7f13010d;

    public static final int dialog_share_disableshare_title=0x7f13010e;

    public static final int dialog_share_disableshare_warnning=0x7f13010f;

    public static final int dialog_share_leaveshare_warnning=0x7f130110;

    public static final int dialog_share_removeuser_warnning=0x7f130111;

    public static final int dialog_sharelabel_title=0x7f130112;

    public static final int dialog_type_in_password=0x7f130113;

    public static final int dialog_type_in_password_msg=0x7f130114;

    public static final int dialog_upgrade=0x7f130115;

    public static final int dialog_upload_prepare=0x7f130116;

    public static final int dialog_upload_single_msg=0x7f130117;

    public static final int dialog_upload_single_title=0x7f130118;

    public static final int downloading_file_stats=0x7f130119;

    public static final int drawer_disk_usage=0x7f13011a;

    public static final int drawer_disk_usage_unlimited=0x7f13011b;

    public static final int drawer_title_events=0x7f13011c;

    public static final int drawer_title_files=0x7f13011d;

    public static final int drawer_title_images=0x7f13011e;

    public static final int drawer_title_links=0x7f13011f;

    public static final int drawer_title_rewards=0x7f130120;

    public static final int drawer_title_settings=0x7f130121;

    public static final int drawer_title_shareinvitation=0x7f130122;

    public static final int drawer_title_shares=0x7f130123;

    public static final int drawer_title_starred=0x7f130124;

    public static final int drawer_title_vault=0x7f130125;

    public static final int error_account_suspended=0x7f130127;

    public static final int error_app_prov_userexists=0x7f130128;

    public static final int error_app_prov_usernotexists=0x7f130129;

    public static final int error_authcode_wrong=0x7f13012a;

    public static final int error_cameraupload_unknown=0x7f13012b;

    public static final int error_confirmation_required=0x7f13012c;

    public static final int error_copy_same_location_msg=0x7f13012d;

    public static final int error_copy_same_location_title=0x7f13012e;

    public static final int error_decline_share=0x7f13012f;

    public static final int error_download=0x7f130130;

    public static final int error_download_abort=0x7f130131;

    public static final int error_download_cp_public_storage=0x7f130132;

    public static final int error_download_file=0x7f130133;

    public static final int error_download_general=0x7f130134;

    public static final int error_download_network=0x7f130135;

    public static final int error_download_no_path=0x7f130136;

    public static final int error_duplicate_names=0x7f130137;

    public static final int error_email_not_exist=0x7f130138;

    public static final int error_empty_name=0x7f130139;

    public static final int error_forgot_password=0x7f13013a;

    public static final int error_global_disk_limit=0x7f13013b;

    public static final int error_global_ipratelimit=0x7f13013c;

    public static final int error_global_network=0x7f13013d;

    public static final int error_global_pro=0x7f13013e;

    public static final int error_image_rotation=0x7f130140;

    public static final int error_img_load=0x7f130141;

    public static final int error_import_empty_path=0x7f130142;

    public static final int error_import_no_destination=0x7f130143;

    public static final int error_instantiating_decoder=0x7f130144;

    public static final int error_invalid_name=0x7f130145;

    public static final int error_invalid_password=0x7f130146;

    public static final int error_join_share=0x7f130147;

    public static final int error_link_create=0x7f130148;

    public static final int error_link_create_two=0x7f130149;

    public static final int error_link_delete=0x7f13014a;

    public static final int error_link_item_unavailable=0x7f13014b;

    public static final int error_link_settings_save=0x7f13014c;

    public static final int error_login=0x7f13014d;

    public static final int error_movefolder_exist=0x7f13014e;

    public static final int error_name_too_short=0x7f13014f;

    public static final int error_net_api_usernotactive=0x7f130150;

    public static final int error_no_app_handle_action=0x7f130151;

    public static final int error_no_app_open_file=0x7f130152;

    public static final int error_no_decoder=0x7f130153;

    public static final int error_no_email_client=0x7f130154;

    public static final int error_no_files_import=0x7f130155;

    public static final int error_no_secure_decoder=0x7f130156;

    public static final int error_openfile_being_upload=0x7f130157;

    public static final int error_pass_reset_not_available=0x7f130158;

    public static final int error_passchange=0x7f130159;

    public static final int error_password_match=0x7f13015a;

    public static final int error_pdf_page_load=0x7f13015b;

    public static final int error_playback_failed=0x7f13015c;

    public static final int error_preference_failed=0x7f13015d;

    public static final int error_provision=0x7f13015e;

    public static final int error_querying_decoders=0x7f13015f;

    public static final int error_rating_feedback=0x7f130160;

    public static final int error_read_only=0x7f130161;

    public static final int error_refresh_init=0x7f130162;

    public static final int error_rename_case_insensitive=0x7f130163;

    public static final int error_rename_exist=0x7f130164;

    public static final int error_rename_failed=0x7f130165;

    public static final int error_rename_forward_slash_error=0x7f130166;

    public static final int error_rename_illegal_char_error=0x7f130167;

    public static final int error_rename_too_long_error=0x7f130168;

    public static final int error_renamefolder_exist=0x7f130169;

    public static final int error_select_create_type=0x7f13016a;

    public static final int error_sharecreate=0x7f13016b;

    public static final int error_sharecreate_limit=0x7f13016c;

    public static final int error_sharecreate_nested=0x7f13016d;

    public static final int error_sharelabel_too_long_error=0x7f13016e;

    public static final int error_sharereq_displayname_missing=0x7f13016f;

    public static final int error_sharereq_foldername_missing=0x7f130170;

    public static final int error_sharereq_label_missing=0x7f130171;

    public static final int error_signup=0x7f130172;

    public static final int error_type_in_password_check=0x7f130173;

    public static final int error_type_in_password_retry=0x7f130174;

    public static final int error_unhandled=0x7f130175;

    public static final int error_unsupported_audio=0x7f130176;

    public static final int error_unsupported_media=0x7f130177;

    public static final int error_unsupported_video=0x7f130178;

    public static final int error_upload=0x7f130179;

    public static final int error_upload_abort=0x7f13017a;

    public static final int error_upload_invalid_resp=0x7f13017b;

    public static final int error_upload_multi_abort_msg=0x7f13017c;

    public static final int error_upload_multi_abort_title=0x7f13017d;

    public static final int error_upload_multi_unknown=0x7f13017e;

    public static final int error_upload_no_file=0x7f13017f;

    public static final int error_userconf_fail=0x7f130180;

    public static final int error_validate_input=0x7f130181;

    public static final int error_with_code=0x7f130182;

    public static final int event_add_favorite=0x7f130183;

    public static final int event_create_file=0x7f130184;

    public static final int event_create_folder=0x7f130185;

    public static final int event_delete_account=0x7f130186;

    public static final int event_download_file=0x7f130187;

    public static final int event_open_file=0x7f130188;

    public static final int event_page_view=0x7f130189;

    public static final int event_rate_later=0x7f13018a;

    public static final int event_rating=0x7f13018b;

    public static final int event_rating_negative=0x7f13018c;

    public static final int event_rating_pop_up=0x7f13018d;

    public static final int event_rating_positive=0x7f13018e;

    public static final int event_remove_favorite=0x7f13018f;

    public static final int event_sign_in=0x7f130190;

    public static final int event_sign_up=0x7f130191;

    public static final int event_upload_file=0x7f130192;

    public static final int exceedlimit_msg=0x7f130193;

    public static final int exceedlimit_title=0x7f130194;

    public static final int fcm_channel_name=0x7f1301cd;

    public static final int feedback_cameraupload_disabled=0x7f1301ce;

    public static final int feedback_cameraupload_done=0x7f1301cf;

    public static final int feedback_cameraupload_done_title=0x7f1301d0;

    public static final int feedback_cameraupload_prepare=0x7f1301d1;

    public static final int feedback_cameraupload_progress_msg=0x7f1301d2;

    public static final int feedback_cameraupload_progress_title=0x7f1301d3;

    public static final int feedback_cameraupload_ready=0x7f1301d4;

    public static final int feedback_copied_to_clipboard=0x7f1301d5;

    public static final int feedback_folder_copy_too_large=0x7f1301d6;

    public static final int feedback_folder_delete_failed=0x7f1301d7;

    public static final int feedback_folder_delete_success=0x7f1301d8;

    public static final int feedback_folder_delete_too_large=0x7f1301d9;

    public static final int feedback_folder_delete_warning=0x7f1301da;

    public static final int feedback_folder_move_failed=0x7f1301db;

    public static final int feedback_folder_move_progress=0x7f1301dc;

    public static final int feedback_folder_move_too_large=0x7f1301dd;

    public static final int feedback_folder_rename_failed=0x7f1301de;

    public static final int feedback_folder_rename_success=0x7f1301df;

    public static final int feedback_folder_rename_too_large=0x7f1301e0;

    public static final int feedback_folder_still_loading=0x7f1301e1;

    public static final int feedback_link_create_success=0x7f1301e2;

    public static final int feedback_link_delete_success=0x7f1301e3;

    public static final int feedback_logs_sent=0x7f1301e4;

    public static final int feedback_mkdir_success=0x7f1301e5;

    public static final int feedback_passchange_success=0x7f1301e6;

    public static final int feedback_path_copyto_success=0x7f1301e7;

    public static final int feedback_path_delete_success=0x7f1301e8;

    public static final int feedback_path_duplicate_success=0x7f1301e9;

    public static final int feedback_path_moveto_success=0x7f1301ea;

    public static final int feedback_path_rename_success=0x7f1301eb;

    public static final int feedback_share_adduser_success=0x7f1301ec;

    public static final int feedback_share_permchange_success=0x7f1301ed;

    public static final int feedback_share_removeuser_success=0x7f1301ee;

    public static final int file_actions=0x7f1301ef;

    public static final int file_icon=0x7f1301f0;

    public static final int file_stats=0x7f1301f1;

    public static final int file_timestamp=0x7f1301f2;

    public static final int filelist_empty_helptext=0x7f1301f3;

    public static final int filelist_empty_title=0x7f1301f4;

    public static final int filelist_empty_vault_helptext=0x7f1301f5;

    public static final int filelist_empty_vault_title=0x7f1301f6;

    public static final int filelist_savehere_title=0x7f1301f7;

    public static final int frm_field_email=0x7f1301f8;

    public static final int frm_field_password=0x7f1301f9;

    public static final int frm_field_password_confirm=0x7f1301fa;

    public static final int frm_field_username=0x7f1301fb;

    public static final int gcm_defaultSenderId=0x7f1301fc;

    public static final int google_api_key=0x7f1301fd;

    public static final int google_app_id=0x7f1301fe;

    public static final int google_crash_reporting_api_key=0x7f1301ff;

    public static final int google_storage_bucket=0x7f130200;

    public static final int image_description=0x7f130203;

    public static final int imagelist_empty_helptext=0x7f130204;

    public static final int imagelist_empty_title=0x7f130205;

    public static final int label_enter_email=0x7f130207;

    public static final int launcher_name=0x7f130208;

    public static final int launcher_save_sync=0x7f130209;

    public static final int link_contact_support=0x7f13020a;

    public static final int link_forgot_password=0x7f13020b;

    public static final int link_login=0x7f13020c;

    public static final int link_settings=0x7f13020d;

    public static final int link_signup=0x7f13020e;

    public static final int link_url_app=0x7f13020f;

    public static final int link_url_compat=0x7f130210;

    public static final int link_url_private=0x7f130211;

    public static final int linklist_empty_helptext=0x7f130212;

    public static final int linklist_empty_title=0x7f130213;

    public static final int lowpowermode_msg=0x7f130214;

    public static final int lowpowermode_title=0x7f130215;

    public static final int message_feedback=0x7f13023c;

    public static final int message_feedback_submitted=0x7f13023d;

    public static final int message_rating_dialog=0x7f13023e;

    public static final int message_starred=0x7f13023f;

    public static final int message_sync_ratings=0x7f130240;

    public static final int message_un_starred=0x7f130241;

    public static final int mktg_referral_msg=0x7f130242;

    public static final int navigation_drawer_close=0x7f130281;

    public static final int navigation_drawer_open=0x7f130282;

    public static final int nearlimit_msg=0x7f130283;

    public static final int nearlimit_title=0x7f130284;

    public static final int offline_empty_title=0x7f130285;

    public static final int offline_folder_ExceedsLimit=0x7f130286;

    public static final int offline_folder_Loading=0x7f130287;

    public static final int offline_folder_NetworkIssue=0x7f130288;

    public static final int offline_folder_completed=0x7f130289;

    public static final int offline_folder_downloading=0x7f13028a;

    public static final int offline_folder_failed=0x7f13028b;

    public static final int offline_folder_preparing=0x7f13028c;

    public static final int offline_loading_title=0x7f13028d;

    public static final int permission_rationale_external_storage=0x7f130293;

    public static final int photogallery_description=0x7f130294;

    public static final int pref_app_account_appversion_title=0x7f13029e;

    public static final int pref_app_account_delete_account_title=0x7f13029f;

    public static final int pref_app_account_diskusage_summary=0x7f1302a0;

    public static final int pref_app_account_diskusage_summary_unlimited=0x7f1302a1;

    public static final int pref_app_account_diskusage_title=0x7f1302a2;

    public static final int pref_app_account_events_title=0x7f1302a3;

    public static final int pref_app_account_logout_title=0x7f1302a4;

    public static final int pref_app_account_passwordreset_title=0x7f1302a5;

    public static final int pref_app_account_username_title=0x7f1302a6;

    public static final int pref_app_cameraupload_choosefolder_description=0x7f1302a7;

    public static final int pref_app_cameraupload_choosefolder_title=0x7f1302a8;

    public static final int pref_app_cameraupload_default_title=0x7f1302a9;

    public static final int pref_app_cameraupload_enable_title=0x7f1302aa;

    public static final int pref_app_cameraupload_mode_all=0x7f1302ab;

    public static final int pref_app_cameraupload_mode_disabled=0x7f1302ac;

    public static final int pref_app_cameraupload_mode_now=0x7f1302ad;

    public static final int pref_app_cameraupload_mode_title=0x7f1302ae;

    public static final int pref_app_cameraupload_organize_description=0x7f1302af;

    public static final int pref_app_cameraupload_organize_title=0x7f1302b0;

    public static final int pref_app_cameraupload_video_title=0x7f1302b1;

    public static final int pref_app_cameraupload_wifionly_title=0x7f1302b2;

    public static final int pref_app_feedback_contactus_summary=0x7f1302b3;

    public static final int pref_app_feedback_contactus_title=0x7f1302b4;

    public static final int pref_app_feedback_rateapp_title=0x7f1302b5;

    public static final int pref_app_feedback_reportbug_summary=0x7f1302b6;

    public static final int pref_app_feedback_reportbug_title=0x7f1302b7;

    public static final int pref_app_net_background_task_summary=0x7f1302b8;

    public static final int pref_app_net_background_task_title=0x7f1302b9;

    public static final int pref_app_net_thumbnail_wifionly_summary=0x7f1302ba;

    public static final int pref_app_net_thumbnail_wifionly_title=0x7f1302bb;

    public static final int pref_app_security_fingerprint_title=0x7f1302bc;

    public static final int pref_app_security_nobypass_passcode=0x7f1302bd;

    public static final int pref_app_security_nobypass_summary=0x7f1302be;

    public static final int pref_app_security_passcode_summary=0x7f1302bf;

    public static final int pref_app_security_passcode_title=0x7f1302c0;

    public static final int pref_app_storage_clearcache=0x7f1302c1;

    public static final int pref_cameraupload_organized=0x7f1302c2;

    public static final int pref_cat_app_account=0x7f1302c3;

    public static final int pref_cat_app_autoupload=0x7f1302c4;

    public static final int pref_cat_app_net=0x7f1302c5;

    public static final int pref_cat_app_offline=0x7f1302c6;

    public static final int pref_cat_app_security=0x7f1302c7;

    public static final int pref_cat_app_storage=0x7f1302c8;

    public static final int pref_cat_app_sync=0x7f1302c9;

    public static final int pref_cat_app_upload=0x7f1302ca;

    public static final int pref_cat_link_pro_features=0x7f1302cb;

    public static final int pref_cat_link_settings=0x7f1302cc;

    public static final int pref_cat_share=0x7f1302cd;

    public static final int pref_cat_share_create=0x7f1302ce;

    public static final int pref_cat_share_invitation=0x7f1302cf;

    public static final int pref_cat_share_manage=0x7f1302d0;

    public static final int pref_cat_title_camera_upload_settings=0x7f1302d1;

    public static final int pref_cat_title_clear_cache=0x7f1302d2;

    public static final int pref_cat_title_clear_offline_files=0x7f1302d3;

    public static final int pref_cat_title_manage_uploads=0x7f1302d4;

    public static final int pref_cat_title_show_offline_files=0x7f1302d5;

    public static final int pref_dark_mode=0x7f1302d6;

    public static final int pref_dark_mode_setting=0x7f1302d7;

    public static final int pref_link_details_copy_url=0x7f1302d8;

    public static final int pref_link_details_delete=0x7f1302d9;

    public static final int pref_link_details_share_url=0x7f1302da;

    public static final int pref_link_download_limit_amt=0x7f1302db;

    public static final int pref_link_download_limit_null=0x7f1302dc;

    public static final int pref_link_download_limit_title=0x7f1302dd;

    public static final int pref_link_enhanced_privacy=0x7f1302de;

    public static final int pref_link_expiry_date_null=0x7f1302df;

    public static final int pref_link_expiry_date_title=0x7f1302e0;

    public static final int pref_link_label_null=0x7f1302e1;

    public static final int pref_link_label_title=0x7f1302e2;

    public static final int pref_link_notifications_summary=0x7f1302e3;

    public static final int pref_link_notifications_title=0x7f1302e4;

    public static final int pref_link_password_null=0x7f1302e5;

    public static final int pref_link_password_title=0x7f1302e6;

    public static final int pref_link_previewonly_summary=0x7f1302e7;

    public static final int pref_link_previewonly_title=0x7f1302e8;

    public static final int pref_link_settings_no_chnage=0x7f1302e9;

    public static final int pref_link_settings_saved=0x7f1302ea;

    public static final int pref_link_upload_title=0x7f1302eb;

    public static final int pref_offline_wifionly=0x7f1302ec;

    public static final int pref_share_clicktoremove=0x7f1302ed;

    public static final int pref_share_emailexist=0x7f1302ee;

    public static final int pref_share_emailmissing=0x7f1302ef;

    public static final int pref_share_label=0x7f1302f0;

    public static final int pref_share_msg=0x7f1302f1;

    public static final int pref_share_msg_hint=0x7f1302f2;

    public static final int pref_shareperm_edit_nonpro=0x7f1302f3;

    public static final int pref_shareperm_edit_pro=0x7f1302f4;

    public static final int pref_shareperm_invite=0x7f1302f5;

    public static final int pref_shareperm_seeothers=0x7f1302f6;

    public static final int pref_shareperm_view=0x7f1302f7;

    public static final int pref_sharetoSync_destination=0x7f1302f8;

    public static final int pref_sharetoSync_uploadfiles=0x7f1302f9;

    public static final int progress_Loading=0x7f1302fa;

    public static final int progress_cameraupload_msg=0x7f1302fb;

    public static final int progress_cameraupload_title=0x7f1302fc;

    public static final int progress_completed=0x7f1302fd;

    public static final int progress_copying=0x7f1302fe;

    public static final int progress_decrypting=0x7f1302ff;

    public static final int progress_deleting=0x7f130300;

    public static final int progress_download=0x7f130301;

    public static final int progress_duplicating=0x7f130302;

    public static final int progress_forgot_password=0x7f130303;

    public static final int progress_link_create=0x7f130304;

    public static final int progress_link_delete=0x7f130305;

    public static final int progress_log_send=0x7f130306;

    public static final int progress_login=0x7f130307;

    public static final int progress_processing=0x7f130308;

    public static final int progress_renaming=0x7f130309;

    public static final int progress_signup=0x7f13030a;

    public static final int progress_upload_file_too_large=0x7f13030b;

    public static final int progress_upload_file_too_large_title=0x7f13030c;

    public static final int progress_upload_manager_text=0x7f13030d;

    public static final int progress_upload_manager_title=0x7f13030e;

    public static final int progress_upload_multi_completed_msg=0x7f13030f;

    public static final int progress_upload_multi_completed_title=0x7f130310;

    public static final int progress_upload_multi_failed_title=0x7f130311;

    public static final int progress_upload_multi_item=0x7f130312;

    public static final int progress_upload_multi_title=0x7f130313;

    public static final int project_id=0x7f130314;

    public static final int prompt_camera_action=0x7f130315;

    public static final int prompt_contact_us=0x7f130316;

    public static final int prompt_foldername=0x7f130317;

    public static final int prompt_link_delete=0x7f130318;

    public static final int prompt_pass_hint=0x7f130319;

    public static final int prompt_pin_failure_locked=0x7f13031a;

    public static final int prompt_pin_failure_warn=0x7f13031b;

    public static final int prompt_rename=0x7f13031c;

    public static final int prompt_terms_of_service=0x7f13031d;

    public static final int prompt_twofacode=0x7f13031e;

    public static final int publinkactivity_filter=0x7f13031f;

    public static final int rename_in_progress_folder=0x7f130385;

    public static final int rename_success=0x7f130386;

    public static final int rewards_info=0x7f130387;

    public static final int rewards_info_action=0x7f130388;

    public static final int rewards_info_prompt_referral=0x7f130389;

    public static final int search_hint=0x7f13038a;

    public static final int search_path_final_formater=0x7f13038c;

    public static final int search_path_formater=0x7f13038d;

    public static final int search_path_sync=0x7f13038e;

    public static final int search_path_vault=0x7f13038f;

    public static final int searching_empty_msg=0x7f130391;

    public static final int searching_empty_title=0x7f130392;

    public static final int share_create_message_label=0x7f130395;

    public static final int share_create_users_add_label=0x7f130396;

    public static final int share_manage_adduser_title=0x7f130397;

    public static final int share_manage_disableshare_title=0x7f130398;

    public static final int share_manage_done=0x7f130399;

    public static final int share_manage_label=0x7f13039a;

    public static final int share_manage_label_summary=0x7f13039b;

    public static final int share_manage_leaveshare_button_title=0x7f13039c;

    public static final int share_manage_leaveshare_title=0x7f13039d;

    public static final int share_manage_loading=0x7f13039e;

    public static final int share_manage_nopermission_modify_title=0x7f13039f;

    public static final int share_manage_nopermission_see_title=0x7f1303a0;

    public static final int share_manage_removeuser_title=0x7f1303a1;

    public static final int share_manage_shareaction=0x7f1303a2;

    public static final int share_manage_shareusers=0x7f1303a3;

    public static final int share_manage_user_permissions_text=0x7f1303a4;

    public static final int share_manage_user_title=0x7f1303a5;

    public static final int share_reqs_accept=0x7f1303a6;

    public static final int share_reqs_changelocation=0x7f1303a7;

    public static final int share_reqs_decline=0x7f1303a8;

    public static final int share_reqs_destination=0x7f1303a9;

    public static final int share_reqs_displayname=0x7f1303aa;

    public static final int share_reqs_displayname_summary=0x7f1303ab;

    public static final int share_reqs_edit=0x7f1303ac;

    public static final int share_reqs_editname=0x7f1303ad;

    public static final int share_reqs_foldername=0x7f1303ae;

    public static final int share_reqs_no_displayname=0x7f1303af;

    public static final int share_reqs_static_msg=0x7f1303b0;

    public static final int share_reqs_static_msg_title=0x7f1303b1;

    public static final int share_reqs_title=0x7f1303b2;

    public static final int share_reqs_title_msg=0x7f1303b3;

    public static final int share_reqs_title_title=0x7f1303b4;

    public static final int share_reqs_view=0x7f1303b5;

    public static final int share_share=0x7f1303b6;

    public static final int shares_info=0x7f1303b7;

    public static final int shares_info_action=0x7f1303b8;

    public static final int starred_empty_helptext=0x7f1303bb;

    public static final int starred_empty_title=0x7f1303bc;

    public static final int storage_permission_denied=0x7f1303be;

    public static final int subtitle_activity_export=0x7f1303bf;

    public static final int subtitle_activity_import=0x7f1303c0;

    public static final int text_device_disabled=0x7f1303c2;

    public static final int text_overview=0x7f1303c3;

    public static final int title_2fa=0x7f1303c4;

    public static final int title_account_hold=0x7f1303c5;

    public static final int title_account_hold_description=0x7f1303c6;

    public static final int title_account_suspended=0x7f1303c7;

    public static final int title_account_suspended_description=0x7f1303c8;

    public static final int title_account_suspended_logout=0x7f1303c9;

    public static final int title_activity_camera_capture=0x7f1303ca;

    public static final int title_activity_forgot_password=0x7f1303cb;

    public static final int title_activity_image_detail=0x7f1303cc;

    public static final int title_activity_image_edit=0x7f1303cd;

    public static final int title_activity_link_manage=0x7f1303ce;

    public static final int title_activity_login=0x7f1303cf;

    public static final int title_activity_pdf_viewer=0x7f1303d0;

    public static final int title_activity_photo_gallery=0x7f1303d1;

    public static final int title_activity_publink_title=0x7f1303d2;

    public static final int title_activity_signup=0x7f1303d3;

    public static final int title_activity_signup_passreset_label=0x7f1303d4;

    public static final int title_createacct=0x7f1303d5;

    public static final int title_device_disabled=0x7f1303d6;

    public static final int title_device_suspended=0x7f1303d7;

    public static final int title_device_suspended_description=0x7f1303d8;

    public static final int title_forgot_password=0x7f1303d9;

    public static final int title_fragment_events=0x7f1303da;

    public static final int title_multi_select=0x7f1303db;

    public static final int title_passreset=0x7f1303dc;

    public static final int title_passreset_description=0x7f1303dd;

    public static final int title_permission_rationale_external_storage=0x7f1303de;

    public static final int title_provision=0x7f1303df;

    public static final int title_share_adduser_description=0x7f1303e0;

    public static final int title_sync1=0x7f1303e1;

    public static final int title_sync2=0x7f1303e2;

    public static final int title_sync_ratings=0x7f1303e3;

    public static final int upload_cancel=0x7f1303e4;

    public static final int upload_manager_empty=0x7f1303e5;

    public static final int upload_restart=0x7f1303e6;

    public static final int uploading_file_error=0x7f1303e7;

    public static final int uploading_file_stats=0x7f1303e8;

    public static final int uploadmanager_msg=0x7f1303e9;

    public static final int uploadmanager_title=0x7f1303ea;

    public static final int url_cp_shares=0x7f1303eb;

    public static final int validate_email_fmt=0x7f1303ee;

    public static final int validate_password_req=0x7f1303ef;

    public static final int vault_empty_helptext=0x7f1303f0;

    public static final int vault_empty_title=0x7f1303f1;

    public static final int webauth_btn_copy_link=0x7f1303f2;

    public static final int webauth_btn_error_retry=0x7f1303f3;

    public static final int webauth_btn_get_started=0x7f1303f4;

    public static final int webauth_error_desc=0x7f1303f5;

    public static final int webauth_link_copied=0x7f1303f6;

    public static final int webauth_no_browser_desc=0x7f1303f7;

    public static final int webauth_open_in_browser=0x7f1303f8;

    public static final int webauth_placeholder_desc1=0x7f1303f9;

    public static final int webauth_placeholder_desc2=0x7f1303fa;

    public static final int webauth_placeholder_desc3=0x7f1303fb;

    public static final int webauth_title=0x7f1303fc;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme=0x7f14000b;

    public static final int AppTheme_AppBarOverlay=0x7f14000c;

    public static final int AppTheme_NoActionBar=0x7f14000d;

    public static final int AppTheme_PopupOverlay=0x7f14000e;

    public static final int AppTheme_publinktoolbarstyle=0x7f14000f;

    public static final int BottomSheetDialog=0x7f140124;

    public static final int ImageDetailTheme=0x7f140148;

    public static final int ImageDetailTheme_AppBarOverlay=0x7f140149;

    public static final int ListItem=0x7f14014a;

    public static final int MySearchViewStyle=0x7f14015f;

    public static final int NavHeader=0x7f140160;

    public static final int NoDarkModeTheme=0x7f140161;

    public static final int PathItem=0x7f140162;

    public static final int ProvisionTheme=0x7f140190;

    public static final int SettingsTheme=0x7f1401a4;

    public static final int SplashTheme=0x7f1401e3;

    public static final int bottomSheetStyleWrapper=0x7f1404bd;
  }

  public static final class xml {
    private xml() {}

    public static final int allowedfilepaths=0x7f160000;

    public static final int my_bottom_sheet=0x7f160002;

    public static final int pref_camup_status_row=0x7f160003;

    public static final int pref_empty=0x7f160004;

    public static final int pref_imagesettings=0x7f160005;

    public static final int pref_link_details=0x7f160006;

    public static final int pref_link_options=0x7f160007;

    public static final int pref_link_options_dir=0x7f160008;

    public static final int pref_link_options_file=0x7f160009;

    public static final int pref_link_security=0x7f16000a;

    public static final int pref_manage_buttons=0x7f16000b;

    public static final int pref_save_to_sync_row=0x7f16000c;

    public static final int pref_share_create=0x7f16000d;

    public static final int pref_share_createbuttons=0x7f16000e;

    public static final int pref_share_dest_button=0x7f16000f;

    public static final int pref_share_invitation=0x7f160010;

    public static final int pref_share_manage=0x7f160011;

    public static final int preferences=0x7f160012;

    public static final int searchable=0x7f160013;
  }
}
