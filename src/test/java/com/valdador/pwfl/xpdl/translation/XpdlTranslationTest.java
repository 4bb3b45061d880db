/*
 * Loads an XPDL package under a unique id through the package servlet, then checks its process
 * name as the translation provider gives it. It adds a Polish translation through the service and
 * reads it back, both through the service and through I18Nxpdl. A second test takes the last
 * server translator and checks that it formats a bundle message with an argument and refuses a key
 * it does not know.
 */
package com.valdador.pwfl.xpdl.translation;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.i18n.xpdl.TranslationProvider;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.xpdl.XpdlTranslationService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * XPDL translations (no caller in the code: called in the running program's Spring context): the texts of a
 * loaded package version, translations added for a language, I18Nxpdl reading the translation before the package's
 * own text; the I18NCustom translator of the server translators.
 */
class XpdlTranslationTest extends WebAppTestBase {

	@Test
	void translationOverridesThePackageText() throws Exception {
		login("admin", "enhydra");
		// A unique id keeps this load from clashing with packages loaded by earlier runs or tests.
		String id = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", id, id + ".xpdl");
		assertEquals("{success:true}", post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl")).body());
		// The key of the package's process element, used for every lookup below.
		String processKey = XpdlKey.forPackage(id).forProcess(id + "_process").getKey();
		Locale polish = new Locale("pl");

		// Before any translation is added, the provider gives the package's own process name.
		assertEquals("Order process", SpringContext.getBean(TranslationProvider.class).getUpdatedTranslations(id, "1").get(processKey));

		XpdlTranslationService service = SpringContext.getBean(XpdlTranslationService.class);
		service.addTranslations(Map.of(polish, Map.of(processKey, "Proces zamówienia")));

		// German is requested but has no entries, so it is left out of the result rather than
		// mapped to an empty map.
		assertEquals(Map.of(polish, Map.of(processKey, "Proces zamówienia")), service.getTranslations(id, List.of(polish, Locale.GERMAN)));
		assertEquals("Proces zamówienia", new I18Nxpdl(polish).getString(processKey));
		// English has no translation, so I18Nxpdl falls back to the package's own text.
		assertEquals("Order process", new I18Nxpdl(Locale.ENGLISH).getString(processKey));
	}

	@Test
	void customTranslatorFormatsBundleTextsAndRefusesUnknownKeys() throws Exception {
		List<Translator> server = Translators.getAll(TranslatorScope.SERVER);
		// Relies on the custom translator being last in the server list.
		Translator custom = server.get(server.size() - 1);

		// The argument "p" fills the placeholder in the bundle text.
		assertEquals("Process p is removed", custom.getMessage("xpdl.differences.processRemoved", Locale.ENGLISH, "p"));
		// An unknown key throws rather than falling back to the key itself.
		assertThrows(NoTranslationException.class, () -> custom.getMessage("th.no.such.key", Locale.ENGLISH));
	}
}
