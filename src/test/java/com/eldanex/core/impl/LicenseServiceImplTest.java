package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ILicense;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceImplTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void settings() throws Exception {
		EldanexProperties.loadFromArgs(new String[] { "SYSTEMPATH=" + dir, "INTERNALIP=127.0.0.1" });
	}

	@Test
	void everyCheckRefusesWithoutALicenceOrWithOnlyAnExpiredOne() throws Exception {
		String none = "<response><status>success</status></response>";
		String expired = "<response><status>success</status><licenses>"
				+ "<license><NAME>Features_Unlimited</NAME><EXPIRESON>1000</EXPIRESON></license>"
				+ "<license><NAME>Data_Unlimited</NAME><ISPAID>true</ISPAID><EXPIRESON>1000</EXPIRESON></license>"
				+ "</licenses></response>";
		for (String reply : new String[] { none, expired }) {
			TestServices s = new TestServices();
			s.reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply;
			s.user.loginBasic();
			LicenseServiceImpl l = s.licenses;
			for (Class<?> names : ILicense.class.getClasses()) {
				if (!names.getSimpleName().startsWith("APPS_LICENSE") && !names.getSimpleName().startsWith("FEATURES_LICENSE"))
					continue;
				for (Object name : names.getEnumConstants()) {
					String n = ((Enum<?>) name).name();
					assertFalse(l.hasAppLicense(n) || l.hasLicense(n) || l.hasFeature(n) || l.getFeatureAllowedBoolean(n), n);
					assertEquals(0, l.getFeatureAllowedInteger(n), n);
				}
			}
			assertFalse(l.isAnyLicensePaid());
			assertEquals(0, l.getLicenseRemainingData());
			assertFalse(l.checkCanSend(0) || l.checkCanSend(1));
		}
	}
}
