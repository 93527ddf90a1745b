/*
 * Turns a timer's stored parameter text into a list of strings used as method arguments.
 */
package com.solsarel.timer;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimerHelper
{
	public static final List<String> getMethodParameterList(String strParametersGot)
	{
		String[] parameters = null;
		Boolean isEmpty = StringUtils.isEmpty(strParametersGot);
		// A fully quoted value is split only on the quote-comma-quote separator, so commas inside
		// values survive: "a,b","c" gives [a,b] and [c].
		if (!isEmpty && strParametersGot.startsWith("\"") && strParametersGot.endsWith("\""))
		{
			parameters = strParametersGot.substring(1, strParametersGot.length() - 1).split("\\\",\\\"");
		}
		else if(!isEmpty)
		{
			// The limit of -1 keeps trailing empty fields, so "a,," gives three elements.
			parameters = strParametersGot.split(",", -1);
		}
		else if(null == strParametersGot)
		{
			// Null gives an empty list, while an empty string gives one empty argument.
			parameters = new String[]{};
		}
		else
		{
			parameters = new String[]{ "" };
		}
		return Arrays.asList(parameters);
	}
}
