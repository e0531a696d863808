/*
 * Turns a date string into a relative-time label. getCreated_at parses the input with Date.parse,
 * then formats it and the current time with the shared sdf pattern. TimeDiff compares the two
 * strings and picks a label: hours, minutes or seconds ago, yesterday plus the time, or the date
 * without seconds.
 */
package com.zennotec.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class STimeUtils {
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static String getCreated_at(String time) {
		String str = null;
		try {
			long lcc_time = Date.parse(time);
			String currentdate = sdf.format(new Date());
			String created_at = sdf.format(new Date(lcc_time));
			str = TimeDiff(created_at, currentdate);
		} catch (Exception e) {
			// Any parse or format failure falls back to returning the input unchanged.
			str = time;
		}
		return str;
	}

	public static String TimeDiff(String s, String pEndTime) throws Exception {
		// yyyy-MM-dd HH:mm:ss
		long day=0,hour=0,minute=0,second = 0;
		Long nd = 1000 * 24 * 60 * 60l;
		Long nh = 1000 * 60 * 60l;
		Long nm = 1000 * 60l;
		Long ns = 1000l;
		Long beginL = sdf.parse(s).getTime();
		Long endL = sdf.parse(pEndTime).getTime();
		Long diff = endL - beginL;

		day = diff / nd;// 天
		hour = diff % nd / nh;// 小时
		minute = diff % nd % nh / nm;// 分钟
		second = diff % nm / ns / 60;// 秒

		if (day > 0) {
			if (day == 1)
				s = "昨天" + s.substring(10, 16);
			else {
				if (s == null || s.length() <= 3) {
					return s;
				}
				return s.substring(0, s.length() - 3);
			}

		} else {
			// If the times are less than a day apart but characters 8-9 (the day of month) differ,
			// the begin time fell on the previous day.
			if (!s.subSequence(8, 10).equals(pEndTime.subSequence(8, 10)))
				s = "昨天" + s.substring(10, 16);
			else {
				if (hour > 0)
					s = hour + "小时前";
				else {
					if (minute > 0)
						s = minute + "分钟前";
					else {
						if (second == 0)
							s = "刚刚";
						else
							s = second + "秒前";
					}

				}
			}
		}
		return s;
	}
}
