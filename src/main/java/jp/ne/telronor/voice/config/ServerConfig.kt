package jp.ne.telronor.voice.config

/**
 * The Config class for server. (Memory configs and static URLs)
 *
 * @var googlePlayUrl Google Play URL.
 * @var appStoreUrl App Store URL.
 * @var DEF_IMG_LINK Default user image folder URL.
 * @var UPLOAD_IMG_LINK User image folder URL
 * @var DIARY_IMG_LINK User diary image folder URL
 * @var GALLERY_IMG_LINK User gallery image folder URL
 * @var DEF_BACK_IMG_LINK Default background folder URL.
 * @var UPLOAD_BACK_IMG_LINK User background image folder URL.
 * @var IMG_BANNER_LINK Banner image folder URL
 * @var IMG_FEEL_LINK Image folder URL for state and feelings
 * @var ICON_FEEL_LINK Icon folder URL for state and feelings
 * @var CAST_SOUND_URL Cast voice folder URL
 * @var CHAT_SOUND_URL Voice chat folder URL
 * @var DIARY_VOICE_URL Diary voice folder URL
 * @var SAMPLE_VOICE_URL Sample voice folder URL
 * @var TUTORIAL_IMG Tutorial image folder URL
 * @var TUTORIAL_VOICE Tutorial voice folder URL
 * @var ADD_ACTION_URL Add user's action log URL (Original action code of this app)
 * @var REG_URL User registration URL
 * @var LOGIN_URL Login URL
 * @var LOGOUT_URL Logout URL
 * @var LOGIN_STATUS entry log URL
 * @var TIN_URL Tinder list URL
 * @var FOLLOW_URL URL to add follow list
 * @var UN_FOLLOW_URL Unfollow URL
 * @var FIRST_TIME_USER_GET First upload audio API URL
 * @var GET_TOPIC Top topic API URL
 * @var RECOMMEND_USER_GET Top user list URL
 * @var GET_TOP_BANNER Get top banner API
 * @var GET_BOTTOM_BANNER Get bottom banner API
 * @var GET_TOP_MORE Top more API
 * @var GET_CATEGORY Category API URL
 * @var FOLLOW_LIST_URL Follow list URL
 * @var FOLLOWER_LIST_URL Follower list URL
 * @var MESSAGE_URL Message list URL
 * @var GET_CHAT_URL Get chat list for the user API URL
 * @var SEND_CHAT_URL Send message to the user API URL
 * @var SET_READ_FLG Set user's message as read API URL
 * @var GET_PROFILE_URL Call URL to get user information
 * @var USER_REPORT_URL Report user API URL
 * @var ADD_BLACKLIST_URL Blocked user API URL
 * @var USER_PROFILE_URL Other cast user page API URL
 * @var MY_PAGE_URL My Page Page API URL
 * @var SCHEDULE_URL Reservation URL
 * @var DELETE_SCHEDULE_URL Delete booking URL
 * @var DETAIL_PROFILE_URL 　User profile page URL
 * @var VOICE_GALLERY_URL Image gallery URL
 * @var VOICE_GALLERY_IMAGE_URL for adding images to gallery
 * @var VOICE_GALLERY_VOICE_URL for adding voices to gallery
 * @var VOICE_GALLERY_DELETE Delete gallery image and voice
 * @var POINT_GET_URL Get coin information URL
 * @var THEME_COLOR_URL User setting theme color URL
 * @var GET_USER_LIST　Loaded user list URL
 * @var COIN_USED_INFO Point usage information URL
 * @var SET_FELL_URL Feeling information change URL
 * @var SET_BIRTHDAY_URL Birthday change URL
 * @var SET_CHAT_MESSAGE_URL user list + message information API URL
 * @var PUSH_TOKEN_ADD Token storage API URL
 * @var IS_NEW_MESSAGE URL to get if there is a new message
 * @var TWILIO_ACCESS_TOKEN_SERVER_URL Twilio token creation API URL (for call)
 * @var SEND_REVIEW Cast evaluation URL
 * @var ANALYTICS_API API to add browsing data
 * @var GET_REVIEW_INFO Get cast evaluation data URL
 * @var GET_REVIEW_CNT Acquired evaluation count URL
 * @var SEND_MESSAGE Send text message API URL
 * @var SEND_VOICE Send voice API URL
 * @var GIFT_SEND Send gift API URL
 * @var PAY_MENT Payment API URL
 * @var CHECK_CAN_BUY URL to check if voice can be sent
 * @var NOTIFY_FOLLOWERS Notifications URL for follow list
 * @var GET_COIN_INFO Gift list URL
 * @var GET_COIN_TOTAL Possess gold URL
 * @var USER_ICON_URL URL to change user icon (profile view)
 * @var CALL_UPDATE Update call time API URL
 * @var UPDATE_LOGIN_FLG Update login status URL
 * @var CALL_INFO Get call information API URL
 * @var CALL_RESULT_INFO Get call result information URL
 * @var CALL_STATUS_INFO Get call status information URL
 * @var IMG_URL User image folder URL
 * @var DEF_IMG_URL Default user image folder URL
 * @var BACK_URL User background image folder URL
 * @var NAME_EDIT User name change URL
 * @var ONE_WORD_EDIT Change one word URL
 * @var INTRO_EDIT 自Change personal statement URL
 * @var UPDATE_ICON Change profile icon URL
 * @var UPDATE_SUB_ICON Change status and feeling icon URL
 * @var UPDATE_BACK_IMG Change background image URL
 * @var SITUATION_EDIT Change status and feeling URL
 * @var VOICE_FEATURE_EDIT Voice feature change URL
 * @var TAG_EDIT Tag change URL
 * @var VOICE_EDIT Introductory voice change URL
 * @var GET_CAST_STAN_BY　Current status URL
 * @var CHANGE_CAST_STAND_BY　Current stats change URL
 * @var GET_CAST_ALE Cast total sales URL
 * @var GET_CAST_RANK Cast current rank URL
 * @var GET_CAST_NEXT_RANK URL to get the next rank
 * @var GET_CAST_EARN_HIS Income history URL
 * @var GET_DEF_ICON Default image icon list URL
 * @var GET_DEF_BACK Default background image list URL
 * @var DEF_BACK Default background image URL
 * @var GET_CAST_REGISTER_CATEGORY Cast category list URL
 * @var GET_CAST_CATEGORY_BY_GENDER キCast category list URL (separated by gender)
 * @var POST_CAST_REGISTER_CATEGORY Cast registration URL (category information registration)
 * @var GET_FOOTER_DIARY Diary list URL
 * @var GET_FOOTER_DIARY_FOR_CAST Cast's diary information list URL
 * @var GET_TOP_DIARY Latest diary list URL
 * @var SET_DIARY_LIKE diary like URL
 * @var DELETE_DIARY Diary delete URL
 * @var GET_LIKE_USER Like user list URL
 * @var UPLOAD_DIARY_VOICE Upload diary audio URL (temporary saving)
 * @var UPLOAD_DIARY_PHOTO Image uploading URL (temporary saving)
 * @var UPLOAD_DIARY Diary contribution (permanent save) URL
 * @var NOTIFY_NEW_DIARY New diary post notification URL
 * @var GET_VOICE Get voice(gacha) API URL
 * @var DELETE_VOICE Delete voice(gacha) URL
 * @var KEEP_VOICE Save the voice(gacha) URL
 * @var UPDATE_RANK Update rank URL
 * @var CHECK_PHONE_REGISTER Check phone number URL
 * @var REGISTER_PHONE_NUMBER Phone number registration URL
 * @var SET_POINT_ACCEPT Cast point acceptance URL (set null)
 * @var GET_POINT_HISTORY Cast point history URL
 * @var GET_TUTORIALS Tutorial URL
 * @var GET_COIN_NOTIFICATION Notification of missing coins URL
 * @var SCHEDULE_BROKEN_ALERT Notice of cancellation of appointment URL
 * @var CAST_CODE_INPUT Cast verification code input URL
 * @var INHERIT_PWD_UPDATE Transfer code password change URL
 * @var INHERIT_LOGIN Transfer code login URL
 * @var WEBVIEW_TS Terms of Use URL (static)
 * @var WEBVIEW_PP Privacy Policy URL (static)
 * @var WEBVIEW_LAW Law URL
 * @var WEBVIEW_FAQ FAQ URL
 * @var WEBVIEW_SALES Sales URL
 * @var GET_INFO Information notice list URL
 * @var ADMIN_VIEW Administration page URL
 * @var SET_BLOCK_USER Block / unblock user URL
 * @var GET_SAMPLE_DATA Manual voice acquisition URL
 * @var WEBVIEW_RANK Rank description URL
 * @var TWILIO_REVIEW Get reviews twilio URL
 * @var MESSAGE_HIS Message history URL
 * @var GET_MESSAGE Message transmission / reception URL
 * @var SENT_MESSAGE Stamp sending URL
 * @var STAMP_FILE Static URL holding directory (stamp)　android_asset/stamp/
 * @var PRESENT_FILE Static URL holding directory (present)　android_asset/present/
 * @var FEEL_FILE  Static URL holding directory (feeling)　android_asset/feels/
 */
object ServerConfig {


    /**
     * Every URL in this object is a plain string built once, in declaration order, the first time
     * ServerConfig is touched. If an ApiDomain value changes after that, the strings here do not
     * follow it. The Play link is keyed on the package id, so it must change if the application id
     * changes.
     */
    var googlePlayUrl = "https://play.google.com/store/apps/details?id=jp.ne.telronor.voice"
        private set // the setter of this property is private, so it cannot be changed from outside the class

    /**
     * This link does not come from ApiDomain, so switching servers leaves it unchanged. Like
     * googlePlayUrl, it can only be read from outside this object.
     */
    var appStoreUrl = "https://itunes.apple.com/jp/app/idYOUR_APP_STORE_ID"
        private set // the setter of this property is private, so it cannot be changed from outside the class

    // Default user image folder
    // ユ default user image folder
    val DEF_IMG_LINK = ApiDomain.RINGRING_API_S3 + "/icon_image_default/"

    // User image folder
    // ユ user image folder
    val UPLOAD_IMG_LINK = ApiDomain.RINGRING_API_S3 + "/icon_image/"

    // Diary image folder
    val DIARY_IMG_LINK = ApiDomain.RINGRING_API_S3 + "/diary_image/"

    // Gallery image folder
    val GALLERY_IMG_LINK = ApiDomain.RINGRING_API_S3 + "/gallery_image/"

    // Default background folder
    // バ backbackground default folder
    val DEF_BACK_IMG_LINK = ApiDomain.RINGRING_API_S3 + "/bg_image_default/"

    // User background image folder
    val UPLOAD_BACK_IMG_LINK = ApiDomain.RINGRING_API_S3 + "/bg_image/"

    // Banner image server URL
    // バ banner image server URL
    val IMG_BANNER_LINK = ApiDomain.RINGRING_API_S3 + "/banner_images/"

    // Image folder for feelings
    val IMG_FEEL_LINK = ApiDomain.RINGRING_API_S3 + "/feel_images/"

    // Icon folder for feelings
    val ICON_FEEL_LINK = ApiDomain.RINGRING_API_S3 + "/feel_icon/"

    // cast voice folder
    val CAST_SOUND_URL = ApiDomain.RINGRING_API_S3 + "/cast_voice/"

    // chat voice folder
    val CHAT_SOUND_URL = ApiDomain.RINGRING_API_S3 + "/chat_voice/"

    // voice diary folder
    val DIARY_VOICE_URL = ApiDomain.RINGRING_API_S3 + "/diary_voice/"

    // Sample voice folder
    val SAMPLE_VOICE_URL = ApiDomain.RINGRING_API_S3 + "/lp_sample_voice/"

    // Tutorial image folder URL
    val TUTORIAL_IMG = ApiDomain.RINGRING_API_S3 + "/tutorial_image/"

    // Tutorial voice folder URL
    val TUTORIAL_VOICE = ApiDomain.RINGRING_API_S3 + "/tutorial_voice/"

    // Gallery voice folder URL
    val GALLERY_VOICE = ApiDomain.RINGRING_API_S3 + "/gallery_voice/"

    // User action log URL
    val ADD_ACTION_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/actions/addAction"

    // User URL registration
    // ユ user registration URL
    val REG_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/addNewUser"

    // Login URL
    val LOGIN_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/login?"

    // Logout URL
    // URログ logout URL
    val LOGOUT_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/logout?"

    // Entry log URL
    val LOGIN_STATUS = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/userlogStatus?"

    // Tinder List URL
    val TIN_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/tinder/tinderUserList/tinderUserList?"

    // Follow list URL
    // フフ followフラ follow list URL
    val FOLLOW_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/follow/follow"

    // Unfollow URL
    val UN_FOLLOW_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/follow/unfollow"

    // First upload audio API URL
    val FIRST_TIME_USER_GET = ApiDomain.RINGRING_API_DOMAIN + "/api/promotion/castPromotionTwo"

    // Top topic API URL
    val GET_TOPIC = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/top/topicInfo?"

    // Top user list URL
    val RECOMMEND_USER_GET = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/top?"

    // Get top banner API
    val GET_TOP_BANNER = ApiDomain.RINGRING_API_DOMAIN + "/api/banners/topBannerList?"

    // Get bottom banner API
    val GET_BOTTOM_BANNER = ApiDomain.RINGRING_API_DOMAIN + "/api/banners/bottomBannerList?"

    // TOP More API
    val GET_TOP_MORE = ApiDomain.RINGRING_API_DOMAIN + "/api/top/more?"

    // Topic list URL
    // トピccategory list getting URL
    val GET_CATEGORY = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/top/getUserByFeelId?"

    // Follow list URL
    // フフ followフラ followリ follow list URL
    val FOLLOW_LIST_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/follow/follwing?"

    // Does it have a follow list?
    val NEW_FOLLOW = ApiDomain.RINGRING_API_DOMAIN + "/api/follow/getNewFollowFlag?"

    // Follower list URL
    // フフ followフラ followwer list URL
    val FOLLOWER_LIST_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/follow/followers?"

    // Message list URL
    // メメ messageメメ roomメメリ message list URL
    val MESSAGE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/chat/getChatListByUser?"

    // User message acquisition URL
    // user message getting URL
    val GET_CHAT_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/chat/getChatListByUser?"

    // URL to send messages to users
    // user url to send messages
    val SEND_CHAT_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/chat/addChatMsg?"

    // User's URL has read messages
    // user's message is read, URL to be changed
    val SET_READ_FLG = ApiDomain.RINGRING_API_DOMAIN + "/api/chat/setReadFlg?"

    // User information URL
    val GET_PROFILE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/getProfile?"

    // User Report URL
    val USER_REPORT_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/complain/addComplain"

    // Block user URL
    val ADD_BLACKLIST_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/blockUser"

    // Other cast user pages URL
    val USER_PROFILE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/getProfilePage?"

    // My page URL
    val MY_PAGE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/getMyPage?"

    // Booking URL
    val SCHEDULE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/schedule/schedule"

    // Delete appointment URL
    // 予予 scheduleデ delete schedule URL
    val DELETE_SCHEDULE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/schedule/delete_schedule"

    // User profile page URL
    val DETAIL_PROFILE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/detail"

    // Gallery URL
    // ギ gallery URL
    val VOICE_GALLERY_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/gallery"

    // for adding images to gellery
    val VOICE_GALLERY_IMAGE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/gallery_image"

    // for adding voices to gallery
    val VOICE_GALLERY_VOICE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/gallery_voice"

    // Delete image or voice URL
    val VOICE_GALLERY_DELETE = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/delete_gallery"

    // Get coin info URL
    val POINT_GET_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/coin/pointInfo?"

    // Setting theme color URL
    val THEME_COLOR_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/color"

    // Loaded user list URL
    val GET_USER_LIST = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/targetUser/targetUserList?"

    // Point usage information URL
    val COIN_USED_INFO = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/coin/getCoinUsedHistoryByUser?"

    // Change emotion information URL
    val SET_FELL_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/userFeelUpdate"

    // Change Birthday URL
    val SET_BIRTHDAY_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/dateofBirthUpdate"

    // user list + response message information URL
    val SET_CHAT_MESSAGE_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/v4/chat/getChatRoomDetails?"

    // Storing tokens URL
    val PUSH_TOKEN_ADD = ApiDomain.RINGRING_API_DOMAIN + "/api/fcm/addToken"

    // Get whether there is a new message URL
    val IS_NEW_MESSAGE = ApiDomain.RINGRING_API_DOMAIN + "/api/chat/isNewMsg?user_id="

    // Call create token servreURL
    val TWILIO_ACCESS_TOKEN_SERVER_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/twilo/accessToken?"

    // Cast Review URL
    val SEND_REVIEW = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/review/addProfileReview"

    // Browsing data API URL
    val ANALYTICS_API = ApiDomain.RINGRING_API_DOMAIN + "/analytics/analytics_view?id="

    // Cast Review getting URL
    val GET_REVIEW_INFO = ApiDomain.RINGRING_API_DOMAIN + "/api/v3/review/getProfileReview?"

    // Number of reviews acquired URL
    val GET_REVIEW_CNT = ApiDomain.RINGRING_API_DOMAIN + "/api/review/getReviewCnt?"

    // Send text message API URL
    val SEND_MESSAGE = ApiDomain.RINGRING_API_DOMAIN + "/api/chat/send"

    // Voice sending API URL
    val SEND_VOICE = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/chat/sendVoice"

    // Gift sending API URL
    val GIFT_SEND = ApiDomain.RINGRING_API_DOMAIN + "/api/v4/chat/sendGift"

    // Payment API URL
    val PAY_MENT = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/purchase/payment"

    // Voice send check API URL
    val CHECK_CAN_BUY = ApiDomain.RINGRING_API_DOMAIN + "/api/coin/checkCanBuyItem?"

    // Follow list notification URL
    val NOTIFY_FOLLOWERS = ApiDomain.RINGRING_API_DOMAIN + "/api/follow/sendNotifyToFollowers"

    // Offer list URL
    val GET_COIN_INFO = ApiDomain.RINGRING_API_DOMAIN + "/api/coin/getCoinInfo?"

    // Possessed coin URL
    val GET_COIN_TOTAL = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/coin/getUserTotalCoin?"

    // Change user icon URL (user profile view)
    // ユ user icon change URL
    val USER_ICON_URL = ApiDomain.RINGRING_API_DOMAIN + "/api/icon/updateUserIcon"

    // Call time update
    val CALL_UPDATE = ApiDomain.RINGRING_API_DOMAIN + "/api/call/call_update?"

    // Update sign-on status URL
    val UPDATE_LOGIN_FLG = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/profile/updateLoginFlag"

    // Call Information Acquisition API URL
    val CALL_INFO = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/coin/getCoinWithMin?"

    // Call Result URL
    val CALL_RESULT_INFO = ApiDomain.RINGRING_API_DOMAIN + "/api/chat/latCallInfo?"

    // Call status acquisition URL
    val CALL_STATUS_INFO = ApiDomain.RINGRING_API_DOMAIN + "/api/twilo/callStatusByUser?"

    // User image folder URL
    // ユ user image folder URL
    val IMG_URL = ApiDomain.RINGRING_API_DOMAIN + "/image/"

    // Default user icon URL
    val DEF_IMG_URL = ApiDomain.RINGRING_API_S3 + "/icon_image_default/"

    // バ Background image URL
    // back background image URL
    val BACK_URL = ApiDomain.RINGRING_API_DOMAIN + "/bg_image/"

    // User name change
    // ユ user name change
    val NAME_EDIT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/nameUpdate"

    // 1 word change URL
    // 1 one word changing URL
    val ONE_WORD_EDIT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/oneLineTextUpdate"

    // Introduction URL
    // 自 self introduction URL
    val INTRO_EDIT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/introTextUpdate"

    // Profile Image Change URL
    val UPDATE_ICON = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/updateProfileIcon"

    // Status feeling icon change URL
    val UPDATE_SUB_ICON = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/subIcon"

    // Background image change URL
    // バ background image change URL
    val UPDATE_BACK_IMG = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/updateUserBg"

    // Status feeling change URL
    val SITUATION_EDIT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/spclSituationUpdate"

    // Voice feature change URL
    val VOICE_FEATURE_EDIT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/loginTimeUpdate"

    // Tag change URL
    // タグtag change URL
    val TAG_EDIT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/tagsUpdate"

    // Introduction Voice Change URL
    val VOICE_EDIT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/updateProfileVoice"

    // キCast's current status URL
    val GET_CAST_STAN_BY = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/standBy?"

    // Cast's current status change URL
    val CHANGE_CAST_STAND_BY = ApiDomain.RINGRING_API_DOMAIN + "/api/v3/profile/standBy"

    // キCast's total sales URL
    val GET_CAST_ALE = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/myTotalYeelPoint?"

    // Cast's current rank URL
    val GET_CAST_RANK = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/myRank?"

    // Next place getting URL
    // next place getting URL
    val GET_CAST_NEXT_RANK = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/myNextRankPoint?"

    // Got income history URL
    val GET_CAST_EARN_HIS = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/coin/getCoinUsedHistoryByUser?"

    // Icon list URL
    // icon list URL
    val GET_DEF_ICON = ApiDomain.RINGRING_API_DOMAIN + "/api/icon/iconList?"

    // Background icon list URL
    // バ default back background icon list URL
    val GET_DEF_BACK = ApiDomain.RINGRING_API_DOMAIN + "/api/bg/bgList?"

    // Basic background image URL
    val DEF_BACK = ApiDomain.RINGRING_API_DOMAIN + "/bg_image/header/"

    // Get cast category list URL
    val GET_CAST_REGISTER_CATEGORY = ApiDomain.RINGRING_API_DOMAIN + "/api/feel/list"

    // Get cast category list by gender URL
    val GET_CAST_CATEGORY_BY_GENDER = ApiDomain.RINGRING_API_DOMAIN + "/api/feel/feelListByGender?"

    // Cast registration URL (category information registration)
    val POST_CAST_REGISTER_CATEGORY = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/makeCastFinal"

    // Get list of URL diary
    val GET_FOOTER_DIARY = ApiDomain.RINGRING_API_DOMAIN + "/api/diary/diaryList?"

    // Get Cast Diary List URL
    val GET_FOOTER_DIARY_FOR_CAST = ApiDomain.RINGRING_API_DOMAIN + "/api/diary/diaryListForCast?"

    // Get latest diary list URL
    val GET_TOP_DIARY = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/diary/topDiary?"

    // Diary interest URL
    val SET_DIARY_LIKE = ApiDomain.RINGRING_API_DOMAIN + "/api/diary/setLike?"

    // Diary delete URL
    // 私 日記削除つ deletion of my diary
    val DELETE_DIARY = ApiDomain.RINGRING_API_DOMAIN + "/api/diary/deleteDiary?"

    // Get like user list URL
    val GET_LIKE_USER = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/diary/getLikeUserList?"

    // Voice diary upload URL (temporary saving)
    // audio diary uploding URL
    val UPLOAD_DIARY_VOICE = ApiDomain.RINGRING_API_DOMAIN + "/api/diary/uploadDiaryVoice"

    // Photo diary upload URL (primary save)
    // Photo diary uploding URL
    val UPLOAD_DIARY_PHOTO = ApiDomain.RINGRING_API_DOMAIN + "/api/diary/uploadDiaryPhoto"

    // Diary contributions (permanently saved) URL
    // 日記投稿個日記 diary upload
    val UPLOAD_DIARY = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/diary/registerDiary"

    // Diary post notification URL
    val NOTIFY_NEW_DIARY = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/diary/notifyNewDiary"

    // Gacha API URL
    val GET_VOICE = ApiDomain.RINGRING_API_DOMAIN + "/api/favovoice/getVoice?"

    // Gacha delete URL
    val DELETE_VOICE = ApiDomain.RINGRING_API_DOMAIN + "/api/favovoice/delVoice?"

    // Gacha preservation URL
    val KEEP_VOICE = ApiDomain.RINGRING_API_DOMAIN + "/api/favovoice/keepVoice?"

    // Rank update URL
    val UPDATE_RANK = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/updateRank?"

    // Phone number check URL
    val CHECK_PHONE_REGISTER = ApiDomain.RINGRING_API_DOMAIN + "/api/firebaseauth/checkPhoneRegister"

    // Phone number registration URL
    val REGISTER_PHONE_NUMBER = ApiDomain.RINGRING_API_DOMAIN + "/api/firebaseauth/registerPhoneNumber"

    // Cast point acceptance URL (nullセット)
    // everyone null setting
    val SET_POINT_ACCEPT = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/setPointFlg?"

    // Cast point history URL
    // cast point history URL
    val GET_POINT_HISTORY = ApiDomain.RINGRING_API_DOMAIN + "/api/coin/getPointHistory?"

    // Tutorial URL
    val GET_TUTORIALS = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/tutorials?"

    // Notification of missing coins URL
    val GET_COIN_NOTIFICATION = ApiDomain.RINGRING_API_DOMAIN + "/api/coin/coinAlerts?"

    // Reservation cancellation notice URL
    val SCHEDULE_BROKEN_ALERT = ApiDomain.RINGRING_API_DOMAIN + "/api/schedule/broken_schedule?"

    // Cast Code URL
    val CAST_CODE_INPUT = ApiDomain.RINGRING_API_DOMAIN + "/api/cast/castCode"

    // 秘 Secret code change URL
    // 秘 secret code changing URL
    val INHERIT_PWD_UPDATE = ApiDomain.RINGRING_API_DOMAIN + "/api/profile/updateInheritancePassword"

    // Transfer code login URL
    val INHERIT_LOGIN = ApiDomain.RINGRING_API_DOMAIN + "/api/v4/inheritancecode/inheritanceCodeLogin"

    // Terms of use URL (static)
    // 利用利利 terms of service URL (static)
    val WEBVIEW_TS = ApiDomain.RINGRING_API_DOMAIN + "/ts/ts_view"

    // Privacy Policy URL (Static)
    val WEBVIEW_PP = ApiDomain.RINGRING_API_DOMAIN + "/pp/pp_view"

    // Law URL (Static)
    val WEBVIEW_LAW = ApiDomain.RINGRING_API_DOMAIN + "/dbsctlow/dbsctlow_view"

    // FAQ URL (Static)
    val WEBVIEW_FAQ = ApiDomain.RINGRING_API_DOMAIN + "/faq/faq_view"

    // Sales URL (static)
    val WEBVIEW_SALES = ApiDomain.RINGRING_API_DOMAIN + "/sales/sales_view?"

    // Information notice list URL
    val GET_INFO = ApiDomain.RINGRING_API_DOMAIN + "/api/notice/noticeList?"

    // Administration page URL
    val ADMIN_VIEW = ApiDomain.RINGRING_API_DOMAIN + "/admin/admin_view?"

    // Block / Block user URL
    // Block / unページ block page URL
    val SET_BLOCK_USER = ApiDomain.RINGRING_API_DOMAIN + "/api/v2/block/blockUser"

    // Sample voice URL
    val GET_SAMPLE_DATA = ApiDomain.RINGRING_API_DOMAIN + "/api/samplevoice/lpSampleData?"

    // ランP rank description page URL
    // rank description URL
    val WEBVIEW_RANK = ApiDomain.RINGRING_API_DOMAIN + "/notice/notice_view?id=5"

    // Get reviews twilo url
    val TWILIO_REVIEW = ApiDomain.RINGRING_API_DOMAIN + "api/review?"

    // Message history getting
    val MESSAGE_HIS = ApiDomain.RINGRING_API_DOMAIN + "dmsg/chat_list?"

    // Message sent / receive URL
    // URLメメ message sent / receive URL
    val GET_MESSAGE = ApiDomain.RINGRING_API_DOMAIN + "dmsg/chat?"

    // Stamp sending URL
    val SENT_MESSAGE = ApiDomain.RINGRING_API_DOMAIN + "dmsg/stamp?"

    var STAMP_FILE = "file:///android_asset/stamp/"
        /**
         * Nothing in this object assigns it, so the value stays exactly as written for the life of
         * the process.
         */
        private set

    /**
     * Same asset scheme and trailing-slash rule as STAMP_FILE. Present files must sit under
     * assets/present/ in the APK for these links to resolve.
     */
    var PRESENT_FILE = "file:///android_asset/present/"
        /**
         * Nothing in this object assigns it, so every caller sees the same asset folder.
         */
        private set

    /**
     * The folder here is "feels", not "feel" as in the S3 folder names above. Bundled feeling
     * files must sit under assets/feels/ for this path to match.
     */
    var FEEL_FILE = "file:///android_asset/feels/"
        /**
         * Nothing in this object assigns it, so every caller sees the same asset folder.
         */
        private set
}
