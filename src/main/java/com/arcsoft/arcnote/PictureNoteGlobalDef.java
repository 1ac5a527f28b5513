/*
 * Gathers the application's shared definitions as static fields of a single class with no methods.
 * Preference file names and keys, intent action and extra keys, and integer codes let other
 * classes agree on values by referring to the same field. The integer codes sit in separate
 * numeric bands: activity requests 0x20xx, messages 0x30xx, dialog ids 0x40xx written in decimal,
 * notifications 0x50xx, plus two higher bands. Final fields with constant initializers are
 * compile-time constants that Java inlines into each class using them, so changing one means
 * recompiling those classes. Non-final fields form mutable process-wide state: each starts at its
 * initializer when the class loads, then holds whatever code last assigned.
 */
package com.arcsoft.arcnote;

public class PictureNoteGlobalDef {
	/**
	 * APPSetting names a preference file, while the SETTING_KEY_* strings below are keys inside a
	 * file; what persists is each key's string value, so editing a value here leaves entries saved
	 * under the old text unreachable.
	 */
	public static final String APPSetting = "SettingFile";
	public static final String SETTING_KEY_DEFAULT_catalog = "setting_catalog";
	public static final String SETTING_KEY_IS_LATEST_VERSION = "is_lastest_version";
	public static final String SETTING_KEY_is_display_catalog = "is_display_catalog";
	public static final String SETTING_KEY_isGridView = "isGridView";
	private static final String PREFERENCE_AUTO_LOGIN = "auto_login";
	private static final String PREFERENCE_COOKIE_EMAIL = "cookie_email";
	private static final String PREFERENCE_COOKIE_PASSWORD = "cookie_password";
	public static final String SHARED_PREFERENCE_KEY_DEVICE_TOKEN = "device_token";
	
	/**
	 * Each action is the package prefix plus a distinct screen suffix, so the six values never
	 * equal one another.
	 */
	public static final String MY_ACTION_FROM_LARGEVIEW = "com.arcsoft.arcnote.LargeView";
	public static final String MY_ACTION_FROM_CAMERA = "com.arcsoft.arcnote.CameraApp";
	public static final String MY_ACTION_FROM_CAMERA_PREVIEW = "com.arcsoft.arcnote.CameraReview";
	public static final String MY_ACTION_FROM_EDIT = "com.arcsoft.arcnote.EditPage";
	public static final String MY_ACTION_FROM_PAGELIST = "com.arcsoft.arcnote.PageList";
	public static final String MY_ACTION_FROM_NOTELIST = "com.arcsoft.arcnote.NoteList";
	
	/**
	 * At 1, this code sits outside all the hex bands used by the other integer codes in this
	 * class.
	 */
	public static final int CAMAPP_NOTIFY_CAPTURE_TIMER 		= 1;
	
	/**
	 * Request codes occupy 0x2001 to 0x2010, with 0x2002 unassigned.
	 */
	public static final int REQUEST_CODE_OPEN_GALLARY = 0x2001;
	public static final int REQUEST_CODE_OPEN_PAGELIST = 0x2003;
	public static final int REQUEST_CODE_OPEN_PHOTOEDITE = 0x2004;
	public static final int REQUEST_CODE_OPEN_CAPTURE_USER = 0x2005;
	public static final int REQUEST_CODE_OPEN_PHOTOVIEW = 0x2006;
	public static final int REQUEST_CODE_OPEN_SETTINGPAGE = 0x2007;
	public static final int REQUEST_CODE_OPEN_NOTEATTRIBUTE = 0x2008;
	public static final int REQUEST_CODE_OPEN_CAMERAREVIEW = 0x2009;
	public static final int REQUEST_CODE_OPEN_ABOUT = 0x200A;
	public static final int REQUEST_CODE_OPEN_FEEDBACK = 0x200B;
	public static final int REQUEST_CODE_SHARE_FILE = 0x200C;
	public static final int REQUEST_CODE_OPEN_TAGLIST = 0x200D;
	public static final int REQUEST_CODE_OPEN_CATALOG = 0x200E;
	public static final int REQUEST_CODE_OPEN_AUDIO_LIST = 0x200F;
	public static final int REQUEST_CODE_OPEN_IMPORT = 0x2010;
	
	
	/**
	 * Save-result notifications use the 0x5001 to 0x5006 band, apart from the 0x20xx request codes
	 * and 0x30xx messages, so a value shows which group it belongs to.
	 */
	public static final int MSG_Notify_ToastMassage = 0x5001;
	public static final int MSG_Notify_SAVE_SUCCESS = 0x5002;
	public static final int MSG_Notify_SAVE_USER_CANCEL = 0x5003;
	public static final int MSG_Notify_SAVE_ERROR = 0x5004;
	public static final int MSG_Notify_SAVE_NEENDNOT = 0x5005;
	public static final int MSG_Notify_SAVE_NoPage = 0x5006;
	
	/**
	 * The 0x30xx message codes are neither declared in numeric order nor contiguous: for example
	 * 0x3007 appears below 0x3008 and 0x3009, and 0x3004 sits much further down. Before adding a
	 * code, search the whole block for the value instead of taking the number after the last line.
	 */
	public static final int MSG_PICTURENOTE_NOTIFY_SHOW_DLG = 0x3001;
	public static final int MSG_PICTURVIEW_NOTIFY_SHOW_DLG = 0x3002;
	public static final int MSG_PICTURVIEW_ENTER_PICTUREDITE = 0x3003;
	public static final int MSG_PICTURTAKE_PICTURE_SAVED = 0x3005;
	public static final int MSG_PICTURTAKE_FINISHED = 0x3006;
	
	public static final int MSG_PICTURTAKE_ZOOMOUT = 0x3008;
	public static final int MSG_PICTURTAKE_ZOOMIN = 0x3009;
	public static final int MSG_PICTURTAKE_TAKEPICTURE = 0x3007;
	public static final int MSG_PICTURTAKE_TAKEPICTURESTART = 0x3014;
	
	public static final int MSG_PICTURENOTE_ENTER_CAMERA = 0x3010;
	public static final int MSG_PICTURENOTE_ENTER_GELLARY = 0x3011;
	public static final int MSG_PICTURENOTE_ENTER_USER_CAMERA = 0x3012;
	public static final int MSG_PICTURETAKE_DELETE = 0x3013;
	public static final int MSG_PICTURTAKE_PICTURE_ERROR = 0x3017;
	public static final int MSG_PICTUREDIT_CANCEL_END = 0x3016;
	public static final int MSG_PICTUREDIT_SAVE_END = 0x3015;
	public static final int MSG_PICTUREDIT_CROP_END = 0x3019;
	public static final int MSG_PICTUREDIT_VIEW_INVALIDATE = 0x3018;
	
	public static final int MSG_PICTUREDIT_INIT_END = 0x3004;
	public static final int MSG_PICTUREDIT_INIT_BITMAP_END = 0x3030;


	public static final int MSG_PICTURETAKE_ADD_PHOTO_TASK_FINISH = 0x3024;
	public static final int MSG_PICTURNOTE_EXIT_APP = 0x3023;
	public static final int MSG_PICTURVIEW_ENTER_PICTUREVIEW = 0x3020;
	public static final int MSG_PICTURVIEW_INVISIBLE_BARS = 0x3021;
	public static final int MSG_PICTURVIEW_UPDATE_DATA = 0x3022;
	
	public static final int MSG_PDFSAVE_Start = 0x3025;
	public static final int MSG_PDFSAVE_END = 0x3026;
	public static final int MSG_PDFSAVE_CHANGE_PROGLESS = 0x3027;
	public static final int MSG_PICTURELIST_SORT_CHANGED = 0x3028;
	public static final int MSG_PICTUREDIT_INVALID_AREA = 0x3029;
	/**
	 * Codes from 0x3060 on are interleaved again: 0x3061 precedes 0x3060, and 0x3066 and 0x3067
	 * appear only after 0x306E.
	 */
	public static final int MSG_FAIL_TO_PLAY_RECORD = 0x3061;
	public static final int MSG_SHOW_HIDE_BAR = 0x3060;
	public static final int MSG_STOP_SEEKING_RECORD = 0x3064;
	public static final int MSG_START_SEEKING_RECORD = 0x3063;
	public static final int MSG_RECORDING_SEEK_PROGRESS = 0x3065;
	public static final int MSG_DELETE_AUDIO_ITEM = 0x3068;
	public static final int MSG_DELETE_ALL_AUDIOS = 0x3069;
	public static final int MSG_NO_ENOUGH_STORAGE= 0x306A;
	public static final int MSG_UPDATE_PLAYBAR_PROGRESS = 0x306B;
	public static final int MSG_UPDATE_PLAYING_TIME_AT_AUDIOLISTVIEW = 0x306C;
	
	public static final int MSG_UPDATE_PLAYBAR_MAX = 0x306D;
	public static final int MSG_PLAYING_RECORD_COMPLETION = 0x306E;
	public static final int MSG_START_PLAYING_AUDIO_ITEM = 0x3066;
	public static final int MSG_STOP_PLAYING_AUDIO_ITEM = 0x3067;
	public static final int MSG_DOWNLOAD_NO_SPACE = 0x306F;
	public static final int MSG_DOWNLOAD_START = 0x3070;
	
	/**
	 * UI_BASE opens a band at 0x10000000 (268435456), far above every message code here. New UI
	 * codes can be added as UI_BASE plus a small offset without meeting the 0x30xx values.
	 */
	public static final int UI_BASE = 0x10000000;
	public static final int MSG_LARGEVIEW_START = 0x3062;
	public static final int MSG_PICTUREDIT_ENHANCE_CHANGED = 0x3041;
	public static final int MSG_PICTUREDIT_ENHANCE_END = 0x3040;
	public static final int MSG_PICTUREDIT_ENHANCE_TOOLBAR_DELAY = 0x3042;
	
	public static final int MSG_PICTURNOTE_LOADRES_END = 0x3048;
	public static final int MSG_PICTURNOTE_LOADRES_START = 0x3047;
	public static final int MSG_STARTPAGE_ANTHENTICATION_START = 0x3049;
	public static final int MSG_START_PAGELIST_FROM_NOTELIST = 0x3045;
	public static final int MSG_PREADD_ONE_PAGE_ITEM_IN_MAIN_THREAD = 0x3046;
	public static final int MSG_UPLOAD_PAGE_CACHE_END = 0x3044;
	public static final int MSG_PICTUREDIT_ROTATE_ANIM_END = 0x3043;

	public static final int MSG_START_RECORDING = 0x3050;
	public static final int MSG_PAUSE_RECORDING = 0x3051;
	public static final int MSG_STOP_RECORDING = 0x3052;
	public static final int MSG_START_PLAYING_RECORD = 0x3053;
	public static final int MSG_STOP_PLAYING_RECORD = 0x3054;
	public static final int MSG_UPDATE_RECORD_TIME = 0x3055;
	public static final int MSG_PAUSE_PLAYING_RECORD = 0x3056;
	public static final int MSG_SEEK_TO_RECORD = 0x3057;
	public static final int MSG_RESUME_PLAYING_RECORD = 0x3058;
	
	public static final int MSG_UPDATE_PLAYING_TIME = 0x3059;
	/**
	 * Derived as 0x10000000 + 1 = 0x10000001. Both operands are constants, so the sum is still a
	 * compile-time constant and can serve as a switch case label.
	 */
	public static final int UI_DRAGLIST_MOVE = UI_BASE + 1;
	
	/**
	 * This catalog id is a string like the UUID-shaped ids below, but with the value "-1". A value
	 * read back from storage must be compared with equals, not ==.
	 */
	public static final String CATALOG_UUID_ALL = "-1";
	
	// ID for alert dialog
	public static final int ID_SHOW_RENAME_DLG = 16385;
	/**
	 * Dialog ids run from 16385 to 16393, which is 0x4001 to 0x4009, a band between the 0x30xx
	 * messages and the 0x50xx notifications.
	 */
	public static final int ID_SHOW_DELETE_DLG = 16386;
	public static final int ID_SHOW_SAVE_NAME_DLG = 16387;
	public static final int ID_SHOW_SAVE_ERRO_DLG = 16388;
	public static final int ID_SHOW_EXIT_DLG = 16389;
	public static final int ID_EXIT_AND_SAVE = 16390;
	public static final int ID_EXIT_WITHOUT_SAVE = 16391;
	public static final int ID_BACK_AND_SAVE = 16392;
	public static final int ID_SHOW_PDF_UPDATE_DLG = 16393;
	
	public static final int STATE_MAX_PROCESS = 100;
	/**
	 * Each step of the size ladder below halves the side. ORIGINAL 4096 / CAMERA 2048 = 2.0 and
	 * CAMERA 2048 / Save 1024 = 2.0, the same value as RESIZE.
	 */
	public static final double RESIZE		=	2.0;
	
	/**
	 * From here on the sizes are mutable statics rather than constants, and any class can reassign
	 * them. Nothing here orders such a write before a read on another thread.
	 */
	public static int EDTORVIEWWIDTH = 620;
	public static int EDTORVIEWHEIGH = 620;
	public static int CAMERAWIDTH = 2048;
	public static int CAMERAHIDTH = 2048;
	/**
	 * Unlike the square pairs around it, the thumbnail pair is 340 wide by 215 high. Swapping the
	 * two here changes the shape, not just the size.
	 */
	public static int THUMBNAIL_WIDTH_Vaule = 340;
	public static int THUMBNAIL_HEIGHT_Value = 215;
	public static int GRID_IMAGE_WIDTH_Vaule = 125;
	public static int GRID_IMAGE_HEIGHT_Vaule = 125;
	public static int EDIT_THUMB_WIDTH_Vaule = 80;
	public static int EDIT_THUMB_HEIGHT_Vaule = 80;
	/**
	 * PHOTO_MAX_NUM and MAX_GALLERY_IMPORT_COUNT further down both start at 500, but they are
	 * separate fields, so reassigning one leaves the other unchanged.
	 */
	public static int PHOTO_MAX_NUM = 500;
	public static int SaveWIDTH = 1024;
	public static int SaveHIDTH = 1024;
	
	public static int ORIGINAL_WIDTH = 4096;
	public static int ORIGINAL_HEIGHT = 4096;
	
	public static int ImageInVaildSize = 100;
	public static int maxEditorText = 11;
	/**
	 * With its center at (90, 90) and radius 72, the magnifier circle spans 18 to 162 on each
	 * axis.
	 */
	public static int MagnifierRadius = 72;
	public static int MagnifiercenterX = 90;
	public static int MagnifiercenterY = 90;
	/**
	 * Both timings are declared long, so they pass where a long is expected without a cast.
	 */
	public static long Switchtime = 300;
	public static long SwitchPVtime = 700;
	
	/**
	 * These *_NAME_* constants hold lower-case UUID-formatted strings, not display text. Each
	 * pairs by its suffix with an id and a page count below.
	 */
	public static final String DEFAULT_WORKSPACE_NAME_WHAT_IS_ARCNOTE = "5d25787d-d7ca-476f-baad-e3e2cd57f7d7";
	public static final String DEFAULT_WORKSPACE_NAME_HOW_TO_USE_ARCNOTE = "e2f6e829-80b6-4150-810f-e0148f489511";
	public static final String DEFAULT_WORKSPACE_NAME_WHY_YOU_NEED_ARCNOTE = "77b348f9-7216-43b0-ad02-74677e6d294e";
	
	/**
	 * Ids do not follow declaration order: WHAT_IS has id 3, HOW_TO_USE has 1 and WHY_YOU_NEED has
	 * 2.
	 */
	public static final long DEFAULT_WORKSPACE_ID_WHAT_IS_ARCNOTE = 3;
	public static final long DEFAULT_WORKSPACE_ID_HOW_TO_USE_ARCNOTE = 1;
	public static final long DEFAULT_WORKSPACE_ID_WHY_YOU_NEED_ARCNOTE = 2;
	
	/**
	 * Page counts pair with the same suffixes: 1, 8 and 7, which sum to 16 pages across the three
	 * default workspaces.
	 */
	public static final int PAGE_NUM_WHAT_IS_ARCNOTE = 1;
	public static final int PAGE_NUM_HOW_TO_USE_ARCNOTE = 8;
	public static final int PAGE_NUM_WHY_YOU_NEED_ARCNOTE = 7;
	
	/**
	 * This is a second preference file name, distinct from APPSetting. The first-run and
	 * version-name keys find their data only in whichever file they were written to.
	 */
	public static final	String SHARED_PREFERENCE_FILE_NAME = "GuidePage";
	public static final	String SHARED_PREFERENCE_KEY_FIRST_RUN = "first_run";
	public static final	String SHARED_PREFERENCE_KEY_VERSION_NAME = "version_name";
	
	public static final String DEFAULT_ZIP = "default.zip";
	public static final String DEFAULT_LEAD_PAGE_KEY = "default_lead_page";
	/**
	 * The extension includes its leading dot, so it appends directly to a base name: "name" +
	 * PDFFileExt gives "name.pdf".
	 */
	public static final String PDFFileExt = ".pdf";
	
	/**
	 * These four codes use a 0x1000xx band and are declared out of order, with 0x100016 and
	 * 0x100017 ahead of 0x100014 and 0x100015.
	 */
	public static final int MSG_NOTIFY_CHECK_LOADING_GALLERY = 0x100016;
	public static final int MSG_NOTIFY_LOADING_GALLERY_END = 0x100017;
	public static final int MSG_Notify_CheckAutoCrop = 0x100014;
	public static final int MSG_Notify_AutoCropEnd = 0x100015;
	
	public static final int ANTI_SHAKING_PICTURE_COUNT = 4;
	
	//default pdf type
	public static final String DEFAULT_PDF_SIZE_KEY = "default_pdf_size";
	/**
	 * DEFAULT_PDF_SIZE_APPLY is final and DEFAULT_PDF_SIZE is mutable, and both start as the A4
	 * landscape string. Copying the final value back restores the initial state.
	 */
	public static final String DEFAULT_PDF_SIZE_APPLY = "pdf_size_a4_lanscape";
	public static String DEFAULT_PDF_SIZE = "pdf_size_a4_lanscape";
	public static final String PDF_SIZE_A3 = "pdf_size_a3";
	/**
	 * Sizes are width by height in millimeters, with the width always the smaller side, for
	 * example A4 at 210 by 297. The *_LANS strings below carry no dimensions of their own.
	 */
	public static final int PDF_SIZE_A3_W = 297;
	public static final int PDF_SIZE_A3_H = 420;
	
	public static final String PDF_SIZE_A4 = "pdf_size_a4";
	public static final int PDF_SIZE_A4_W = 210;
	public static final int PDF_SIZE_A4_H = 297;
	
	public static final String PDF_SIZE_A5 = "pdf_size_a5";
	public static final int PDF_SIZE_A5_W = 148;
	public static final int PDF_SIZE_A5_H = 210;
	
	public static final String PDF_SIZE_B4 = "pdf_size_b4";
	public static final int PDF_SIZE_B4_W = 250;
	public static final int PDF_SIZE_B4_H = 353;
	
	public static final String PDF_SIZE_B5 = "pdf_size_b5";
	public static final int PDF_SIZE_B5_W = 176;
	public static final int PDF_SIZE_B5_H = 250;
	
	/**
	 * Each landscape key is its portrait key plus the suffix "_lanscape": "pdf_size_a3" becomes
	 * "pdf_size_a3_lanscape".
	 */
	public static final String PDF_SIZE_A3_LANS = "pdf_size_a3_lanscape";
	public static final String PDF_SIZE_A4_LANS = "pdf_size_a4_lanscape";
	public static final String PDF_SIZE_A5_LANS = "pdf_size_a5_lanscape";
	public static final String PDF_SIZE_B4_LANS = "pdf_size_b4_lanscape";
	public static final String PDF_SIZE_B5_LANS = "pdf_size_b5_lanscape";
	public static final String PDF_SIZE_LETTER_LANS = "pdf_size_letter_lanscape";
	public static final String PDF_SIZE_LEGAL_LANS = "pdf_size_legal_lanscape";
	public static final String PDF_SIZE_LEDGER_LANS = "pdf_size_ledger_lanscape";
	
	/**
	 * The numeric size codes are not in A-series order: A4 0, B4 1, A5 2, B5 3, A3 4, then letter
	 * 5, legal 6 and ledger 7. Each landscape code is its portrait code plus 100, so iPDF_SIZE_A5
	 * 2 becomes 102. A code of 100 or more is therefore landscape.
	 */
	public static final int iPDF_SIZE_A3 = 4;
	public static final int iPDF_SIZE_A4 = 0;
	public static final int iPDF_SIZE_A5 = 2;
	public static final int iPDF_SIZE_B4 = 1;
	public static final int iPDF_SIZE_B5 = 3;
	public static final int iPDF_SIZE_LETTER = 5;
	public static final int iPDF_SIZE_LEGAL = 6;
	public static final int iPDF_SIZE_LEDGER = 7;
	public static final int iPDF_SIZE_A4_LANS = 100;
	public static final int iPDF_SIZE_B4_LANS = 101;
	public static final int iPDF_SIZE_A5_LANS = 102;
	public static final int iPDF_SIZE_B5_LANS = 103;
	public static final int iPDF_SIZE_A3_LANS = 104;
	public static final int iPDF_SIZE_LETTER_LANS = 105;
	public static final int iPDF_SIZE_LEGAL_LANS = 106;
	public static final int iPDF_SIZE_LEDGER_LANS = 107;
	
	public static final String PDF_SIZE_LEDGER = "pdf_size_ledger";
	/**
	 * Ledger, letter and legal sizes are doubles, unlike the int A and B sizes, so arithmetic that
	 * mixes the two kinds is promoted to double.
	 */
	public static final double PDF_SIZE_LEDGER_W = 279.0;
	public static final double PDF_SIZE_LEDGER_H = 432.0;
	
	public static final String PDF_SIZE_LETTER = "pdf_size_letter";
	/**
	 * Letter sides are inch values times InchTomillimeter: 8.5 x 25.4 = 215.9 and 11 x 25.4 =
	 * 279.4. Ledger, above, is stored as whole millimeters, 279.0 by 432.0.
	 */
	public static final double PDF_SIZE_LETTER_W = 215.9;
	public static final double PDF_SIZE_LETTER_H = 279.4;
	
	public static final String PDF_SIZE_LEGAL = "pdf_size_legal";
	public static final double PDF_SIZE_LEGAL_W = 215.9;
	public static final double PDF_SIZE_LEGAL_H = 355.6;
	
	/**
	 * Multiplying inches by this gives millimeters; the legal height is 14 x 25.4 = 355.6.
	 */
	public static final double InchTomillimeter = 25.4;
	
	//default enhance type
	public static final String DEFAULT_ENHANCE_MODE_KEY = "default_enhance_mode";
	/**
	 * This key and DEFAULT_ENHANCE_MODE_KEY both hold "default_enhance_mode", so reads and writes
	 * through either reach the same entry in a given preference file.
	 */
	public static final String SHARED_PREFERENCE_KEY_DEFAULT_ENHANCE_MODE = "default_enhance_mode";
	
	/**
	 * ENHANCE_MODE_HIGH is named through the class because it is declared further down, and a bare
	 * simple name would be an illegal forward reference in an initializer. ENHANCE_MODE_HIGH is a
	 * constant variable, so both fields get 1, not the default 0.
	 */
	public static final int DEFAULT_ENHANCE_MODE_APPLY = PictureNoteGlobalDef.ENHANCE_MODE_HIGH;
	public static int DEFAULT_ENHANCE_MODE = PictureNoteGlobalDef.ENHANCE_MODE_HIGH;
	
	public static final int LAYOUT_RADIO_VERTICAL_BLANK = 10;
	public static final int LAYOUT_RADIO_HORIZONTAL_BLANK = 10;
	
	/**
	 * Enhance modes run from 0 to 2. This class defines no mapping between these numbers and the
	 * five enhance labels near the end (Original, Black White, Gray, High, Low).
	 */
	public static final int ENHANCE_MODE_NORMAL	= 0;
	public static final int ENHANCE_MODE_HIGH	= 1;
	public static final int ENHANCE_MODE_GRAY  = 2;
	
	public static final int PDF_SIZE_Blank = 10;
	
	//Default Align Right Setting
	public static final String DEFAULT_CATEGORY_ALIGN_RIGHT_KEY = "default_category_align_right";
	/**
	 * This follows the same pattern as the PDF size: a final *_APPLY default and a mutable current
	 * value that starts equal to it.
	 */
	public static final boolean DEFAULT_CATEGORY_ALIGN_RIGHT_APPLY = false;
	public static boolean DEFAULT_CATEGORY_ALIGN_RIGHT = false;
	
	//minimum size of the SDCard
	public static int MinSDCardSize = 20;
	
	//minimum recording time
	public static int MIN_AUDIO_DURATION = 1000;
	
	//default status whether application is minimized
	public static boolean bMinimized = false;
	
	public static String CATALOG_NAME_ALL = "All Notes";
	
	//Camera Flash Mode
	public static final String DEFAULT_CAMERA_FLASH_MODE_KEY = "default_camera_flash_mode";
	public static int CAMERA_FLASH_MODE = 1;

	//Camera Setting
	public static final String DEFAULT_CAMERA_SOUND_MODE_KEY = "default_camera_sound_mode";
	/**
	 * The camera toggles start false. Any code that loads a stored value under their keys into
	 * these fields overrides the initializers.
	 */
	public static boolean CAMERA_SOUND_OPEN = false;
	//Anti-Shaking Mode
	public static final String DEFAULT_CAMERA_ANTI_SHAKING_MODE_KEY = "default_camera_anti_shake_mode";
	public static boolean CAMERA_ANTI_SHAKING_OPEN = false;
	//Take Camera Image Count
	public static int CAMERA_IMAGE_COUNT = 0;
	/**
	 * This key and DEFAULT_GUIDEPAGE_DISPLAY_KEY are not final, unlike the other preference keys.
	 * Reassigning either redirects later reads and writes to a different stored entry.
	 */
	public static String CAMERA_IMAGE_COUNT_KEY = "camera_image_count_key";

	/**
	 * The first-use counters start at false and 0, while the guide flags below start true, the
	 * opposite default.
	 */
	public static boolean FRIST_USE_MARK = false;
	public static int FRIST_USE_COUNT = 0;
	public static int FRIST_USE_NUMBER = 0;
	
	public static boolean FRIST_MAIN_GUIDE = true;
	public static boolean FRIST_PAGE_VIEW_GUIDE = true;
	public static boolean FRIST_PAGE_BAR_GUIDE = true;
	public static boolean FRIST_EDIT_GUIDE = true;
	public static boolean FRIST_PAGE_ALL_GUIDE = true;
	
	
	//Guide Page
	public static int DISPLAY_WIDTH = 0;
	/**
	 * Both display widths stay 0 until code assigns them, so integer division by either before
	 * that throws ArithmeticException.
	 */
	public static int DISPLAY_WIDTH_TITLE = 0;
	
	public static String DEFAULT_GUIDEPAGE_DISPLAY_KEY = "default_guidepage_display";
	
	/**
	 * Category ids 1 to 6 pair by suffix with the UUID and name constants below;
	 * CATEGORY_ID_MEETING 2 goes with DEFAULT_CATEGORY_UUID_MEETING and "Meeting". No code ties
	 * them together, so a new category needs all three added in step.
	 */
	public static final int CATEGORY_ID_CONTRACT = 1;
	public static final int CATEGORY_ID_MEETING = 2;
	public static final int CATEGORY_ID_SLIDE = 3;
	public static final int CATEGORY_ID_TRAINING = 4;
	public static final int CATEGORY_ID_WHITEBOARD = 5;
	public static final int CATEGORY_ID_OTHERS = 6;
	/**
	 * These UUIDs are upper case, while the workspace UUIDs above are lower case. Comparing them
	 * with stored text needs the same case or equalsIgnoreCase.
	 */
	public static final String DEFAULT_CATEGORY_UUID_CONTRACT = "A62BE201-6B93-4B47-86FD-1E7A5C207B98";
	public static final String DEFAULT_CATEGORY_UUID_MEETING = "28CB49E8-1803-4C30-8CC4-443B9BCFBE45";
	public static final String DEFAULT_CATEGORY_UUID_SLIDE = "84CE1EFB-44D2-41E6-A562-C5DCC88034F2";
	public static final String DEFAULT_CATEGORY_UUID_TRAINING = "F03E2769-8F74-49BA-B13C-36A8CBB30A1C";
	public static final String DEFAULT_CATEGORY_UUID_WHITEBOARD = "44250FD5-646D-48F6-B9DC-24909CEEF6D6";
	public static final String DEFAULT_CATEGORY_UUID_OTHERS = "2183DEF5-6AAE-49A8-B057-71725C746B55";
	
	public static final String DEFAULT_CATEGORY_NAME_CONTRACT = "Contract";
	public static final String DEFAULT_CATEGORY_NAME_MEETING = "Meeting";
	public static final String DEFAULT_CATEGORY_NAME_SLIDE = "Slide";
	public static final String DEFAULT_CATEGORY_NAME_TRAINING = "Training";
	public static final String DEFAULT_CATEGORY_NAME_WHITEBOARD = "Whiteboard";
	public static final String DEFAULT_CATEGORY_NAME_OTHERS = "Others";
	
	public static final String SELECT_PICTURE = "select_picture";
	/**
	 * The key is the string value, not the constant name: INTENT_CATALOG_UUID uses "catalog_id"
	 * and INTENT_bNeedItent uses "INTENT_NEED". Sender and receiver must both use these constants
	 * for the keys to match.
	 */
	public static final String INTENT_NoteTitle = "NoteTitle";
	public static final String INTENT_mjsNoteTitle = "mjsNoteTitle";
	public static final String INTENT_WORKSPACE_ID = "workspaceid";
	public static final String INTENT_WORKSPACE_NAME = "workspacename";
	public static final String INTENT_WORKSPACE_PAGE_NUM = "workspacepagenum";
	public static final String INTENT_PDF_NEED_SAVE = "pdfneedsave";
	public static final String INTENT_mbFlash = "mbFlash";
	public static final String INTENT_mbFinished = "mbFinished";
	public static final String INTENT_MAX_PHOTO_NUM_CAMPTURE = "maxphotonumcampture";
	public static final String INTENT_bNewWorkSpace = "bNewWorkSpace";
	
	public static final String INTENT_CacheFilePath = "cachefilePath";
	public static final String INTENT_OrginalfilePath = "orginalfilePath";
	public static final String INTENT_PdfFilePath = "pdffilePath";
	public static final String INTENT_FilePath = "filepath";
	public static final String INTENT_EnhanceVaule = "enhancevalue";
	public static final String INTENT_bNeedItent = "INTENT_NEED";
	public static final String INTENT_OrginalfileDir = "INTENT_OrginalfileDir";
	public static final String INTENT_PHOTO_INDEX = "photoindex";
	public static final String INTENT_MANUAL_TO_CAMERA_PREVIEW = "manual_to_camera_preview";
	
	public static final String INTENT_ALBUM_SELECTED_ALL = "album_selected_all";
	public static final String INTENT_COMMENT_NUM = "comment_num";
	public static final String INTENT_Page_Num = "page_num";
	
	public static final String INTENT_PAGE_LIST_EXIST = "page_list_exist";
	
	public static final String INTENT_CATALOG_UUID = "catalog_id";
	public static final String INTENT_bHasWorkSpace = "INTENT_bHasWorkSpace";
	
	public static final String INTENT_WORKSPACE_INITED =  "workspace_inited";
	public static final String INTENT_WORKSPACE_CHANGED =  "WorkspaceChanged";
	
	//category name max length
	public static int CATEGORY_NAME_MAX_LENGTH = 50;
	/**
	 * These name length limits are mutable ints. MAX_STRING_LEN_TEXT_ANNOTATION below is final, so
	 * only it is a compile-time constant that can be inlined or used as a case label.
	 */
	public static int NOTE_NAME_MAX_LENGTH = 60;
	public static int TAG_NAME_MAX_LENGTH = 50;
	
	//Max text annotation string length
	public static final int MAX_STRING_LEN_TEXT_ANNOTATION = 200;
	
	//Max audio record time. 8*3600 seconds
	public static int MAX_NOTE_RECORD_SECONDS = 8 * 3600;
	
	
	// 更换Guide Page
	public static boolean GUIDE_NEED_STATE = true;
	/**
	 * These feature switches default to false, except GUIDE_NEED_STATE. Being non-final, they are
	 * read at runtime rather than inlined, so flipping one needs no recompile of the classes that
	 * read it.
	 */
	public static boolean ENGLISH_VERSION = false;
	public static boolean SUPPORT_PUSH_TO_TV = false;
	
	//国际化PDF去掉Arcnote水印
	public static boolean SUPPORT_PDF_REMOVE_PRODUCT_LABEL = false;
	
	//audio	
	public static final int MEDIA_STATE_IDLE = 0;
	/**
	 * Media states run from 0 to 4 with IDLE at 0, so an int field that was never assigned reads
	 * as idle under Java's zero default.
	 */
	public static final int MEDIA_STATE_RECORDING = 1;
	public static final int MEDIA_STATE_RECORDING_PAUSE = 2;
	public static final int MEDIA_STATE_PLAYING = 3;
	public static final int MEDIA_STATE_PLAYING_PAUSE = 4;
	public static final String INTENT_AUDIO_DURATION = "audio_duration";
	public static final String INTENT_START_PAGE_INDEX = "start_page_index";
	public static final String INTENT_END_PAGE_INDEX = "end_page_index";
	public static final String INTENT_SELECTED_INDEX = "selectedIndex";
	public static final String INTENT_FROM_START = "from_start";
	
	/**
	 * Tag text partly repeats the category names: "Slide" and "Training" appear in both sets as
	 * separate constants, so changing one leaves the other unchanged.
	 */
	public static final String PREDEFINED_TAG_NOTESHELF = "Noteshelf";
	public static final String PREDEFINED_TAG_NOTEBOOK = "Notebook";
	public static final String PREDEFINED_TAG_BOOK = "Book";
	public static final String PREDEFINED_TAG_SLIDE = "Slide";
	public static final String PREDEFINED_TAG_TRAINING = "Training";
	public static final String PREDEFINED_TAG_WHITE_BOARD = "White Board";
	public static final String PREDEFINED_TAG_BUSINESS_CARD = "Business Card";
	
	public static boolean STARTPAGE_DESTORY = true;
	
	public static boolean NEED_AUTO_CROP = true;
	public static int MAX_GALLERY_IMPORT_COUNT = 500;
	
	// Tablet Device Info
	public static String DEVICE_ID = null;
	/**
	 * The device fields start null and stay null until code fills them, so each reader must handle
	 * null before calling a String method on them.
	 */
	public static String GMID = null;
	public static String OS_INFO = null;
	public static String CPU_INFO = null;
	public static String RESOLUTION_INFO = null; 
	public static String LANGUAGE = null;
	public static String BRAND_MODEL = null;
	
	/**
	 * Both times start at 0, so CLOSE_TIME - OPEN_TIME gives 0 until code assigns them.
	 */
	public static long OPEN_TIME = 0;
	public static long CLOSE_TIME = 0;
	
	// Advance Module Intent Name
	public static final String ADVANCE_MODULE_LIST_KEY = "advance_module_list";
	
	// Purchase Module Intent Name
	public static final String PURCHASE_MODULE_LIST_KEY = "purchase_module_list";
	
	// facebook
	public static final String ARCNOTE_FACEBOOK_ID = "YOUR_FACEBOOK_ID";
	
	// Flurry Manager
	// log event
	public static final String FLURRY_LOG_EVENT_RECORD_IN_CAMERA = "Record In Camera";
	/**
	 * Each label is a fixed string with spaces and mixed case. Code that matches on a label must
	 * use the constant, since "Share PAGE" and "Share Page" are different strings.
	 */
	public static final String FLURRY_LOG_EVENT_CAPTURE = "Add By Capture";
	public static final String FLURRY_LOG_EVENT_GALLERY_IMPORT = "Import From Gallery";
	public static final String FLURRY_LOG_EVENT_RECORD_IN_PAGE_LIST = "Record In Page List";
	public static final String FLURRY_LOG_EVENT_COMMENT_NOTE = "Comment Note";
	public static final String FLURRY_LOG_EVENT_AUDIO_NOTE = "Audio Note";
	public static final String FLURRY_LOG_EVENT_NOTE_CREATION = "Note Creation";
	public static final String FLURRY_LOG_EVENT_ENTER_EDIT = "Enter Edit";
	public static final String FLURRY_LOG_EVENT_CROP_MODIFY = "Crop Modification";
	public static final String FLURRY_LOG_EVENT_ENHANCE_MODIFY = "Enhance Modification";
	public static final String FLURRY_LOG_EVENT_ROTATE_MODIFY = "Rotate Modification";
	public static final String FLURRY_LOG_EVENT_SHARE_PDF = "Share PDF";
	public static final String FLURRY_LOG_EVENT_SHARE_PAGE = "Share PAGE";
	public static final String FLURRY_LOG_EVENT_ADJUST_PAGE_POSITION = "Adjust Page Position";
	public static final String FLURRY_LOG_EVENT_EDIT_SUCCESS = "Edit Success";
	public static final String FLURRY_LOG_EVENT_CATEGORY_CHANGE = "Category Change";
	public static final String FLURRY_LOG_EVENT_NEW_CATEGORY = "New Category";
	public static final String FLURRY_LOG_EVENT_RENAME_CATEGORY = "Rename Category";
	public static final String FLURRY_LOG_EVENT_DELETE_CATEGORY = "Delete Category";
	public static final String FLURRY_LOG_EVENT_CHANGE_DEFAULT_ENHANCE = "Change Default Enhance";
	public static final String FLURRY_LOG_EVENT_EXIT_APP = "Exit Application";
	// arg
	public static final String FLURRY_LOG_ARG_CATEGORY_CHANGE_TO = "Category Change To";
	/**
	 * Argument names and argument values share this block. The category values here (Meeting,
	 * Training, White Board, Book, Paper, Memo) are not the same set as the category names or tags
	 * above.
	 */
	public static final String FLURRY_LOG_ARG_DEFAULT_ENHANCE_MODE = "Default Enhance Mode";
	public static final String FLURRY_LOG_ARG_CATEGORY_MEETING = "Meeting";
	public static final String FLURRY_LOG_ARG_CATEGORY_TRAINING = "Training";
	public static final String FLURRY_LOG_ARG_CATEGORY_WHITE_BOARD = "White Board";
	public static final String FLURRY_LOG_ARG_CATEGORY_BOOK = "Book";
	public static final String FLURRY_LOG_ARG_CATEGORY_PAPER = "Paper";
	public static final String FLURRY_LOG_ARG_CATEGORY_MEMO = "Memo";
	public static final String FLURRY_LOG_ARG_ENHANCE_MODE_NORMAL = "Original";
	public static final String FLURRY_LOG_ARG_ENHANCE_MODE_BLACKWHITE = "Black White";
	public static final String FLURRY_LOG_ARG_ENHANCE_MODE_GRAY = "Gray";
	public static final String FLURRY_LOG_ARG_ENHANCE_MODE_HIGH = "High";
	public static final String FLURRY_LOG_ARG_ENHANCE_MODE_LOW = "Low";
	/**
	 * These capture and category events come after the argument block, but they are event labels
	 * like those at the top of the group.
	 */
	public static final String FLURRY_LOG_EVENT_CAPTURE_SINGLE_PIC = "Capture Single Picture In Camera";
	public static final String FLURRY_LOG_EVENT_CAPTURE_MULTIPLE_PIC = "Capture Multiple Pictures In Camera";
	public static final String FLURRY_LOG_EVENT_CAPTURE_WITH_ANTI_SHAKING = "Capture with Anti-Shaking";
	public static final String FLURRY_LOG_EVENT_CREATE_NOTE_IN_OTHERS = "Create Note In Category of Others";
}
