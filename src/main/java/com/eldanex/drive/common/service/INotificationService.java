/*
 * Contract for sending email about file events, supplied as nested maps of file sets.
 */
package com.eldanex.drive.common.service;

import java.io.File;
import java.util.HashSet;
import java.util.Map;

public interface INotificationService {

	void sendFileEventEmail(Map<String, Map<String, HashSet<File>>> fileEvents);

}
