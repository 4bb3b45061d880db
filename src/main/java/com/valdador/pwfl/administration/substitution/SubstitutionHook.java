package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;

/**
 * Lets a hook decide who may substitute whom and for which processes. The default methods leave the choice open.
 */
public interface SubstitutionHook {

	/**
	 * The users that the logged-in user may name as substitutes of the substituted user; null means no
	 * restriction from this hook.
	 */
	default List<User> getSubstitutes(String username, String substitutedUsername) {
		return null;
	}

	// The process types the user may add substitutions for
	default List<ProcessType> filterProcesses(String username, List<ProcessType> processTypes) {
		return processTypes;
	}
}
