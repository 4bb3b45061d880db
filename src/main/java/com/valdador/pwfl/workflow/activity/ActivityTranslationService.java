package com.valdador.pwfl.workflow.activity;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.stereotype.Service;

/**
 * Translated names of activity definitions of XPDL packages.
 */
@Service
public class ActivityTranslationService {

	/**
	 * The activity definition's name in the language: its translation, else the name in the package,
	 * else the translation key.
	 */
	public ActivityTranslation getActivityTranslationTableByDefinitionIdAndLocale(String packageId, String processDefinitionId,
			String activityDefinitionId, String language) {
		String key = XpdlKey.forPackage(packageId).forProcess(processDefinitionId).forActivity(activityDefinitionId).getKey();
		return new ActivityTranslation(new I18Nxpdl(new Locale(language)).getStringSilent(key));
	}

	@Getter
	@AllArgsConstructor
	public static class ActivityTranslation {
		private final String name;
	}
}
