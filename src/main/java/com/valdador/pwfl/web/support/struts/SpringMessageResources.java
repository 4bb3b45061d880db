/*
 * Looks up Struts messages first in the system translation service and then in a Spring
 * MessageSource. A translation found for the key is formatted fresh on every call. Messages from
 * the source are compiled once per locale and key and kept in the shared formats map. Both paths
 * turn quote characters into character references before formatting.
 */
package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.util.SpringContext;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.util.Assert;

public class SpringMessageResources extends MessageResources {

    /**
     * Taken from the Spring context when the object is built, so the context must be running
     * before Struts creates these resources.
     */
    private final SystemTranslationService systemTranslationsService = SpringContext.getBean(SystemTranslationService.class);

    private final MessageSource messageSource;

    public SpringMessageResources(MessageSource messageSource, SpringMessageResourcesFactory factory, String config,
            boolean returnNull) {
        super(factory, config, returnNull);
        Assert.notNull(messageSource);
        this.messageSource = messageSource;
    }

    @Override
    public String getMessage(Locale locale, String key) {
        return getMessage(locale, key, new Object[0]);
    }

    @Override
    public String getMessage(Locale locale, String key, Object[] args) {
        // A null locale falls back to the default locale, and the cache key combines that locale
        // with the message key.
        final Locale finalLocale = locale != null ? locale : this.defaultLocale;
        final String formatKey = messageKey(finalLocale, key);
        return systemTranslationsService.findTranslation("plusworkflow", key, finalLocale, TranslatorScope.SERVER)
                .map(translationEntry -> {
                    String fixedTranslation = fixValue(translationEntry.getValue());
                    MessageFormat translationFormat = new MessageFormat(escape(fixedTranslation), finalLocale);
                    return translationFormat.format(args);
                })
                .orElseGet(() -> {
                    MessageFormat format;

                    // formats is shared across threads, so the lookup and the insert happen under
                    // one lock and each format is built only once.
                    synchronized (formats) {
                        format = (MessageFormat) formats.get(formatKey);
                        if (format == null) {
                            String formatString = getInternalFormat(finalLocale, key);

                            if (formatString == null) {
                                // A missing message gives either null or the marker ??? around the
                                // locale-qualified key, depending on returnNull. Nothing is cached
                                // in that case, so later calls ask the source again.
                                if (returnNull) {
                                    return null;
                                } else {
                                    return "???" + formatKey + "???";
                                }
                            }
                            format = new MessageFormat(escape(formatString), finalLocale);
                            formats.put(formatKey, format);
                        }
                    }
                    return format.format(args);
                });
    }

    private String getInternalFormat(Locale locale, String key) {
        try {
            String msg = messageSource.getMessage(key, null, locale);
            // A null message becomes an empty pattern, while NoSuchMessageException maps to null,
            // which getMessage reads as a missing message.
            return msg != null ? fixValue(msg) : "";
        } catch (NoSuchMessageException e) {
            return null;
        }        
    }    
    
    /**
     * For example, it's becomes it&#39s, so MessageFormat never sees an apostrophe that it would
     * treat as a quote.
     */
    private String fixValue(String value) {
        return value.replace("'", "&#39").replace("\"", "&#34");
    }
}
