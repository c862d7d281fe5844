/*
 * Static helpers that build XML markup as plain strings and strip characters that XML 1.0 does not
 * allow; XMLObjectImpl uses the stripping step on values before writing them into attributes,
 * CDATA and text.
 */
package com.eldanex.base.xml;

import java.util.Map;

public class XMLUtil
{

	public static String xmlStartTag(String tagName)
	{
		StringBuilder startTag = new StringBuilder();
		startTag.append("<").append(tagName).append(">");
		return startTag.toString();
	}

	public static String xmlEndTag(String tagName)
	{
		StringBuilder startTag = new StringBuilder();
		startTag.append("</").append(tagName).append(">");
		return startTag.toString();
	}

	/**
	 * Returns an empty string when data is null or blank after cleaning; otherwise data is
	 * trimmed, and each "]]>" is split across two CDATA sections so the section cannot close
	 * early.
	 */
	public static String xmlTag(String tagName, String data)
	{
		data = removeInvalidXMLCharacters(data);
		StringBuilder returnData = new StringBuilder();
		if (data != null && data.trim().length() > 0)
		{
			returnData.append("<").append(tagName).append("><![CDATA[")
					.append(data.trim().replace("]]>", "]]]]><![CDATA[>")).append("]]></")
					.append(tagName).append(">");
		}
		return returnData.toString();
	}

	/**
	 * Concatenates one tag per entry; an entry with a null value is skipped because its
	 * NullPointerException is caught.
	 */
	public static String mapToXML(Map<String, ? extends Object> map)
	{
		StringBuilder xml = new StringBuilder();
		for (String key : map.keySet())
		{
			try
			{
				xml.append(XMLUtil.xmlTag(key, map.get(key).toString()));
			}
			catch (Exception e)
			{

			}
		}
		return xml.toString();
	}

	/**
	 * Keeps tab, newline, carriage return and the code point ranges XML 1.0 allows; null or empty
	 * input gives an empty string, and an unpaired surrogate is dropped since it falls outside
	 * every kept range.
	 */
	public static String removeInvalidXMLCharacters(String str)
	{
		try
		{
			StringBuilder finalStr = new StringBuilder();
			if (str == null || "".equals(str))
			{
				return "";
			}
			for (int i = 0; i < str.length(); )
			{
				// work on code points so supplementary characters are kept whole
				int c = str.codePointAt(i);
				if ((c == 0x9) || (c == 0xA) || (c == 0xD) || ((c >= 0x20) && (c <= 0xD7FF))
						|| ((c >= 0xE000) && (c <= 0xFFFD)) || ((c >= 0x10000) && (c <= 0x10FFFF)))
				{
					finalStr.appendCodePoint(c);
				}
				i += Character.charCount(c);
			}
			return finalStr.toString();
		}
		catch (Exception e)
		{
			return str;
		}
	}
}
