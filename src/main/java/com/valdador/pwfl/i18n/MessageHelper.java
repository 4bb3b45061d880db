package com.valdador.pwfl.i18n;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the message bundle for the classes that Spring does not create. Without a locale the current
 * user's locale (LocaleContextHolder) is used. A key missing from the bundle comes back as the key itself.
 */
public final class MessageHelper {

	private static final Logger log = LoggerFactory.getLogger(MessageHelper.class);

	private MessageHelper() {
	}

	public static String getMessage(String key, Object... args) {
		return getMessage(key, LocaleContextHolder.getLocale(), args);
	}

	public static String getMessage(String key, Locale locale, Object... args) {
		return resolve(messageSource(), key, locale, args, true);
	}

	/**
	 * Like getMessage, for keys that often have no message (the key is then returned without a log entry).
	 */
	public static String getOptionalMessage(String key) {
		return getOptionalMessage(key, LocaleContextHolder.getLocale());
	}

	public static String getOptionalMessage(String key, Locale locale) {
		return resolve(messageSource(), key, locale, null, false);
	}

	public static String getOptionalMessage(String key, Locale locale, Object... args) {
		return resolve(messageSource(), key, locale, args, false);
	}

	static String resolve(MessageSource source, String key, Locale locale, Object[] args, boolean logMissing) {
		if (key == null) {
			return null;
		}
		Locale messageLocale = locale != null ? locale : LocaleContextHolder.getLocale();
		// With no default message Spring returns null for a missing key (unless useCodeAsDefaultMessage is set).
		String message = source.getMessage(key, args, null, messageLocale);
		if (message == null) {
			if (logMissing) {
				log.debug("No message for key \"{}\" in locale {}", key, messageLocale);
			}
			return key;
		}
		return message;
	}

	// The application context answers with its "messageSource" bean; before Spring is up the bundle is read directly.
	private static MessageSource messageSource() {
		ApplicationContext context = SpringContext.getInstance();
		return context != null ? context : FallbackSource.INSTANCE;
	}

	private static class FallbackSource {

		static final ResourceBundleMessageSource INSTANCE = new ResourceBundleMessageSource();

		static {
			INSTANCE.setBasename("messages");
			INSTANCE.setDefaultEncoding(StandardCharsets.UTF_8.name());
			INSTANCE.setFallbackToSystemLocale(false);
		}
	}
}
