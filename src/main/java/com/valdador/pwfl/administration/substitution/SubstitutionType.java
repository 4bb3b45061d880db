package com.valdador.pwfl.administration.substitution;

/**
 * Which substitutions a user sees (system parameter DelegationType): all, those in which the user takes part,
 * those of users in the user's organisational units, or of those units and the units below them.
 */
public enum SubstitutionType {
	ALL,
	USER,
	OU,
	SUBOU
}
