package com.cyrano.webread.utils;

/**
 * App-wide settings and the state that screens share.
 */
public class Constants {
	// 统计事件名前缀
	public static final String MARKET = "webread_";
	// 当前版本，与服务端版本列表比较
	public static final double VERSION = 1.0;
	public static final String VERSION_STR = "1.0";
	// 服务端有更新版本时置为true
	public static boolean UPDATE_FLAGE = false;
	// 新版本下载地址
	public static final String APKURL = "http://api.magapp.example/download/webread.apk";
	// 首页当前页："0" 最新推荐，"1" 免费体验
	public static String FRONTCURRENTPAGE = "0";
	// 书架当前页：0 收藏文章，1 收藏期刊，2 订阅，3 最近阅读
	public static int SHELF_STATE = 3;

	// 阅读主题与字号，取值与 assets/article.html 一致
	public static final int STYLE_1 = 1;
	public static final int STYLE_2 = 2;
	public static final int STYLE_3 = 3;
	public static final int STYLE_4 = 4;
	public static final int FONT_1 = 1;
	public static final int FONT_2 = 2;
	public static final int FONT_3 = 3;
	public static int STYLE = STYLE_1;
	public static int FONT = FONT_2;
}
