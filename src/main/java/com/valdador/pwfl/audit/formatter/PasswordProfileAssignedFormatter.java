/*
 * Turns the raw parameters of a password-profile assignment into two display entries, one for the
 * global profile and one for the per-group assignments. The global profile is either the
 * translated message of a built-in profile name or, when that is blank, the key of a stored custom
 * profile looked up by numeric id through the PasswordPolicyService bean. The group list is split
 * on "; ", each "resource->profile" entry is rewritten by getGroupAssignment, and the entries are
 * joined again with the same separator. Any exception is logged and yields an empty map instead of
 * a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordProfileAssignedFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(PasswordProfileAssignedFormatter.class);

	private final String globalProfileAssignmentsKey = "globalProfileAssignments";
	private final String customGlobalProfileAssignmentsKey = "customGlobalProfileAssignments";
	private final String groupsAssginmentsKey = "groupsAssginments";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			// HashMap with translations parameters from paramsMap
			// Map< translated param name, translated param value >
			String globalProfileAssignments = paramsMap.get(globalProfileAssignmentsKey);
			String customGlobalProfileAssignments = paramsMap.get(customGlobalProfileAssignmentsKey);
			String groupsAssignments = paramsMap.get(groupsAssginmentsKey);
			LinkedHashMap<String, String> result = new LinkedHashMap<>();

			String globalProfile = "";
			// The built-in profile takes precedence over the custom one. When both are blank, the
			// global entry is still written, with an empty string.
			if (StringUtils.isNotBlank(globalProfileAssignments)) {
				globalProfile = MessageHelper.getMessage("password.profile." + globalProfileAssignments);
			} else if (StringUtils.isNotBlank(customGlobalProfileAssignments)) {
				PasswordPolicyService passwordPolicyService = SpringContext.getBean(PasswordPolicyService.class);
				// Long.valueOf throws NumberFormatException for a non-numeric id. If the lookup
				// yields null, the next line throws NullPointerException. The catch below turns
				// either case into an empty result.
				UserPasswordPolicyProfile passwordPolicyProfile = passwordPolicyService
						.get(Long.valueOf(customGlobalProfileAssignments));
				// The custom profile is shown by its stored key, not by a translation.
				globalProfile = passwordPolicyProfile.getProfileKey();
			}

			String translatedGroupsAssginments = "";
			if (StringUtils.isNotBlank(groupsAssignments)) {
				// The separator must be exactly semicolon plus space. For example "a->X; b->Y"
				// gives two entries, while "a->X;b->Y" stays one entry and splits as resource "a"
				// with profile "X;b".
				translatedGroupsAssginments = Arrays.asList(groupsAssignments.split("; ")).stream()
						.map(groupAssignment -> getGroupAssignment(groupAssignment)).collect(Collectors.joining("; "));
			}

			result.put(AuditParamsNames.GLOBALPROFILEASSIGNMENTS.toString(), globalProfile);
			result.put(AuditParamsNames.GROUPSASSGINMENTS.toString(), translatedGroupsAssginments);
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * An entry without "->" throws ArrayIndexOutOfBoundsException, which empties the whole result
	 * in format. Anything after a second "->" is dropped, so "a->b->c" becomes "a->b".
	 */
	private String getGroupAssignment(String groupAssignment) {
		// entry format: resource->profile; the profile is translated when a translation exists
		String[] assignmentPart = groupAssignment.split("->");
		String resource = assignmentPart[0];
		String profile = assignmentPart[1];
		String profileKey = "password.profile." + profile;
		String translatedProfile = MessageHelper.getOptionalMessage(profileKey);
		// A result equal to the key itself counts as no translation, and the raw profile name is
		// kept.
		if (profileKey.equals(translatedProfile)) {
			return resource + "->" + profile;
		} else {
			return resource + "->" + translatedProfile;
		}
	}

}
