/*
 * Holds a title, description and sort order for a space entry. Nested Category and Level2 classes
 * act as constant holders whose values() return copies of private int arrays. toSpaceXml builds a
 * fragment containing only the space id tag.
 */
package com.eldanex.apps;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.xml.XMLUtil;

import java.util.Date;
import java.util.UUID;

public class SpaceRecord
{
	private Date createdAt;
	private String note;
	public String title;
	public String description;
	public int sortOrder;

	// enum-like holder of the category constants
	public static final class Category
	{
		private static int current = 1;

		private static final int[] VALUES = new int[] { 1 };

		public static int[] values()
		{
			// Returning a clone keeps callers from changing the shared static array.
			return VALUES.clone();
		}

		private Category( String name, int value )
		{
		}
	}

	public static final class Level2
	{
		public static final int LEVEL_1 = 1;
		public static final int LEVEL_2 = 2;
		public static final int LEVEL_3 = 3;
		/**
		 * Kept in ascending order, LEVEL_1 to LEVEL_3, and handed out only as copies.
		 */
		private static final int[] LEVELS = new int[] { LEVEL_1, LEVEL_2, LEVEL_3 };

		public static int[] values()
		{
			return LEVELS.clone();
		}

		private Level2( String name, int value )
		{
		}
	}

	public SpaceRecord( String title, String description, int sortOrder )
	{
		new Date();
		this.title = title;
		this.description = description;
		this.sortOrder = sortOrder;
	}

	private static UUID newUuid()
	{
		return UUID.randomUUID();
	}

	public SpaceRecord()
	{
	}

	/**
	 * The result is a single element produced by XMLUtil.xmlTag for ISpace.SPACEID with the given
	 * id.
	 */
	public static String toSpaceXml( String spaceId )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( XMLUtil.xmlTag( ISpace.SPACEID, spaceId ) );

		return sb.toString();
	}
}
