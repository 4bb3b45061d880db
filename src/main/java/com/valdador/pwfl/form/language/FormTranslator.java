package com.valdador.pwfl.form.language;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Translates the messages of the task form (keys of the message bundle).
 */
@Component
public class FormTranslator {

	public String translateMessage(Locale locale, String key) {
		return MessageHelper.getOptionalMessage(key, locale);
	}
}
