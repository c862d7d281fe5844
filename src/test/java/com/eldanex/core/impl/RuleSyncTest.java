package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.core.service.IUserService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleSyncTest
{
	@TempDir
	Path dir;

	static String rule(String subject)
	{
		return "<RULE><SUBJECT>" + subject + "</SUBJECT><DEVICES><DEVICE><USERID>bob@example.com</USERID>"
				+ "<DEVICEID>bob-pc</DEVICEID></DEVICE></DEVICES><OPTIONS><UID>" + subject + "</UID><SOURCEFOLDER>/tmp/"
				+ subject + "</SOURCEFOLDER></OPTIONS></RULE>";
	}

	@AfterEach
	void forgetRules()
	{
		SyncRuleManager.getInstance(null).reset();
	}

	@Test
	void withoutLicenceEveryRuleIsListedDisabledSortedBySubject() throws Exception
	{
		DownloadService.setSystemDirectory(dir.toFile());
		Files.writeString(DownloadService.getSendRulesFile().toPath(), "<RULES><POLLTIME>10</POLLTIME>"
				+ rule("Photos") + rule("Docs") + "</RULES>");
		IService service = Stubs.of(IService.class, Map.of(
				"getSpaceService", Stubs.of(ISpaceService.class, Map.of()),
				"getLicenseService", Stubs.of(ILicenseService.class, Map.of()),
				"getContactsService", Stubs.of(IContactsService.class, Map.of()),
				"getUserService", Stubs.of(IUserService.class, Map.of("getSelfID", "alice@example.com"))));

		List<Map<String, Object>> rules = new RuleSync(service).getRules();

		assertEquals(List.of("Docs", "Photos"), rules.stream().map(r -> r.get(ISpace.SUBJECT)).toList());
		for (Map<String, Object> rule : rules)
			assertEquals("false", rule.get(ISpace.SPACE_OPTION_ENABLED));
	}
}
