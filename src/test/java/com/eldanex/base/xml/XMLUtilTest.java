package com.eldanex.base.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XMLUtilTest
{
	@Test
	void mapToXmlWrapsValuesInCdataAndSkipsNullsAndInvalidCharacters()
	{
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("a", " x\u0001 ");
		map.put("b", null);
		map.put("c", 5);
		assertEquals("<a><![CDATA[x]]></a><c><![CDATA[5]]></c>", XMLUtil.mapToXML(map));
	}

	@Test
	void mapToXmlKeepsValueContainingCdataEndMarker() throws Exception
	{
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("a", "x]]>y");
		XMLObject xo = new XMLObject("<r>" + XMLUtil.mapToXML(map) + "</r>");
		assertEquals("x]]>y", xo.getNodeText("/a"));
	}
}
