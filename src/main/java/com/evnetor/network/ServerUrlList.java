package com.evnetor.network;

public class ServerUrlList {

	private static final boolean RELEASE = true;

	/** The server's address is a setting: system property evnetor.server */
	public static final String URL_DOMAIN = System.getProperty("evnetor.server", "http://www.seniorclub.example");
	public static final String BASE_URL = URL_DOMAIN + "/";

	public static final String URL_SERVER = URL_DOMAIN +  "/app.php";
	public static final String URL_UC_SERVER = URL_DOMAIN +  "/uc_server/app.php";
	public static final String URL_AVATAR = URL_DOMAIN +  "/uc_server/avatar.php";
	public static final String URL_VERSION = "/m/AndroidUpdate.txt";
	public static final String URL_ABOUT = URL_DOMAIN +  "/about.html";
	/** The messaging gateway's address is a setting: system property evnetor.im */
	public static final String URL_IM_GATEWAY = System.getProperty("evnetor.im", "http://gw.api.taobao.com/router/rest");

	/** 新闻的parentId */
	public static final String NEWS_CATEGORY_PARENT_ID = "1";
	/** 问与答的parentId */
	public static final String QAA_CATEGORY_PARENT_ID = "37";
	/** 意见反馈的版块 */
	public static final String FEEDBACK_FORUM_ID = "36";
	
	/** 分享文章的URL  后缀 */
	public static final String NEWS_DETAIL_SHARE_SUFFIX = "/portal.php?mod=view&aid=";
}
