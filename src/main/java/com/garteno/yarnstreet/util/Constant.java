package com.garteno.yarnstreet.util;

/**
 * 常量类
 */
public class Constant {
	/** 响应参数 */
	public static String PARAM_NAME_STATUS = "status";
	/**
	 * onResponseBizNg reads this key to show the server's message.
	 */
	public static String PARAM_NAME_MSG = "msg";
	/**
	 * Status values stay strings because jsonToMap stores every scalar as text, so status 1
	 * arrives as "1".
	 */
	public static String RESPONSE_STATUS_OK = "1";
	public static String RESPONSE_STATUS_NG = "0";
	
	/** 性别 */
	public static String SEX_MALE = "男";
	public static String SEX_FEMALE = "女";
	
	/** 关系 */
	/** 未关注 */
	public static String RELATION_NOT_INTERESTING = "0";
	/** 已关注 */
	public static String RELATION_INTERESTING = "1";
	/** 相互关注 */
	public static String RELATION_MUTUAL_INTERESTING = "2";
	/** 关系 */
	/** 粉丝（未关注） */
	public static String RELATION_FANS_NOTINTERESTING = "1";
	/** 粉丝（已关注） */
	public static String RELATION_FANS_INTERESTING = "2";
	
	/** 等级 */
	public static String LEVEL_DAREN = "达人";
	
	/** 0 */
	public static String STRING_ZERO = "0";
	
	/** 标志 */
	/** 赞 */
	public static String FLAG_NOT_PRAISE = "0";
	/**
	 * Flags are "0"/"1" strings and are compared against server values with equals.
	 */
	public static String FLAG_PRAISE = "1";
	/** 标志 */
	/** 收藏 */
	public static String FLAG_NOT_COLLECTION = "0";
	public static String FLAG_COLLECTION = "1";
	
	/** 地区 */
	/** 中国 */
	public static String AREA_CHINA = "中国";
	/** 海外 */
	public static String AREA_OVERSEA = "海外";
	
	/** 登录用户身份 */
	/** 是 */
	public static String USER_STATUS_YES = "1";
	/** 否 */
	public static String USER_STATUS_NO = "0";
	
	/** POI ID 不显示 */
	public static String POI_ID_NOSHOW = "POI_ID_NOSHOW";
	
	/** POI ID 定位城市信息 */
	public static String POI_ID_CITY = "POI_ID_CITY";
	
	/** 极光推送的消息 */
	public static String EXTRA_JPUSH_BUNDLE = "EXTRA_JPUSH_BUNDLE";
	
	/** 消息状态 未读 0*/
	public static String STATUS_MSG_NOT_READ = "0";
	
	/** 消息状态 已读 1*/
	public static String STATUS_MSG_READ = "1";
}
