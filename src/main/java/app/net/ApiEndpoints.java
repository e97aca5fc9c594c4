/*
 * Builds every server address once, when the class is first loaded. One optional system property
 * is read, three base strings are derived from it or from the build type, and each constant below
 * pairs one base with a path. Static finals are initialised in textual order and a simple-name
 * forward reference will not compile, so the bases must stay above every entry that uses them.
 * Nothing here sends a request; callers pick the constant they need and hand it on.
 */
package app.net;

import com.veldevo.welvorix.core.builder.ApplicationBuildManager;

/**
 * The server's addresses. The hosts come from ApplicationBuildManager.buildType; the system property
 * "app.server.url" (for example http://127.0.0.1:18080), when set, points all of them at that one server.
 */
public class ApiEndpoints {
	/**
	 * The class name as a string; nothing in this class reads it.
	 */
	public static final String tag = "ApiEndpoints";

	/**
	 * Read once at class load; setting the property afterwards changes no address here.
	 */
	private static final String SERVER_URL = System.getProperty("app.server.url");

	/**
	 * Without the property, the build type's domain and port are concatenated with nothing added
	 * between them, so any separator must come from those values.
	 */
	public static final String BASE_URL = (SERVER_URL != null) ? SERVER_URL
			: ApplicationBuildManager.buildType.getDomain() + ApplicationBuildManager.buildType.getPort();
	/**
	 * All API entries share this base; with the property set to a server S, checkVersion pairs S +
	 * "/api" with "/check_version".
	 */
	private static final String API_BASE = BASE_URL + "/api";
	/**
	 * Browser pages use the build type's home page value rather than BASE_URL, so pages and API
	 * may live on different hosts.
	 */
	private static final String PAGE_BASE = ((SERVER_URL != null) ? SERVER_URL
			: ApplicationBuildManager.buildType.getHomePage()) + "/page";
	/**
	 * Images use their own domain; when the property is set, the API, page and image bases share
	 * one server and differ only in the suffix /api, /page or /img.
	 */
	public static final String IMAGE_BASE_URL = ((SERVER_URL != null) ? SERVER_URL
			: ApplicationBuildManager.buildType.getImgDomain()) + "/img";

	// start, version and login
	public static final ImageRequest checkVersion = new ImageRequest(API_BASE, "/check_version");
	/**
	 * serverList and altServerList are separate paths, /server_list and /alt_server_list; which
	 * one is requested is the caller's choice.
	 */
	public static final ImageRequest serverList = new ImageRequest(API_BASE, "/server_list");
	public static final ImageRequest altServerList = new ImageRequest(API_BASE, "/alt_server_list");
	public static final ImageRequest authPassword = new ImageRequest(API_BASE, "/auth_password");
	public static final ImageRequest registerDevice = new ImageRequest(API_BASE, "/register_device");
	/**
	 * The name does not reflect the path: this entry targets /sqlite_pass.
	 */
	public static final ImageRequest DEFAULT_ENDPOINT = new ImageRequest(API_BASE, "/sqlite_pass");

	// registration and account
	public static final ImageRequest FIRST_TEXT_JA = new ImageRequest(API_BASE, "/text/terms_ja");
	/**
	 * Terms and privacy texts come in pairs, a _JA entry and a _DEFAULT one; nothing here picks
	 * between them, the caller does.
	 */
	public static final ImageRequest FIRST_TEXT_DEFAULT = new ImageRequest(API_BASE, "/text/terms");
	public static final ImageRequest SECOND_TEXT_JA = new ImageRequest(API_BASE, "/text/privacy_ja");
	public static final ImageRequest SECOND_TEXT_DEFAULT = new ImageRequest(API_BASE, "/text/privacy");
	public static final ImageRequest sendSms = new ImageRequest(API_BASE, "/send_sms");
	public static final ImageRequest VERIFY_SMS = new ImageRequest(API_BASE, "/verify_sms");
	public static final ImageRequest CALL_ME = new ImageRequest(API_BASE, "/call_me");
	public static final ImageRequest authPhoneNumber = new ImageRequest(API_BASE, "/auth_phone_number");
	public static final ImageRequest CHECK_LOGIN_ID = new ImageRequest(API_BASE, "/check_login_id");
	public static final ImageRequest LOGIN_ID_AUTH = new ImageRequest(API_BASE, "/login_id_auth");
	public static final ImageRequest REGIST_NAME = new ImageRequest(API_BASE, "/regist_name");
	public static final ImageRequest saveUserIcon = new ImageRequest(API_BASE, "/save_user_icon");
	public static final ImageRequest submitInviteCode = new ImageRequest(API_BASE, "/submit_invite_code");
	public static final ImageRequest UPDATE_PASSWORD = new ImageRequest(API_BASE, "/update_password");
	public static final ImageRequest settingPasswordEndpoint = new ImageRequest(API_BASE, "/setting_password");
	public static final ImageRequest UPDATE_PROFILE = new ImageRequest(API_BASE, "/update_profile");
	public static final ImageRequest COOP_REGIST = new ImageRequest(API_BASE, "/coop_regist");
	/**
	 * ONE_TIME_ID and ONETIME_ID_SEARCH are distinct paths, /one_time_id and /one_time_id_search,
	 * though their names are spelled differently.
	 */
	public static final ImageRequest ONE_TIME_ID = new ImageRequest(API_BASE, "/one_time_id");
	public static final ImageRequest ONETIME_ID_SEARCH = new ImageRequest(API_BASE, "/one_time_id_search");

	// friends and users
	public static final ImageRequest friendList = new ImageRequest(API_BASE, "/friend_list");
	/**
	 * Constant names mix camel case and upper case, so look entries up by path rather than by
	 * naming pattern.
	 */
	public static final ImageRequest RECOMMEND_USERS = new ImageRequest(API_BASE, "/recommend_users");
	public static final ImageRequest friendApprove = new ImageRequest(API_BASE, "/friend_approve");
	public static final ImageRequest ADD_FRIEND = new ImageRequest(API_BASE, "/add_friend");
	public static final ImageRequest BLOCK_USER = new ImageRequest(API_BASE, "/block_user");
	public static final ImageRequest SEARCH_USERS = new ImageRequest(API_BASE, "/search_users");
	public static final ImageRequest userInfo = new ImageRequest(API_BASE, "/user_info");
	public static final ImageRequest userSettings = new ImageRequest(API_BASE, "/user_settings");
	public static final ImageRequest allLists = new ImageRequest(API_BASE, "/all_lists");
	public static final ImageRequest friendRequest = new ImageRequest(API_BASE, "/friend_request");
	public static final ImageRequest FRIEND_INVITATION = new ImageRequest(API_BASE, "/friend_invitation");
	public static final ImageRequest FRIEND_INVITE = new ImageRequest(API_BASE, "/friend_invite");
	/**
	 * Targets /invite_code on the API base, not the invite pages at the end of this class.
	 */
	public static final ImageRequest inviteEndpoint = new ImageRequest(API_BASE, "/invite_code");
	public static final ImageRequest shortUrlEndpoint = new ImageRequest(API_BASE, "/short_url");

	// rooms
	public static final ImageRequest roomList = new ImageRequest(API_BASE, "/room_list");
	public static final ImageRequest ROOM_TAGS = new ImageRequest(API_BASE, "/room_tags");
	public static final ImageRequest ROOM_INFO = new ImageRequest(API_BASE, "/room_info");
	public static final ImageRequest SET_ROOM = new ImageRequest(API_BASE, "/set_room");
	public static final ImageRequest SET_ROOM_MEMBERS = new ImageRequest(API_BASE, "/set_room_members");
	public static final ImageRequest SET_ROOM_ICON = new ImageRequest(API_BASE, "/set_room_icon");
	public static final ImageRequest ROOM_EXIT = new ImageRequest(API_BASE, "/room_exit");
	public static final ImageRequest NG_WORDS = new ImageRequest(API_BASE, "/ng_words");
	public static final ImageRequest ROOM_CLIENT_LIST = new ImageRequest(API_BASE, "/room_client_list");
	public static final ImageRequest SEARCH_ROOMS = new ImageRequest(API_BASE, "/search_rooms");
	public static final ImageRequest SEARCH_NEAR_ROOMS = new ImageRequest(API_BASE, "/search_near_rooms");
	public static final ImageRequest PUBLIC_ROOM_SEARCH = new ImageRequest(API_BASE, "/public_room_search");
	public static final ImageRequest ROOM_BY_ID = new ImageRequest(API_BASE, "/room_by_id");
	public static final ImageRequest ROOM_SAVE = new ImageRequest(API_BASE, "/room_save");
	/**
	 * Targets /room_visit, unlike most room entries, whose names follow their paths.
	 */
	public static final ImageRequest roomEndpoint = new ImageRequest(API_BASE, "/room_visit");
	public static final ImageRequest popularityEndpoint = new ImageRequest(API_BASE, "/popularity");
	public static final ImageRequest UPDATE_NOTIFICATION = new ImageRequest(API_BASE, "/update_notification");
	public static final ImageRequest SET_DELAY_RECEIVE = new ImageRequest(API_BASE, "/set_delay_receive");
	public static final ImageRequest SOUND_SETTING = new ImageRequest(API_BASE, "/sound_setting");
	public static final ImageRequest CALL_NOTIFY = new ImageRequest(API_BASE, "/call_notify");
	public static final ImageRequest COMPLETION_PUSH = new ImageRequest(API_BASE, "/completion_push");
	/**
	 * Targets /wake_up despite its name.
	 */
	public static final ImageRequest POST_ENDPOINT = new ImageRequest(API_BASE, "/wake_up");

	// stamps, coins and gifts
	public static final ImageRequest STAMP_LIST = new ImageRequest(API_BASE, "/stamp_list");
	/**
	 * Distinct from STAMP_LIST: /stamp_shop_list versus /stamp_list.
	 */
	public static final ImageRequest stampListEndpoint = new ImageRequest(API_BASE, "/stamp_shop_list");
	public static final ImageRequest campaignEndpoint = new ImageRequest(API_BASE, "/campaign");
	public static final ImageRequest presentedStamp = new ImageRequest(API_BASE, "/presented_stamp");
	public static final ImageRequest PRESENT_STAMP = new ImageRequest(API_BASE, "/present_stamp");
	/**
	 * Targets /gift_stamp, a path separate from PRESENT_STAMP and presentedStamp.
	 */
	public static final ImageRequest giftEndpoint = new ImageRequest(API_BASE, "/gift_stamp");
	public static final ImageRequest BUY_STAMP = new ImageRequest(API_BASE, "/buy_stamp");
	public static final ImageRequest PRESENT_HISTORY = new ImageRequest(API_BASE, "/present_history");
	public static final ImageRequest STAMP_TASTE_LIST = new ImageRequest(API_BASE, "/stamp_taste_list");
	public static final ImageRequest PRICE_LIST = new ImageRequest(API_BASE, "/price_list");
	public static final ImageRequest PURCHASE_VERIFY = new ImageRequest(API_BASE, "/purchase_verify");
	public static final ImageRequest PURCHASE_RESULT = new ImageRequest(API_BASE, "/purchase_result");

	// information, reports and files
	public static final ImageRequest NEWS_LIST = new ImageRequest(API_BASE, "/news_list");
	public static final ImageRequest FAQ_LIST = new ImageRequest(API_BASE, "/faq_list");
	public static final ImageRequest REPORT = new ImageRequest(API_BASE, "/report");
	public static final ImageRequest REPORT_IMAGE_CHECK = new ImageRequest(API_BASE, "/report_image_check");
	public static final ImageRequest reportPost = new ImageRequest(API_BASE, "/report_post");
	public static final ImageRequest UPLOAD_IMAGE = new ImageRequest(API_BASE, "/upload_image");
	/**
	 * A separate path, /upload_image_dev, on the same API_BASE as UPLOAD_IMAGE whatever the build
	 * type.
	 */
	public static final ImageRequest UPLOAD_IMAGE_DEV = new ImageRequest(API_BASE, "/upload_image_dev");
	public static final ImageRequest UPLOAD_EXCEPTION = new ImageRequest(API_BASE, "/upload_exception");

	// pages opened in the browser; the invite bases take the invite code after them
	public static final ImageRequest ACCOUNT_HELP = new ImageRequest(PAGE_BASE, "/account_help");
	/**
	 * Page entries use PAGE_BASE, so with the property set to a server S they point at S + "/page"
	 * plus the path.
	 */
	public static final ImageRequest CONTACT_PAGE = new ImageRequest(PAGE_BASE, "/contact");
	/**
	 * Help and license pages pair a Japanese path with an English default; the language segment is
	 * part of the path itself.
	 */
	public static final ImageRequest HELP_PAGE_JA = new ImageRequest(PAGE_BASE, "/help/ja");
	public static final ImageRequest HELP_PAGE_DEFAULT = new ImageRequest(PAGE_BASE, "/help/en");
	public static final ImageRequest LICENSE_PAGE_JA = new ImageRequest(PAGE_BASE, "/license/ja");
	public static final ImageRequest LICENSE_PAGE_DEFAULT = new ImageRequest(PAGE_BASE, "/license/en");
	/**
	 * The invite bases end with a slash, so a code appended to the full address becomes the last
	 * path segment, for example abc12 giving /invite/ja/abc12.
	 */
	public static final ImageRequest jaInviteBase = new ImageRequest(PAGE_BASE, "/invite/ja/");
	public static final ImageRequest enInviteBase = new ImageRequest(PAGE_BASE, "/invite/en/");
}
