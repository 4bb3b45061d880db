package com.talrarex.util;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Listing a process's variables from its XPDL (ProcessVariableHelper), as the process e-mail notification tab
 * shows them: each data field with its name and basic type.
 */
class ProcessVariableHelperTest extends WebAppTestBase {

	@Test
	void notificationTabListsTheProcessVariables() throws Exception {
		login("admin", "enhydra");
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", packageId + ".xpdl"));

		String page = get("/ProcessEmailNotificaton.do?procTypeId=" + packageId + "_process&processPackageId=" + packageId).body();
		assertTrue(page.contains("<li>customer|Customer|STRING</li>") && page.contains("<li>amount|Amount|INTEGER</li>"), page);
	}
}
