/*
 * Resolves the server's message keys. A single lookup asks SystemTranslationService first and
 * reads the messages resource bundle only when there is no SpringContext or the service throws. A
 * whole-locale listing merges the provider's default texts with the modified SERVER texts of
 * source plusworkflow, or reads only the bundle when the provider is absent or fails.
 * resolveMessage turns a missing text into NoTranslationException and applies arguments through
 * MessageFormat.
 */
package com.valdador.pwfl.translation.support;

import com.valdador.pwfl.translation.AbstractTranslator;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.SystemTranslationProvider;
import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.dto.SystemTranslationDto;
import com.valdador.pwfl.util.SpringContext;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's own texts: the message bundle with the administrator's changes (SystemTranslationService). Without
 * the Spring context or the database only the bundle is read.
 */
public class SystemTranslator extends AbstractTranslator {

	private static final Logger log = LoggerFactory.getLogger(SystemTranslator.class);

	/**
	 * getMessages keeps only modified texts with this source, and find passes it to the service.
	 */
	private static final String SOURCE = "plusworkflow";

	@Override
	public Map<String, String> getMessages(Locale locale) {
		Map<String, String> messages = new HashMap<>();
		Optional<SystemTranslationProvider> provider = bean(SystemTranslationProvider.class);
		if (provider.isPresent()) {
			try {
				// Defaults go in first so that the modified texts put in below overwrite them key
				// by key.
				provider.get().getDefaultTranslations(locale).forEach(t -> messages.put(t.getKey(), t.getValue()));
				provider.get().getModifiedTranslations(locale).stream()
						.filter(t -> SOURCE.equals(t.getSource()) && t.getScope() == TranslatorScope.SERVER)
						.forEach(t -> messages.put(t.getKey(), t.getValue()));
				return messages;
			} catch (RuntimeException e) {
				log.debug("System translations not readable: {}", e.getMessage());
				// Drops the partial result so the bundle read below starts from an empty map.
				messages.clear();
			}
		}
		ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
		bundle.keySet().forEach(key -> messages.put(key, bundle.getString(key)));
		return messages;
	}

	@Override
	protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
		String text = find(key, locale);
		if (text == null) {
			throw new NoTranslationException(key, locale);
		}
		// like the Spring message source: only texts with arguments are MessageFormat patterns
		if (args == null || args.length == 0) {
			return text;
		}
		try {
			// E.g. the text "{0} items" with the single argument 3 gives "3 items".
			return MessageFormat.format(text, args);
		} catch (IllegalArgumentException e) {
			// A malformed pattern is logged and the raw text is returned, so the exception never
			// reaches the caller.
			log.error(e.getMessage(), e);
			return text;
		}
	}

	private String find(String key, Locale locale) {
		if (key == null) {
			return null;
		}
		Optional<SystemTranslationService> service = bean(SystemTranslationService.class);
		if (service.isPresent()) {
			try {
				// When the service answers but has no text, null comes back here and the bundle is
				// not read.
				return service.get().findTranslation(SOURCE, key, locale, TranslatorScope.SERVER)
						.map(SystemTranslationDto::getValue)
						.orElse(null);
			} catch (RuntimeException e) {
				log.debug("System translations not readable: {}", e.getMessage());
			}
		}
		try {
			// Reached only when the service is absent or threw; a key missing from the bundle
			// gives null, which resolveMessage turns into NoTranslationException.
			return ResourceBundle.getBundle("messages", locale).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	private static <T> Optional<T> bean(Class<T> type) {
		// Asks for the bean only once a SpringContext instance exists; before that, both callers
		// go straight to the bundle.
		return SpringContext.getInstance() != null ? Optional.of(SpringContext.getBean(type)) : Optional.empty();
	}
}
