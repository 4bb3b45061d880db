package com.valdador.pwfl.web.controller.api.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * System parameters: the supported languages that the login page and the editors offer follow their
 * parameter. (Its list, create, change, delete, export and import are tested in SystemParameterExportTest.)
 */
class SystemParametersTest extends WebAppTestBase {

	@Test
	void supportedLanguagesFollowTheirParameter() throws Exception {
		assertEquals("[\"pl\",\"en\"]", get("/api/system/parameters/supportedLanguages").body());
		setSupportedLanguages("pl;en;de;");
		try {
			// the trailing separator gives no empty entry
			assertEquals("[\"pl\",\"en\",\"de\"]", get("/api/system/parameters/supportedLanguages").body());
		} finally {
			setSupportedLanguages("pl;en");
		}
	}

	private static void setSupportedLanguages(String value) throws Exception {
		try (Connection db = db(); PreparedStatement update = db.prepareStatement(
				"update pm_systemparameters set parametervalue = ? where parameterkey = 'SUPPORTED_LANGUAGES'")) {
			update.setString(1, value);
			update.executeUpdate();
		}
	}
}
