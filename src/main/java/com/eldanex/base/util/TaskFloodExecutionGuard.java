package com.eldanex.base.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/***
 * Guards a thread from getting executed some/many 
 * times when there are many calls to do the same.
 *
 */
public class TaskFloodExecutionGuard {
	private static Map<String,Long> lastExecutedMap = Collections.synchronizedMap(new HashMap<String, Long>());
		
	public static boolean allow(String threadName,long gap){
		boolean isExecute = false;
		long now = System.currentTimeMillis();
		long lastExecuted=0;
		try{
			if(lastExecutedMap.containsKey(threadName)){
				lastExecuted = lastExecutedMap.get(threadName);
			}
		}catch(Exception e){
			
		}
		

		if(now - lastExecuted > gap){
			
			isExecute = true;
			lastExecutedMap.put(threadName, now);
			
		}
		
		return isExecute;
	}
}
