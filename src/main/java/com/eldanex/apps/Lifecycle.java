package com.eldanex.apps;

/**
 * Lifecycle interface used to notify Views when different lifecycle events
 * happen.
 *
 */
public interface Lifecycle {

	public void onCreate( Object view );
	public void onDestroy( Object view );
	public void refresh( Object view );
}
