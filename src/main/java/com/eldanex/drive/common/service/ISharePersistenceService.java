/*
 * Persistence contract exposing one operation, print, which takes no arguments and returns
 * nothing.
 */
package com.eldanex.drive.common.service;

public interface ISharePersistenceService {

	void print(); 
}
