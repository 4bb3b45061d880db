package com.valdador.pwfl.i18n;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * The message bundle for Spring beans, in the current user's locale (LocaleContextHolder). A key missing from the
 * bundle comes back as the key itself.
 */
@Component
public class MessageHelperBean {

	@Autowired
	private MessageSource messageSource;

	public String getMessage(String key, Object... args) {
		return MessageHelper.resolve(messageSource, key, LocaleContextHolder.getLocale(), args, true);
	}
}
