package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

/**
 * Translated names of XPDL elements in the current user's locale.
 */
public class PackageTranslationHelper {

	public static String getActivityName(String packageId, String processDefinitionId, String activityDefinitionId) {
		return new I18Nxpdl().getString(XpdlKey.forPackage(packageId).forProcess(processDefinitionId).forActivity(activityDefinitionId).getKey());
	}
}
