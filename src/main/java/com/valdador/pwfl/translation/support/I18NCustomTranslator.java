/*
 * Supplies translations for a locale from I18NCustom bundles. getMessages copies every key of the
 * locale's bundle into a map together with its text. resolveMessage looks up one key and fills its
 * placeholders with MessageFormat.
 */
package com.valdador.pwfl.translation.support;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.translation.AbstractTranslator;
import com.valdador.pwfl.translation.NoTranslationException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18NCustomTranslator extends AbstractTranslator {

    private static final Logger log = LoggerFactory.getLogger(I18NCustomTranslator.class);

    @Override
    public Map<String, String> getMessages(Locale locale) {
        final I18NCustom i18n = new I18NCustom(locale);
        Set<String> messageKeys = i18n.getBundle().keySet();
        // Sized to the key count so the map does not need to grow while it is filled.
        Map<String, String> messages = new HashMap<>(messageKeys.size());

        for (String messageKey : messageKeys) {
            messages.put(messageKey, i18n.getStringSilent(messageKey));
        }

        return messages;
    }

    protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
        final I18NCustom i18n = new I18NCustom(locale);
        try {
            final String translated = i18n.tryGetString(key);
            // Placeholders take args in order: for example, the text "Total {0}" with the argument
            // 5 gives "Total 5".
            return MessageFormat.format(translated, args);

        } catch (MissingResourceException e) {
            // A key with no text for this locale is reported to the caller instead of falling back
            // to another value.
            throw new NoTranslationException(key, locale);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage(), e);
            // A malformed pattern is logged, and the raw key is returned so the caller still gets
            // some text.
            return key;
        }
    }
}
