/*
 * Converts strings to numbers, booleans and dates with caller-chosen fallbacks, and offers small
 * search and parsing helpers. Each numeric converter returns its default when the input is null,
 * empty or rejected by the boxed type's valueOf. The lowercase names return primitives defaulting
 * to zero; the capitalised numeric ones return boxed values defaulting to null. Date parsing and
 * formatting share three static formats that useDateFormat replaces.
 */
package com.obmetra.common;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StringUtils
{
	public static float tofloat(String value, float fDefault)
	{
		float fReturn = fDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				// Float.valueOf trims surrounding whitespace, so " 1.5 " parses to 1.5 rather than
				// falling back.
				fReturn = Float.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return fReturn;
	}
	
	public static float tofloat(String value)
	{
		return tofloat(value, 0);
	}
	
	public static Float toFloat(String value, Float fDefault)
	{
		Float fReturn = fDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				fReturn = Float.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return fReturn;
	}
	
	public static Float toFloat(String value)
	{
		return toFloat(value, null);
	}
	
	public static double todouble(String value, double dDefault)
	{
		double dReturn = dDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				dReturn = Double.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return dReturn;
	}
	
	public static double todouble(String value)
	{
		return todouble(value, 0d);
	}
	
	public static Double toDouble(String value, Double dDefault)
	{
		Double dReturn = dDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				dReturn = Double.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return dReturn;
	}
	
	public static Double toDouble(String value)
	{
		return toDouble(value, null);
	}
	
	public static int toint(String value, int iDefault)
	{
		int iReturn = iDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				// Integer.valueOf does not trim, so " 5" fails and yields iDefault, as does a
				// value beyond int range.
				iReturn = Integer.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return iReturn;
	}
	
	public static int toint(String value)
	{
		return toint(value, 0);
	}
	
	public static Integer toInteger(String value, Integer iDefault)
	{
		Integer iReturn = iDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				iReturn = Integer.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return iReturn;
	}
	
	public static Integer toInteger(String value)
	{
		return toInteger(value, null);
	}
	
	public static long tolong(String value, long lDefault)
	{
		long lReturn = lDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				lReturn = Long.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return lReturn;
	}
	
	public static long tolong(String value)
	{
		return tolong(value, 0);
	}
	
	public static Long toLong(String value, Long lDefault)
	{
		Long lReturn = lDefault;
		if(value != null && value.length() > 0)
		{
			try
			{
				lReturn = Long.valueOf(value);
			}
			catch(NumberFormatException e)
			{ }
		}
		
		return lReturn;
	}
	
	public static Long toLong(String value)
	{
		return toLong(value, null);
	}
	
	public static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	public static DateFormat timeFormat = new SimpleDateFormat("hh:mm:ssa");
	public static DateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssa");
	public static void useDateFormat(String strDateFormat, boolean b24HourClock) //MM/dd/yyyy
	{
		try
		{
			// The same time pattern feeds both timeFormat and the combined date-time pattern, e.g.
			// "dd.MM.yyyy" with a 24-hour clock gives "dd.MM.yyyy HH:mm:ss".
			String s = b24HourClock ? "HH:mm:ss" : "hh:mm:ssa";
			// timeFormat is assigned before the date patterns are built, so an invalid
			// strDateFormat still changes timeFormat while the two date formats keep their old
			// values.
			timeFormat = new SimpleDateFormat(s);
			DateFormat dateFormat_ = new SimpleDateFormat(strDateFormat);
			DateFormat dateTimeFormat_ = new SimpleDateFormat(strDateFormat + " " + s);
			
			dateFormat = dateFormat_;
			dateTimeFormat = dateTimeFormat_;
		}
		catch(Exception e)
		{
			Log.e("rc_commons", "unknown date format " + strDateFormat, e);
		}
	}
	
	public static Date toDateTime(String value, Date dDefault)
	{
		Date d = null;
		if(value != null && value.length() > 0)
		{
			try
			{
				// DateFormat.parse(String) allows trailing text but needs the whole pattern at the
				// start, so a date-only value such as "03/14/2020" fails here and is parsed by
				// dateFormat below.
				d = dateTimeFormat.parse(value);
			}
			catch (ParseException e) 
			{ }
			
			if(d == null)
			{
				try
				{
					d = dateFormat.parse(value);
				}
				catch (ParseException e) 
				{ }
			}
		}
		
		if(d == null)
			d = dDefault;
		return d;
	}
	
	public static Date toDateTime(String value)
	{
		// The fallback is the current time, so unparsable input yields now rather than null.
		return toDateTime(value, new Date());
	}
	
	public static String dateTimeToString(Date dateTime, String strDefault)
	{
		String output = strDefault;
		if(dateTime != null)
			output = dateTimeFormat.format(dateTime);
		
		return output;
	}
	
	public static String dateTimeToString(Date dateTime)
	{
		return dateTimeToString(dateTime, "");
	}
	
	public static Date toDate(String value, Date dDefault)
	{
		Date d = null;
		if(value != null && value.length() > 0)
		{
			// Everything from the first space on is cut off, so "03/14/2020 10:00:00AM" parses as
			// its date alone.
			int iSpace = value.indexOf(' ');
			String s = value;
			if(iSpace > -1)
				s = value.substring(0, iSpace);
			
			try
			{
				d = dateFormat.parse(s);
			}
			catch (ParseException e) 
			{ }
		}
		
		if(d == null)
			d = dDefault;
		return d;
	}
	public static Date toDate(String value)
	{
		return toDate(value, new Date());
	}
	
	public static String dateToString(Date date, String strDefault)
	{
		String output = strDefault;
		if(date != null)
			output = dateFormat.format(date);
		
		return output;
	}
	
	public static String dateToString(Date date)
	{
		return dateToString(date, "");
	}
	
	public static String timeToString(Date date, String strDefault)
	{
		String output = strDefault;
		if(date != null)
			output = timeFormat.format(date);
		
		return output;
	}
	
	public static String timeToString(Date date)
	{
		return timeToString(date, "");
	}
	
	public static boolean toboolean(String value, boolean bDefault)
	{
		boolean bReturn = bDefault;
		// Boolean.parseBoolean is true only for "true" in any letter case, so a non-empty value
		// like "yes" gives false, not bDefault.
		if(value != null && value.length() > 0)
			bReturn = Boolean.parseBoolean(value);
		
		return bReturn;
	}
	
	public static boolean toboolean(String value)
	{
		return toboolean(value, false);
	}
	
	public static Boolean toBoolean(String value, Boolean bDefault)
	{
		Boolean bReturn = bDefault;
		if(value != null && value.length() > 0)
			bReturn = Boolean.parseBoolean(value);
		
		return bReturn;
	}
	
	public static Boolean toBoolean(String value)
	{
		// Unlike the boxed numeric converters, the fallback here is false, not null.
		return toBoolean(value, false);
	}
	
	public static String toString(Object value, String strDefault)
	{
		String strReturn = strDefault;
		if(value != null)
			strReturn = value.toString();
		
		return strReturn;
	}
	
	public static String toString(Object value)
	{
		return toString(value, "");
	}
	
	public static String merge(List arr, String strSeparator)
	{
		StringBuilder buf = new StringBuilder();
		// Null items are skipped and add no separator: ["a", null, "b"] with ", " gives "a, b".
		for(Object o : arr)
		{
			if(o != null)
			{
				if(buf.length() > 0)
					buf.append(strSeparator);
				buf.append(o.toString());
			}
		}
		
		return buf.toString();
	}
	
	public static int indexOf(String strContent, String strFind, int iStart, boolean bReturnIndexAfter)
	{
		int output = -1;
		if(strContent != null && strFind != null)
		{
			output = strContent.indexOf(strFind, iStart);
			// With bReturnIndexAfter the result points just past the match, e.g. "a=b" finding "="
			// gives 2; -1 is returned unchanged.
			if(output >= 0 && bReturnIndexAfter)
				output += strFind.length();
		}
		
		return output;
	}
	
	public static boolean equals(String str1, String str2)
	{
		// Two nulls compare as not equal here.
		if(str1 == null || str2 == null)
			return false;
		else
			return str1.equals(str2);
	}
	
	public static boolean isEmpty(String strValue)
	{
		return strValue == null || strValue.length() == 0;
	}
	
	/**
	 * strSeparatedBy is a regular expression. Pairs with no "=" are dropped; the value is all after
	 * the first "=" (it may hold more). Keys are uppercased and trimmed, one quote is stripped from
	 * each end of the value, and later duplicates overwrite earlier ones.
	 */
	public static HashMap<String, String> parseKeyValuePairs(String strLine, String strSeparatedBy)
	{
		HashMap<String, String> output = new HashMap<String, String>();
		if(strLine != null)
		{
			String[] arrParams = strLine.split(strSeparatedBy);
			for(String s : arrParams)
			{
				String[] arrParts = s.split("=", 2);
				if(arrParts.length == 2 && arrParts[0] != null && arrParts[1] != null)
				{
					String strValue = arrParts[1];
					if(strValue.length() > 0 && strValue.charAt(0) == '"')
						strValue = strValue.substring(1);
					if(strValue.length() > 0 && strValue.charAt(strValue.length() - 1) == '"')
						strValue = strValue.substring(0, strValue.length() - 1);
					
					
					// Keys are uppercased before trimming, so " id " and "ID" land on the same
					// entry.
					output.put(arrParts[0].toUpperCase().trim(), strValue);
				}
			}
		}
		
		return output;
	}
	
	// strAfter==null means take till end of string
	public static String getValueBetween(String strContent, String strBefore, String strAfter, Ptr<Integer> pIndex)
	{
		String output = null;
		if(strContent != null)
		{
			int iStart = 0;
			if(pIndex != null)
			{
				iStart = pIndex.get();
				// A saved index at or past the end ends an iteration with null, before any search.
				if(iStart < 0 || iStart >= strContent.length())
					return null;
			}
			iStart = indexOf(strContent, strBefore, iStart, true);
			
			// A match must end after position 0; a missing or null strBefore gives -1, and an
			// empty strBefore found at 0 gives 0, so both return null.
			if(iStart > 0)
			{
				int iEnd;
				if(strAfter != null)
				{
					iEnd = strContent.indexOf(strAfter, iStart);
					if(iEnd < 0)
						return null;

					// Advancing pIndex past strAfter lets repeated calls walk successive values:
					// in "a[1]b[2]" with "[" and "]", calls from 0 return "1" (index 4), then "2"
					// (index 8), then null.
					if(pIndex != null)
						pIndex.set(iEnd + strAfter.length());
				}
				else
				{
					iEnd = strContent.length();
					if(pIndex != null)
						pIndex.set(iEnd);
				}

				output = strContent.substring(iStart, iEnd);
			}
		}
		
		return output;
	}
	public static String getValueBetween(String strContent, String strBefore, String strAfter)
	{
		return getValueBetween(strContent, strBefore, strAfter, null);
	}


}
