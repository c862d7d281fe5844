package com.eldanex.apps;

/**
 * Marker interface.
 */
public interface MarkerInterface {

}
