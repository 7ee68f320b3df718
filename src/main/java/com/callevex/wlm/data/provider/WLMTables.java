package com.callevex.wlm.data.provider;

import com.callevex.wlm.net.xmppClient.LivePresence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WLMTables {

	// ---------------------------------------------------------------------------
	// tables columns
	
	//this key as auto increment is a convention in Android 
	public static final String SQL_AUTO_ID = "_id"; // _id
	/**
	 * Text forms of the 0/1 flags held in INT columns such as is_me and is_favorite, which default
	 * to 0.
	 */
	public static final String SQL_TRUE = "1";
	public static final String SQL_FALSE = "0";
	/**
	 * SQLite gives integer affinity to any declared type containing "INT", so these columns store
	 * integers. Only the exact spelling "INTEGER PRIMARY KEY" makes _id an alias of the rowid,
	 * which is why SQL_INT_PK_AUTO spells it out in full.
	 */
	private static final String SQL_INT = "INT";
	private static final String SQL_TXT = "TEXT";
	/**
	 * SQLite's NOCASE folds only the ASCII letters A to Z. Equality, ORDER BY and indexes on these
	 * columns ignore ASCII case but still tell apart the case of other letters.
	 */
	private static final String SQL_TXT_CASE_INSENSITIVE = SQL_TXT + " COLLATE NOCASE";
	/**
	 * AUTOINCREMENT stops SQLite from handing out the id of a deleted row again, so _id values
	 * only grow.
	 */
	private static final String SQL_INT_PK_AUTO = "INTEGER PRIMARY KEY AUTOINCREMENT";
	private static final String SQL_INT_DEFZERO = SQL_INT + " DEFAULT 0";
	private static final String SQL_INT_DEFONE = SQL_INT + " DEFAULT 1";
	/**
	 * The default is the ordinal of OFFLINE, fixed into the table definition when the table is
	 * created. Reordering LivePresence.VALUES changes this default and the meaning of every
	 * presence number already stored.
	 */
	private static final String SQL_INT_PRESENCE = SQL_INT + " DEFAULT " + LivePresence.VALUES.OFFLINE.ordinal();
	/**
	 * Rows inserted without an avatar read back -2147483648, which differs from 0 and from any
	 * positive value.
	 */
	private static final String SQL_INT_AVATAR = SQL_INT + " DEFAULT " + Integer.MIN_VALUE;
		
	
	
	//basic
	public static final String ID = "id";
	public static final String EXT_USER_NAME = "from_name";
	public static final String EXT_USER_ID = "from_id";
	public static final String NAME = "name";
	public static final String UPDATED_TIME = "updated_time";
	public static final String TYPE = "type";
	public static final String DESCRIPTION = "description";	
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String LOCALE = "locale";
	public static final String OWNER = "owner";
	
	
	
	/**
	 * TABLE_ACTIVITY
	 */
	
	public static final String[] TABLE_ACTIVITY_OBJECT = {
		
		SQL_AUTO_ID, // _id
		
		EXT_USER_NAME, // from_name
		EXT_USER_ID, // from_id
		
		//basic specific
		"message",
		"link",
		DESCRIPTION,
		"picture",
		NAME, //<action>
		"source",
		OWNER,
	};
	
	/**
	 * Index i here is the SQL type of column i in TABLE_ACTIVITY_OBJECT. Both arrays must keep the
	 * same length and order, or a column silently takes its neighbour's type. The same pairing
	 * rule holds for every *_OBJECT / *_CONTRAINTS pair below.
	 */
	public static final String[] TABLE_ACTIVITY_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		
		SQL_TXT, // from_name
		SQL_TXT, // from_id
		
		//basic specific
		SQL_TXT, // message
		SQL_TXT, // link
		SQL_TXT, // description
		SQL_TXT, // picture
		SQL_TXT, // name
		SQL_TXT, // source
		SQL_TXT, // owner
	};
	
	
	/**
	 * TABLE_SESSION
	 */
	public static final String LIVE_ID = "live_id";
	public static final String AUTH_TOKEN = "auth_token";
	public static final String XMPP_FIRST_CONNECTION = "xmpp_first_connection";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String ACCESS_TOKEN_EXPIRY = "access_token_expiry";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String REFRESH_TOKEN_EXPIRY = "refresh_token_expiry";
	
	/**
	 * USER_ID is qualified with the class name because it is declared further down, and a simple
	 * name here would be an illegal forward reference. As a compile-time constant it already holds
	 * "user_id" at this point.
	 */
	public static final String[] TABLE_SESSION_OBJECT = {
		SQL_AUTO_ID, // _id
		LIVE_ID,
		WLMTables.USER_ID,
		OWNER,
		AUTH_TOKEN,
		ACCESS_TOKEN,
		ACCESS_TOKEN_EXPIRY,
		REFRESH_TOKEN,
		REFRESH_TOKEN_EXPIRY,
		XMPP_FIRST_CONNECTION,
	};
	
	/**
	 * Paired by index with TABLE_SESSION_OBJECT. Both expiry columns are INT, and
	 * xmpp_first_connection is 1 when an insert leaves it out.
	 */
	public static final String[] TABLE_SESSION_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT,
		SQL_TXT,
		SQL_TXT,
		SQL_TXT,
		SQL_TXT,
		SQL_INT,
		SQL_TXT,
		SQL_INT,
		SQL_INT_DEFONE,
	};


	/**
	 * TABLE_USER ('user profile')
	 */
	public static final String USER_ID = "user_id";
	
	public static final String LINK = "link";
	public static final String GENDER = "gender";
	public static final String EMAILS_ACCOUNT = "emails_account";
	
	
	public static final String IS_ME = "is_me";
	
	public static final String[] TABLE_USER_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID, //id
		
		//basic
				
		FIRST_NAME,  
		LAST_NAME,
		NAME,
		LINK,
		"birth_day",
		"birth_month",
		"birth_year",
		"work_employer_name",
		"work_position_name",
		GENDER,
		
		"emails_preferred",
		EMAILS_ACCOUNT,
		"emails_personal",
		"emails_business",
		
		"addresses_personal", //key that indicates that personal address is valid
		"addresses_business", // key that indicates that business address is valid
		
		"personal_street",
		"personal_street_2",
		"personal_city",
		"personal_state",
		"personal_postal_code",
		"personal_region",
		"business_street",
		"business_street_2",
		"business_city",
		"business_state",
		"business_postal_code",
		"business_region",
		
		"phones_personal",
		"phones_business",
		"phones_mobile",
		
		LOCALE,
		UPDATED_TIME,
		IS_ME,
		
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_USER_OBJECT, 37 entries each. is_me is 0 unless set.
	 */
	public static final String[] TABLE_USER_CONTRAINTS = {
		
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
		
		//basic
		SQL_TXT, //first_name
		SQL_TXT, 
		SQL_TXT, //name
		SQL_TXT, //link
		SQL_INT, //birth_day
		SQL_INT, //birth_month
		SQL_INT, //birth_year
		SQL_TXT,
		SQL_TXT, 
		SQL_TXT, //gender
		
		SQL_TXT, //emails_preferred
		SQL_TXT, //emails_account
		SQL_TXT, //emails_personal
		SQL_TXT, //emails_business
		
		SQL_TXT, //addresses_personal
		SQL_TXT, //addresses_business
		
		SQL_TXT, // address_personal_street
		SQL_TXT, //address_personal_street_2
		SQL_TXT, //address_personal_city
		SQL_TXT, //address_personal_state
		SQL_TXT, //address_personal_postal_code
		SQL_TXT, //address_personal_region
		
		SQL_TXT, //address_business_street
		SQL_TXT, //address_business_street_2
		SQL_TXT, //address_business_city
		SQL_TXT, //address_business_state
		SQL_TXT, //address_business_postal_code
		SQL_TXT, //address_business_region
		
		SQL_TXT, //phones_personal
		SQL_TXT, //phones_business
		SQL_TXT, //phones_mobile
		
		SQL_TXT, //locale
		SQL_TXT, //updated_time
		SQL_INT_DEFZERO, //is_me
		SQL_TXT, //owner
		
	};

	/**
	 * TABLE_CONTACT
	 */
	public static final String IS_FAVORITE = "is_favorite";
	
	//XMPP specific
	public static final String XMPP_NAME = "xmpp_name";
	public static final String XMPP_TYPE = "xmpp_type";
	public static final String GROUP_NAME = "group_name";
	public static final String PRESENCE = "live_presence";
	public static final String MOOD = "xmpp_mood";
	public static final String AVATAR = "avatar_uri";
	public static final String AVATAR_HASH = "avatar_hash";
	public static final String AVATAR_URL = "avatar_url";
	public static final String PROFILE_URL = "profile_url";
	public static final String XMPP_UPDATED_TIME = "xmpp_updated_time";
	public static final String XMPP_UPDATED_NOW = "xmpp_updated_now";
	public static final String IS_CHATTING = "is_chatting";
	public static final String IS_BLOCKED = "is_blocked";
	public static final String IS_FACEBOOK_CONTACT = "is_fb_contact";
	public static final String SUBSCRIPTION = "subscription";
	
	
	/**
	 * Order matters: TABLE_CONTACT_CONTRAINTS follows it entry by entry, 31 each.
	 */
	public static final String[] TABLE_CONTACT_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID, //id
		
		//basic
		FIRST_NAME,  
		LAST_NAME,
		NAME,
		GENDER,
				
		"is_friend",
		IS_FAVORITE,
		TYPE,
		USER_ID,//=me id
		
		"email_hashes",
		
		"birth_day",
		"birth_month",
		
		UPDATED_TIME, // last update on the server
		
		// xmpp
		XMPP_NAME,
		XMPP_TYPE,
		GROUP_NAME, 
		PRESENCE, 
		MOOD, 
		AVATAR,
		AVATAR_HASH,
		AVATAR_URL,
		PROFILE_URL, 
		XMPP_UPDATED_TIME, // last time u dated by xmpp
		XMPP_UPDATED_NOW, // last time receiving xmpp
		IS_CHATTING,
		IS_BLOCKED,
		IS_ME,
		IS_FACEBOOK_CONTACT,
		OWNER,
		SUBSCRIPTION,
	};
	
	/**
	 * xmpp_name and group_name compare without ASCII case. live_presence and avatar_uri take the
	 * OFFLINE and Integer.MIN_VALUE defaults above, and every flag from xmpp_updated_now on starts
	 * at 0.
	 */
	public static final String[] TABLE_CONTACT_CONTRAINTS = {
		
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
		
		//basic
		SQL_TXT, //first_name
		SQL_TXT, //last_name
		SQL_TXT, //name
		SQL_TXT, //gender
		
		SQL_INT, // is_friend
		SQL_INT_DEFZERO, // is_favorite
		SQL_TXT, // type
		SQL_TXT, // user_id
		
		SQL_TXT, //email_hashes
		
		SQL_INT, // birth_day
		SQL_INT, // birth_month
		
		SQL_TXT, // updated_time

		//xmpp
		SQL_TXT_CASE_INSENSITIVE, // xmpp_name
		SQL_INT, // xmpp_type
		SQL_TXT_CASE_INSENSITIVE, // group_name
		
		SQL_INT_PRESENCE, // presence
		SQL_TXT, // mood
		
		SQL_INT_AVATAR, // avatar_uri
		SQL_TXT, // avatar_hash
		SQL_TXT, // avatar_url
		SQL_TXT, // profile_url
		SQL_INT, // xmpp_last_updated
		
		SQL_INT_DEFZERO, // xmpp_last_updated_now
		SQL_INT_DEFZERO, // is currently_chatting
		SQL_INT_DEFZERO, // is blocked 
		SQL_INT_DEFZERO, // is me
		SQL_INT_DEFZERO, // is facebook
		SQL_TXT, // owner
		SQL_INT_DEFZERO, // subscription
	};

	
	/**
	 * TABLE_FOLDER ('folder profile')
	 */		
	
	public static final String COUNT = "count";
	public static final String PARENT_ID = "parent_id";
	public static final String SHARED_WITH_ACCESS = "shared_with_access"; 
	public static final String CREATED_TIME = "created_time"; 
	public static final String SIZE = "size"; 
	
	/**
	 * UPLOAD_LOCATION and IS_EMBEDDABLE are qualified because they are declared later, in the file
	 * section. As compile-time constants their values are already in place.
	 */
	public static final String[] TABLE_FOLDER_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID, //id
		// ref
		EXT_USER_NAME, // from_name
		EXT_USER_ID, // from_id
		
		//basic
		NAME,
		DESCRIPTION,

		//folder specific
		
		PARENT_ID, 
		COUNT, 
		LINK, 
		WLMTables.UPLOAD_LOCATION, 
		TYPE, 
		WLMTables.IS_EMBEDDABLE, 
		CREATED_TIME, 
		UPDATED_TIME, 
		SHARED_WITH_ACCESS, 
		SIZE, 
		OWNER,
	};
	
	public static final String[] TABLE_FOLDER_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
				
		SQL_TXT, // from_name
		SQL_TXT, // from_id
		
		//basic
		SQL_TXT, //name
		SQL_TXT, //description
		
		SQL_TXT, // parent_id
		SQL_INT, // count
		SQL_TXT, //link
		SQL_TXT, //upload_location
		SQL_TXT, //type
		SQL_INT, // is_embeddable
		SQL_TXT, // created_time
		SQL_TXT, // updated_time
		SQL_TXT, // shared_with_access
		SQL_INT, // size
		SQL_TXT, // owner
	};
	
						
	
	/**
	 * TABLE_FILE ('File Profile')
	 */
	
	public static final String COMMENTS_COUNT = "comments_count";
	public static final String COMMENTS_ENABLED = "comments_enabled";
	public static final String TAGS_COUNT = "tags_count";
	public static final String TAGS_ENABLED = "tags_enabled";
	public static final String IS_EMBEDDABLE = "is_embeddable";
	public static final String UPLOAD_LOCATION = "upload_location";
	
	
	
	/**
	 * SOURCE is qualified because it is declared later, in the photo section.
	 */
	public static final String[] TABLE_FILE_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID,
		
		// ref
		EXT_USER_NAME, // from_name
		EXT_USER_ID, // from_id
		
		// basic
		NAME,
		DESCRIPTION,
		
		//folder specific
		PARENT_ID, 
		SIZE,
		
		
		COMMENTS_COUNT, //comments_count
		COMMENTS_ENABLED, //comments_enabled
		TAGS_COUNT,
		TAGS_ENABLED,
		IS_EMBEDDABLE, // is_embeddable
		LINK, 
		UPLOAD_LOCATION,  
		TYPE, 
		
		CREATED_TIME, 
		WLMTables.SOURCE,
		UPDATED_TIME, 
		SHARED_WITH_ACCESS,
		
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_FILE_OBJECT. The counts and the enabled flags are INT, and the
	 * times are TEXT.
	 */
	public static final String[] TABLE_FILE_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
		
		SQL_TXT, // from_name
		SQL_TXT, // from_id
				
		SQL_TXT, //name
		SQL_TXT, //description
				
		SQL_TXT, //parent_id
		SQL_INT, //size
		
		SQL_INT, //comments_count
		SQL_INT, //comments_enabled
		SQL_INT, // tags_count
		SQL_INT, //tags_enabled
		
		SQL_INT, // is_embeddable
		SQL_TXT, // link
		SQL_TXT, // upload_location
		SQL_TXT, // type
		
		SQL_TXT, //created_time
		SQL_TXT, //source
		SQL_TXT, //updated_time
		SQL_TXT, //shared_with_access
		
		SQL_TXT, // owner
	};

	
	/**
	 * TABLE_ALBUM ('Album Profile')
	 */
	
	public static final String[] TABLE_ALBUM_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID, //id
		//ref
		EXT_USER_NAME, // from_name
		EXT_USER_ID, // from_id
		
		//basic
		NAME, 
		DESCRIPTION, 
		
		//albums specific
		PARENT_ID, 
		COUNT, 
		LINK, 
		UPLOAD_LOCATION, 
		TYPE, 
		CREATED_TIME,
		IS_EMBEDDABLE, 
		UPDATED_TIME, 
		SHARED_WITH_ACCESS, 
		
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_ALBUM_OBJECT. created_time comes before is_embeddable here,
	 * unlike the folder table.
	 */
	public static final String[] TABLE_ALBUM_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
		
		SQL_TXT, // from_name
		SQL_TXT, // from_id
		
		//basic
		SQL_TXT, //name
		SQL_TXT, //description
		
		SQL_TXT, // parent_id
		SQL_INT, // count
		SQL_TXT, // link
		SQL_TXT, // upload_location
		SQL_TXT, // type
		SQL_TXT, // created_time
		SQL_INT, // is_embeddable
		SQL_TXT, // updated_time
		SQL_TXT, // shared_with_access
		
		SQL_TXT, // owner
	};
	
	
	/**
	 * TABLE_PHOTO ('photo profile')
	 */	
	
	public static final String PICTURE = "picture";
	public static final String SOURCE = "source";
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	
	public static final String[] TABLE_PHOTO_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID, //id
		
		// ref
		EXT_USER_NAME, // from_name
		EXT_USER_ID, // from_id
		
		
		//basic
		NAME, 
		DESCRIPTION, 
		
		PARENT_ID, 
		SIZE,
		
		COMMENTS_COUNT,
		COMMENTS_ENABLED,
		TAGS_COUNT,
		TAGS_ENABLED,
		
		//photo specific
		PICTURE, 
		SOURCE, 
		LINK, 
		UPLOAD_LOCATION, 
		"when_taken", 
		HEIGHT, 
		WIDTH, 
		TYPE, 
		
		CREATED_TIME, 
		UPDATED_TIME, 
		SHARED_WITH_ACCESS, 
		
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_PHOTO_OBJECT. Height and width are INT, and when_taken is TEXT.
	 */
	public static final String[] TABLE_PHOTO_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
		
		//ref
		SQL_TXT, // from_name
		SQL_TXT, // from_id
				
		//basic
		SQL_TXT, //name
		SQL_TXT, //description
				
		//photo specific
		SQL_TXT, // parent_id
		SQL_INT, //size
		SQL_INT, // comment_count
		SQL_INT, //comment_enabled
		SQL_INT, //tag_count
		SQL_INT, //tag_enabled
		SQL_TXT, //picture
		
		SQL_TXT, // source
		SQL_TXT, // link
		SQL_TXT, // upload_location
		SQL_TXT, // when_taken
		SQL_INT, // height
		SQL_INT, // width
		
		SQL_TXT, // type
		SQL_TXT, // created_time
		SQL_TXT, // updated_time
		SQL_TXT, // shared_with_access
		SQL_TXT, // owner
	};
	
	/**
	 * TABLE_PHOTO_size ('Photo Profile')
	 */
	public static final String PHOTO_ID = "photo_id";
	public static final String[] TABLE_PHOTO_SIZE_OBJECT = {
		
		SQL_AUTO_ID, // _id
	
		PHOTO_ID,
		
		//photo specific
		HEIGHT, 
		WIDTH, 
		SOURCE, 
		TYPE, 
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_PHOTO_SIZE_OBJECT.
	 */
	public static final String[] TABLE_PHOTO_SIZE_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, // photo_id
				
		//photo specific
		SQL_INT, // height
		SQL_INT, // width
		SQL_TXT, // source
		SQL_TXT, // type
		SQL_TXT, // owner
	};
	
	
	/**
	 * TABLE_VIDEO ('Video Profile')
	 */
	
	public static final String[] TABLE_VIDEO_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID, //id
	
		//ref
		EXT_USER_NAME, // from_name
		EXT_USER_ID, // from_id
		
		//basic
		NAME, 
		DESCRIPTION, 
	
		//folder specific
		PARENT_ID, 
		SIZE,
		
		COMMENTS_COUNT, 
		COMMENTS_ENABLED, 
		TAGS_COUNT, 
		TAGS_ENABLED, 
		
		//photo specific
		PICTURE, 
		SOURCE, 
		LINK, 
		UPLOAD_LOCATION, 
		HEIGHT, 
		WIDTH, 
		"duration",
		"bitrate",  
		TYPE, 
		
		CREATED_TIME, 
		UPDATED_TIME, 
		SHARED_WITH_ACCESS, 
		
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_VIDEO_OBJECT. Duration and bitrate are INT.
	 */
	public static final String[] TABLE_VIDEO_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
		
		SQL_TXT, // from_name
		SQL_TXT, // from_id
		
		SQL_TXT, //name
		SQL_TXT, //description
		
		//video specific
		SQL_TXT, // parent_id
		
		SQL_INT, // size
		SQL_INT, // comments_count
		SQL_INT, // comments_enabled
		SQL_INT, // tags_count
		SQL_INT, // tags_enabled
		
		SQL_TXT, // picture
		SQL_TXT, // source
		SQL_TXT, // link
		SQL_TXT, // upload_location
		
		SQL_INT, // height
		SQL_INT, // width
		SQL_INT, // duration
		SQL_INT, // bitrate
		SQL_TXT, // type
		
		SQL_TXT, // created_time
		SQL_TXT, // updated_time
		SQL_TXT, // shared_with_access
		
		SQL_TXT, // owner
	};

	
	/**
	 * TABLE_audio ('audio Profile')
	 */
	
	public static final String[] TABLE_AUDIO_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ID, //id
		
		// ref
		EXT_USER_NAME, // from_name
		EXT_USER_ID, // from_id
		
		// basic
		NAME, 
		DESCRIPTION,
		
		//audio specific
		PARENT_ID,
		SIZE,
		COMMENTS_COUNT,
		COMMENTS_ENABLED,
		IS_EMBEDDABLE,
		LINK, 
		UPLOAD_LOCATION,  
		TYPE, 
		SOURCE, 
		CREATED_TIME, 
		UPDATED_TIME, 
		SHARED_WITH_ACCESS,
		
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_AUDIO_OBJECT.
	 */
	public static final String[] TABLE_AUDIO_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, //id
		
		//ref
		SQL_TXT, // from name
		SQL_TXT, // from
		
		//basic
		SQL_TXT, //name
		SQL_TXT, //description
		
		//audio specific
		SQL_TXT, //parent_id
		SQL_INT, //size
		SQL_INT, //comments_count
		SQL_INT, //comments_enabled
		SQL_INT, // is_embeddable
		SQL_TXT, // link
		SQL_TXT, //upload_location
		SQL_TXT, //type
		SQL_TXT, //source
		SQL_TXT, //created time
		SQL_TXT, //updated time
		SQL_TXT, // shared with access
		
		SQL_TXT, // owner
	};
	
	
	
	/**
	 * TABLE_MESSAGE
	 */
	public static final String CHAT_ID = "chat_id";
	public static final String MSG_IS_INCOMING = "incoming";
	/**
	 * Same column name as TYPE. Either constant names the same column, but renaming one does not
	 * rename the other.
	 */
	public static final String MSG_TYPE = "type";
	public static final String MSG_BODY = "body";
	public static final String OUT_SENT = "out_sent";
	public static final String IN_READ = "in_read";
	public static final String TIMESTAMP = "timestamp";
	
	
	/**
	 * CHAT_BUDDY is qualified because it is declared after the dbTables enum.
	 */
	public static final String[] TABLE_MESSAGE_OBJECT = {
		
		SQL_AUTO_ID,
		CHAT_ID,
		USER_ID,
		WLMTables.CHAT_BUDDY,
		MSG_IS_INCOMING,
		MSG_TYPE,
		MSG_BODY,
		TIMESTAMP,
		OUT_SENT,
		IN_READ,
		
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_MESSAGE_OBJECT. chat_id, incoming, timestamp and the sent/read
	 * flags are INT.
	 */
	public static final String[] TABLE_MESSAGE_CONTRAINTS = {
		
		SQL_INT_PK_AUTO, // _id
		SQL_INT, // chat_id
		SQL_TXT, // user_id,
		SQL_TXT, // buddy_id
		SQL_INT, // incoming
		SQL_INT, // type
		SQL_TXT, // xmpp body
		SQL_INT, // timestamp
		SQL_INT, // out_sent
		SQL_INT, // in_read
		SQL_TXT, // owner
	};
	
	
	/**
	 * TABLE_CHAT
	 */
	
	public static final String BUDDY_LIST = "buddy_list";
	public static final String CHAT_STATE = "chat_state";
	
	public static final String[] TABLE_CHAT_OBJECT = {
		
		SQL_AUTO_ID, // _id
		
		BUDDY_LIST,
		CHAT_STATE,
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_CHAT_OBJECT.
	 */
	public static final String[] TABLE_CHAT_CONTRAINTS = {
		
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, // buddy_list
		SQL_INT, // chat_state
		SQL_TXT, // owner
	};
	
	// ---------------------------------------------------------------------------
	// tables
	
	public enum dbTables {
		
		/**
		 * タイムライン列
		 */
		ACTIVITY,
		
		/**
		 * TABLE USER
		 */
		USER,
		
		/**
		 * TABLE ALBUM
		 */
		ALBUM,
		/**
		 * TABLE_FOLDER
		 */
		FOLDER,
		
		FILE,
		
		PHOTO,
		
		CONTACT,
		
		/**
		 * THE TABLE TO INSERT A PHOTO SIZE GIVEN a PHOTO!
		 */
		PHOTO_SIZE,
		
		
		AUDIO,
		
		VIDEO,
		
		MESSAGE,
		
		CHAT,
		
		SESSION,
		
		SEND_FILE,
		
		QUICK_ANSWER,
		
		FACEBOOK,
		
		_INVALID_;


		/**
		 * Accepts both a bare ordinal and a value built by subOrdinal(). Because ordinals are the
		 * encoding, inserting or reordering constants changes what every such number decodes to. A
		 * value under 65536 is taken as a bare ordinal. A negative or out-of-range value gives
		 * _INVALID_, never an exception. Example: PHOTO.subOrdinal(3) = 6 * 65536 + 3 = 393219,
		 * and (393219 >> 16) - 1 = 5 gives PHOTO.
		 */
		public static final dbTables valueOf(int value) {
			// values built by subOrdinal() carry the ordinal plus one in the upper 16 bits
			if(value >= (1 << 16)) {
				value = (value >> 16) - 1;
			}
			return (value < 0 || value >= values().length) ? _INVALID_ : values()[value];
		}
		
		/**
		 * Enum constants are singletons, so equals is an identity check. Only _INVALID_ returns
		 * false.
		 */
		public final boolean isValid() {
			return !equals(_INVALID_);
		}
		
		/**
		 * subValue must stay within 0..65535, or it carries into the ordinal bits. For example,
		 * CONTACT.subOrdinal(65536) = 8 * 65536 decodes as PHOTO_SIZE. The ordinal is stored plus
		 * one, so that ACTIVITY's values stay apart from the bare ordinals.
		 */
		public final int subOrdinal(int subValue) {
			return (ordinal() + 1 << 16) + subValue;
		}
		
		/**
		 * Returns the shared static array, not a copy, so writing into it changes the column list
		 * for every caller. _INVALID_ has no case and gets null. Keep the cases in step with
		 * getConstraints().
		 */
		public final String[] getColumns() {
			String[] columns = null;
			switch(this) {
			case ALBUM: 	columns = WLMTables.TABLE_ALBUM_OBJECT; break;
			case FOLDER:  	columns = WLMTables.TABLE_FOLDER_OBJECT; break;
			case PHOTO:   	columns = WLMTables.TABLE_PHOTO_OBJECT; break;
			case ACTIVITY: 	columns = WLMTables.TABLE_ACTIVITY_OBJECT; break;
			case FILE: 		columns = WLMTables.TABLE_FILE_OBJECT; break;
			case CONTACT: 	columns = WLMTables.TABLE_CONTACT_OBJECT; break;
			case PHOTO_SIZE:columns = WLMTables.TABLE_PHOTO_SIZE_OBJECT; break;
			case USER:		columns = WLMTables.TABLE_USER_OBJECT; break;
			case AUDIO:		columns = WLMTables.TABLE_AUDIO_OBJECT; break;
			case VIDEO:		columns = WLMTables.TABLE_VIDEO_OBJECT; break;
			case MESSAGE:	columns = WLMTables.TABLE_MESSAGE_OBJECT; break;
			case CHAT:		columns = WLMTables.TABLE_CHAT_OBJECT; break;
			case SESSION:	columns = WLMTables.TABLE_SESSION_OBJECT; break;
			case SEND_FILE:	columns = WLMTables.TABLE_SEND_FILE_OBJECT; break;
			case QUICK_ANSWER:	columns = WLMTables.TABLE_QUICK_ANSWER_OBJECT; break;
			case FACEBOOK:	columns = WLMTables.TABLE_FACEBOOK_OBJECT; break;
			}
			return columns; 
		}
		
		/**
		 * Must return the array that pairs by index with getColumns() for the same constant.
		 * _INVALID_ gets null.
		 */
		public final String[] getConstraints() {
			String[] constraints = null;
			switch(this) {
			case ALBUM: 	constraints = WLMTables.TABLE_ALBUM_CONTRAINTS; break;  
			case PHOTO:  	constraints = WLMTables.TABLE_PHOTO_CONTRAINTS; break;  
			case FOLDER:  	constraints = WLMTables.TABLE_FOLDER_CONTRAINTS; break;  
			case FILE:  	constraints = WLMTables.TABLE_FILE_CONTRAINTS; break;  
			case ACTIVITY:  constraints = WLMTables.TABLE_ACTIVITY_CONTRAINTS; break;  
			case CONTACT:  	constraints = WLMTables.TABLE_CONTACT_CONTRAINTS; break;  
			case PHOTO_SIZE:constraints = WLMTables.TABLE_PHOTO_SIZE_CONTRAINTS; break;  
			case USER: 		constraints = WLMTables.TABLE_USER_CONTRAINTS; break;  
			case AUDIO: 	constraints = WLMTables.TABLE_AUDIO_CONTRAINTS; break;  
			case VIDEO: 	constraints = WLMTables.TABLE_VIDEO_CONTRAINTS; break;  
			case MESSAGE:	constraints = WLMTables.TABLE_MESSAGE_CONTRAINTS; break;
			case CHAT:		constraints = WLMTables.TABLE_CHAT_CONTRAINTS; break;
			case SESSION:	constraints = WLMTables.TABLE_SESSION_CONTRAINTS; break;
			case SEND_FILE:	constraints = WLMTables.TABLE_SEND_FILE_CONTRAINTS; break;
			case QUICK_ANSWER:	constraints = WLMTables.TABLE_QUICK_ANSWER_CONTRAINTS; break;
			case FACEBOOK:	constraints = WLMTables.TABLE_FACEBOOK_CONTRAINTS; break;
			}
			return constraints;
		}
	}
	
	
	
	public static final String CHAT_BUDDY = "buddy";
	public static final String MESSAGE = "message";
	public static final String CHAT_ID_MULT = "chat_id_m";
	
	public static final String FILE_NAME = "file_name";
	public static final String FILE_CONTENT_URI = "file_uri";
	public static final String FILE_SEND_STATE = "send_state"; 
	/**
	 * Same column name as SIZE.
	 */
	public static final String FILE_SIZE = "size"; 
	public static final String QUICK_ANSWER = "qa";
	
	
	
	
	public static final String[] TABLE_SEND_FILE_OBJECT = {
		
		SQL_AUTO_ID, // _id
		CHAT_ID,
		CHAT_ID_MULT,
		CHAT_BUDDY,
		FILE_NAME,
		FILE_CONTENT_URI,
		FILE_SEND_STATE,
		FILE_SIZE,
		QUICK_ANSWER,
	};
	
	/**
	 * send_state and size are 0 when an insert leaves them out.
	 */
	public static final String[] TABLE_SEND_FILE_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, // chat_id
		SQL_TXT, // chat_id_m
		SQL_TXT, // buddy
		SQL_TXT, // file_name
		SQL_TXT, // file_uri
		SQL_INT_DEFZERO, // send_state
		SQL_INT_DEFZERO, // size
		SQL_INT, // qa
	};
	
	/**
	 * QUICK_ANSWER_TABLE!
	 */
	
	
	public static final String[] TABLE_QUICK_ANSWER_OBJECT = {
		
		SQL_AUTO_ID, // _id
		QUICK_ANSWER,
		OWNER,
		LOCALE,
	};
	
	/**
	 * Paired by index with TABLE_QUICK_ANSWER_OBJECT.
	 */
	public static final String[] TABLE_QUICK_ANSWER_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT, // qa
		SQL_TXT, // owner
		SQL_TXT, // locale
	};
	
	public static final String[] TABLE_FACEBOOK_OBJECT = {
		
		SQL_AUTO_ID, // _id
		ACCESS_TOKEN,
		ACCESS_TOKEN_EXPIRY,
		OWNER,
	};
	
	/**
	 * Paired by index with TABLE_FACEBOOK_OBJECT. Here the token and its expiry are both TEXT.
	 */
	public static final String[] TABLE_FACEBOOK_CONTRAINTS = {
		SQL_INT_PK_AUTO, // _id
		SQL_TXT,
		SQL_TXT,
		SQL_TXT, // owner
	};

	
	
	
	
	
	// ---------------------------------------------------------------------------
	// views

	public enum dbViews {
		
		
		UNREAD_COUNTERS,
	}
	
	
	
	// ---------------------------------------------------------------------------
	// In data column
	
	public static HashMap<String, dbTables> hMapDbTablesMatchingNames = new HashMap<>();
	public static Set<String> mSetFieldMapping = new HashSet<>();

	static {
		mSetFieldMapping.add("from");
		
		mSetFieldMapping.add("employer");
		mSetFieldMapping.add("position");
		
		mSetFieldMapping.add("personal");
		// "employer" is already in the set, so this add leaves it unchanged.
		mSetFieldMapping.add("employer");
		mSetFieldMapping.add("business");
		
		mSetFieldMapping.add("phones");
		mSetFieldMapping.add("emails");
		mSetFieldMapping.add("shared_with");
	}

	static {
		
		hMapDbTablesMatchingNames.put("images", dbTables.PHOTO);

	}
	
	
}
