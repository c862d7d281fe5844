package com.eldanex.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eldanex.base.util.NetworkInfo;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest
{
	@TempDir
	static Path dir;

	@BeforeAll
	static void systemFolder() throws Exception
	{
		EldanexProperties.loadFromArgs(new String[] {"SYSTEMPATH=" + dir, "INTERNALIP=127.0.0.1"});
		DownloadService.setSystemDirectory(dir.toFile());
	}

	@Test
	void propertySavedIsReadBackAfterReloadAndCommandLineOverridesIt() throws Exception
	{
		EldanexProperties.setProperty("SETTINGS_TEST", "saved");
		EldanexProperties.save();
		EldanexProperties.setProperty("SETTINGS_TEST", "unsaved");
		EldanexProperties.load();
		assertEquals("saved", EldanexProperties.getProperty("SETTINGS_TEST"));
		assertEquals(dir.resolve("eldanex.properties").toFile(), EldanexProperties.getFile());

		EldanexProperties.loadFromArgs(new String[] {"--SETTINGS_TEST=fromArgs", "positional"});
		EldanexProperties.load();
		assertEquals("fromArgs", EldanexProperties.getProperty("SETTINGS_TEST"));
	}

	@Test
	void preferenceSavedSurvivesResetAndUnsavedOneDoesNot()
	{
		PreferencesService.setPref("PREF_SAVED", "1");
		PreferencesService.save();
		PreferencesService.setPref("PREF_UNSAVED", "2");
		PreferencesService.reset();
		assertEquals("1", PreferencesService.getPref("PREF_SAVED", null));
		assertNull(PreferencesService.getPref("PREF_UNSAVED", null));
		assertEquals(dir.resolve("conf").toFile(), DownloadService.getPrefsFile().getParentFile());
	}

	@Test
	void selfNetworkInfoUsesInternalIpSettingAndKeepsItsDeviceId() throws Exception
	{
		NetworkInfo first = NetworkService.getSelfNetworkInfo();
		assertEquals("127.0.0.1", first.internalIP);
		assertNotNull(first.deviceID);
		EldanexProperties.load();
		assertEquals(first.deviceID, NetworkService.getSelfNetworkInfo().deviceID);
	}
}
