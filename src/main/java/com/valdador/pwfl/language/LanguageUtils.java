package com.valdador.pwfl.language;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Names shown to the user for workflow data: translated process names and process or task states.
 */
public final class LanguageUtils {

	// Shark state -> message key; processes use the masculine forms, tasks the neuter ones
	private static final Map<String, String[]> STATE_KEYS = new HashMap<>();

	static {
		STATE_KEYS.put("open.running", new String[] { "Uruchomiony", "Uruchomione" });
		STATE_KEYS.put("open.not_running.not_started", new String[] { "Oczekujacy_na_uruchomienie", "Oczekujace_na_uruchomienie" });
		STATE_KEYS.put("open.not_running.suspended", new String[] { "Zawieszony", "Zawieszone" });
		STATE_KEYS.put("closed.completed", new String[] { "Zakonczony", "Zakonczone" });
		STATE_KEYS.put("closed.terminated", new String[] { "Przerwany", "Przerwane" });
		STATE_KEYS.put("closed.aborted", new String[] { "Anulowany", "Anulowane" });
	}

	private LanguageUtils() {
	}

	/**
	 * The text of a workflow state ("open.running" ...) in the current user's language; an unknown state stays as it
	 * is.
	 */
	public static String changeStateName(String state, boolean processState) {
		String[] keys = state != null ? STATE_KEYS.get(state) : null;
		if (keys == null) {
			return state;
		}
		return MessageHelper.getMessage(processState ? keys[0] : keys[1]);
	}

	/**
	 * The translated name of a process in the current user's language.
	 */
	public static String getProcessName(String processName, String processDefinitionId) {
		return getProcessName(new I18Nxpdl(), processName, processDefinitionId);
	}

	/**
	 * The translated name of a process. A process keeps its own name (one made by a name mask) unless it is the
	 * definition's name from the XPDL, which is then translated.
	 */
	public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefinitionId) {
		if (processDefinitionId == null) {
			return processName;
		}
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
		if (packageId == null) {
			return processName;
		}
		String key = XpdlKey.forPackage(packageId).forProcess(processDefinitionId).getKey();
		String definitionName = XpdlPackageManager.getInstance().getPackageText(key);
		if (processName != null && definitionName != null && !processName.equals(definitionName)) {
			return processName;
		}
		return xpdl.getStringWithDefault(key, processName);
	}
}
