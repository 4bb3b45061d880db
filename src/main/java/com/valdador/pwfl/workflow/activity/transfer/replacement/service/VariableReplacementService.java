/*
 * Rewrites process variables after a task has moved from some users to another. replace finds the
 * activity's process and keeps only the replacement rules whose process definition id matches. For
 * each rule it compares the variable's current value with the same piece of information of each
 * old user, which userInfo picks by the rule type's name. Only variables that matched are written
 * back, in one call on the process context.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * After a task changed hands, process variables that hold information about an old user (login, name, e-mail...,
 * as the process's replacement rules say) get the same information about the new user.
 */
@Service
public class VariableReplacementService {

	private static final Logger log = LoggerFactory.getLogger(VariableReplacementService.class);

	@Autowired
	private ReplacementService replacementService;

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	/**
	 * Runs in the Shark transaction the manager hands out. Old user names that match no user are
	 * skipped. Nothing changes when no rule applies to the definition or the new user cannot be
	 * found.
	 */
	@SharkTransactional
	public void replace(String processId, String activityId, List<String> oldUserNames, String newUserName) throws Exception {
		SharkTransaction st = sharkTransactionManager.getSharkTransaction();
		WfActivity activity = SharkFunctions.GetWfActivity(st, SharkUtils.getExecutionAdministration(), processId, activityId);
		WfProcess process = activity.container(st);
		// The manager is named packageId#version#processDefinitionId.
		String processDefId = StringUtils.substringAfterLast(process.manager().name(), "#");
		// For a manager named pkg#3#leave the definition id is leave, so only rules stored for
		// leave are kept.
		List<Replacement> replacements = replacementService.getAll().stream()
				.filter(replacement -> Objects.equals(replacement.getProcessDefId(), processDefId))
				.collect(Collectors.toList());
		User newUser = userFinder.findByUserName(newUserName);
		if (replacements.isEmpty() || newUser == null) {
			return;
		}
		List<User> oldUsers = oldUserNames.stream()
				.map(userFinder::findByUserName)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		Map<String, Object> context = process.process_context(st);
		Map<String, Object> changes = new HashMap<>();
		for (Replacement replacement : replacements) {
			Object value = context.get(replacement.getVariableId());
			String typeName = replacement.getType().name();
			for (User oldUser : oldUsers) {
				String oldValue = userInfo(oldUser, typeName);
				// A value is replaced only when its text equals the old user's information
				// exactly. A null variable, or an old user without that information, never
				// matches.
				if (value != null && oldValue != null && oldValue.equals(value.toString())) {
					// Keyed by variable id, so when two rules on one variable both match, the rule
					// later in the list decides the new value.
					changes.put(replacement.getVariableId(), userInfo(newUser, typeName));
				}
			}
		}
		if (!changes.isEmpty()) {
			log.info("Zmiana zmiennych {} procesu {} na dane użytkownika {}", changes.keySet(), processId, newUserName);
			process.set_process_context(st, changes);
		}
	}

	// The piece of user information that a UserInfoType constant names; the login when it names none of the others
	private static String userInfo(User user, String typeName) {
		String type = typeName.toUpperCase();
		// The checks run in this order and the first hit wins: LAST_NAME gives the last name, and
		// a name with none of the words, such as LOGIN, falls through to the user name.
		if (type.contains("MAIL")) {
			return user.getEmail();
		}
		if (type.contains("FIRST")) {
			return user.getFirstName();
		}
		if (type.contains("LAST")) {
			return user.getLastName();
		}
		if (type.contains("NUMBER")) {
			return user.getNumber();
		}
		// Only the exact name NAME counts here; USER_NAME contains none of the earlier words, so
		// it gives the login.
		if (type.contains("FULL") || type.contains("REAL") || type.equals("NAME")) {
			return user.getFullName();
		}
		return user.getUserName();
	}
}
