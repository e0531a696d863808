/*
 * Holds shared constants: image download type codes, text and timeline limits, the default notice
 * and app versions that CheckTipsService reads, storage directories, and the notice URL.
 */
package com.zennotec.utils;

public class Constant {
	
	public static final int downloadimgtype_profileimg = 0;
	public static final int downloadimgtype_attachesimg = 1;
	public static final int downloadimgtype_attacheimg = 2;
	public static final int downloadimgtype_mapinfo = 3;
	public static int TEXT_MAX = 163;
	public static int TIMELINE_MAX=30;
	
	public static final int version=0;
	public static final String app_version="1.0.1";
	
	public static String phototempDir = "/sdcard/newsportal/weibo/temp/";
	public static String photodownloadDir = "/sdcard/newsportal/weibo/download/";
	public static String photouserDir = "/sdcard/newsportal/weibo/photouser/";
	public static String photocacheDir = "/sdcard/newsportal/weibo/imgcache/";
	public static String phototuploadfile = phototempDir + "upload_tmp.jpg";
	/**
	 * Holds the millisecond time at class load as decimal text; CheckTipsService passes it to
	 * HttpUtils as the URL.
	 */
	public static String NOTIFYURL=""+System.currentTimeMillis();
	public static final String APPTAG="ZENNOTEC_WB";
	

}
