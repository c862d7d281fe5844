/*
 * Interface constants are implicitly public static final, so any class can read these window
 * sizes, the service key, the size limit and the diagnostics action names directly.
 */
package com.eldanex.apps;

import com.eldanex.base.service.IEldanex;

public interface AppConstants extends IEldanex
{

	// Constants for the app
    public int MAIN_MIN_WIDTH = 800;
	public int MAIN_MIN_HEIGHT = 700;
	public double MAIN_DEFAULT_WIDTH = 1280;
	public double MAIN_DEFAULT_HEIGHT = 720;
	public double DIALOG_WIDTH = 1280;
	public double DIALOG_HEIGHT = 720;

	public int SMALL_WIDTH = 640;
	public int SMALL_HEIGHT = 480;
	public int LARGE_WIDTH = 1280;
	public int LARGE_HEIGHT = 960;

	public int COMPACT_WIDTH = 640;
	public int COMPACT_HEIGHT = 480;
	public int WIDE_WIDTH = 1280;
	public int WIDE_HEIGHT = 960;
	public String AUTO_RESTART_SERVICE = "AUTORESTARTSERVICE";
	/**
	 * The l suffix makes this a long literal; 4294967296 is 2^32 and does not fit in an int.
	 */
	public long FOUR_GIGABYTES = 4294967296l;

	public String SEND_DIAGNOSTICS_ACTION = "senddiagnostics";
	public String RECEIVE_DIAGNOSTICS_ACTION = "receivediagnostics";
}
