package com.valdador.pwfl.util;

import java.text.Collator;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A collator for sorting names by the rules of the current locale (Spring's locale of the request, else the default).
 */
public final class CollatorInstance {

	private CollatorInstance() {
	}

	public static Collator get() {
		Collator collator = Collator.getInstance(LocaleContextHolder.getLocale());
		collator.setStrength(Collator.SECONDARY);
		return collator;
	}
}
