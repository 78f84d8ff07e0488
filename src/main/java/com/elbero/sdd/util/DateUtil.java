/*
 * Static helpers that convert between epoch millis, ISO-style strings, Date objects and two
 * display patterns, where type 0 picks the Chinese pattern and any other value the dashed one. All
 * formatting and parsing use the device's default time zone.
 */
package com.elbero.sdd.util;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 说明:时间格式转换类
 * 0表示中文格式   2015年6月30日
 * 1表示英文格式   2015-06-30
 */
public class DateUtil {

	/**
	 * 转成中文格式
	 * 
	 * @param timeStamp
	 * @return
	 */
	public static String formatTimestamp(long timeStamp, int type) {
		SimpleDateFormat df;
		if(type == 0)
			df=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		else
			df=new SimpleDateFormat("yyyy年MM月dd日");
		// The 8-hour shift happens before formatting in the default zone, and type 0 also prints
		// the time. For example, timestamp 0 on a UTC+8 device prints 1970年01月01日 00:00:00 with
		// type 0.
		Date date = new Date(timeStamp - 8 * DateUtils.HOUR_IN_MILLIS);// 减去8小时的时间
		return df.format(date);
	}
	/**
	 * 转成相应的时间格式
	 * 
	 * @param isoTime
	 * @return
	 * 
	 * 
	 */
	public static String formatIsoDate(String isoTime,int type) {
		String beijingTime = "";
		// For "2015-06-30T12:30:45" this yields "2015-06-30 12:30:45" and then "2015年06月30日" (type
		// 0) or "2015-06-30". Input with no "T" throws ArrayIndexOutOfBoundsException, and a parse
		// failure returns "".
		String[] tims = isoTime.split("T");// 拆分成两个字符串
		String standardFormat = tims[0] + " " + tims[1];// 标准格式的时间
		 SimpleDateFormat sdf;// 2011-06-12 to 2011年06月12 type=0表示使用中文格式
		if(type ==0)
		 sdf =new SimpleDateFormat("yyyy年MM月dd日");
		else
		 sdf =new SimpleDateFormat("yyyy-MM-dd");
		// 读取当前标准时间字符串转成相应格式的时间字符串
		SimpleDateFormat standardDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		
		try {
			
			beijingTime = sdf.format(standardDateFormat.parse(standardFormat));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return beijingTime;
	}

	/**
	 * 解析传进来的字符串，取得相应的date对象
	 * 
	 * @param original_date
	 * @return
	 */
	public static Date parseDate(String original_date,int type) throws ParseException {
		SimpleDateFormat sformat;
		if(type == 0)
			 sformat = new SimpleDateFormat("yyyy年MM月dd日");
		else 
			 sformat = new SimpleDateFormat("yyyy-MM-dd");
		return sformat.parse(original_date);
	}

	/**
	 * 解析字符串为毫秒格式
	 * 
	 * @param date
	 * @throws ParseException
	 */
	public static long parseTimestamp(String date,int type) throws ParseException {
		Date parsedDate = parseDate(date,type);
		return parsedDate == null ? 0L : toMillis(parsedDate);
	}

	public static long toMillis(Date date) {
		return date.getTime();
	}
}
