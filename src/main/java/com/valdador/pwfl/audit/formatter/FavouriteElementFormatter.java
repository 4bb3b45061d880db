/*
 * Formats a favourite-element audit entry, resolving the element type through a FavouritesRegistry
 * bean fetched from the Spring context. The element name is localized with I18NCustom and the
 * counted flag with translateBooleanValue, both for the current thread's locale. The element id
 * and parameter appear only when they are not blank. Output keys use the enum name() of
 * AuditParamsNames, and any exception is logged and results in an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class FavouriteElementFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(FavouriteElementFormatter.class);

	private final String favouriteSetIdKey = "FAVOURITE_SET_ID";
	private final String favouriteElementIdKey = "FAVOURITE_ELEMENT_ID";
	private final String favouriteElementNameKey = "FAVOURITE_ELEMENT_NAME";
	private final String favouriteElementTypeKey = "FAVOURITE_ELEMENT_TYPE";
	private final String favouriteElementParameterKey = "FAVOURITE_ELEMENT_PARAMETER";
	private final String favouriteElementCountedKey = "FAVOURITE_ELEMENT_COUNTED";

	private FavouritesRegistry favouritesRegistry;
	
	public FavouriteElementFormatter() {
		// The registry is resolved when the instance is created, not on each format call.
		favouritesRegistry = SpringContext.getBean(FavouritesRegistry.class);
	}

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			formattedMap.put(AuditParamsNames.FAVOURITE_SET_ID.name(), map.get(favouriteSetIdKey));
			String elementId = map.get(favouriteElementIdKey);
			// isNotBlank rejects null, empty and whitespace-only ids; such an entry simply has no
			// FAVOURITE_ELEMENT_ID key.
			if (StringUtils.isNotBlank(elementId)) {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_ID.name(), elementId);
			}
			formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_NAME.name(), getTranslatedName(map.get(favouriteElementNameKey)));
			
			String type = map.get(favouriteElementTypeKey);
			String parameter = map.get(favouriteElementParameterKey);
			Definition definition = favouritesRegistry.getDefinition(type, parameter);
			// When no definition is registered for the type and parameter pair, the raw type
			// string is shown instead of a description.
			if (definition == null) {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_TYPE.name(), type);
			} else {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_TYPE.name(), definition.getTypeDescription());
			}
			
			if (StringUtils.isNotBlank(parameter)) {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_PARAMETER.name(), parameter);
			}
			formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_COUNTED.name(), translateBooleanValue(map.get(favouriteElementCountedKey), LocaleContextHolder.getLocale()));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
	
	private String getTranslatedName(String name) {
		I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());
		return custom.getStringSilent(name);
	}
	
}
