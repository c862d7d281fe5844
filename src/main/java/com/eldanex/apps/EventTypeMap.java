package com.eldanex.apps;

//maps a notification level's ordinal to the code used for choosing the tray message type
final class EventTypeMap
{
	/**
	 * Sized by the number of levels. Any entry past index 2 stays 0, which falls to the INFO
	 * default in TrayNotifier.
	 */
	static final int[] typeCodes = new int[SpaceRecord.Level2.values().length];
	
	static
	{
		try
		{
			// Codes 1, 2 and 3 select ERROR, INFO and WARNING in TrayNotifier.
			typeCodes[0] = 1;	//LEVEL_1
		}
		catch(NoSuchFieldError ex1)
		{
		}
		try
		{
			typeCodes[1] = 2;	//LEVEL_2
		}
		catch(NoSuchFieldError ex2)
		{
		}
		try
		{
			typeCodes[2] = 3;	//LEVEL_3
		}
		catch(NoSuchFieldError ex3)
		{
		}
	}
}
