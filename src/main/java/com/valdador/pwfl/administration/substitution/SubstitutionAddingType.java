package com.valdador.pwfl.administration.substitution;

/**
 * What adding a substitution did: saved it, merged it with an overlapping one of the same users and scope, or
 * left it out because such a one already covers its period.
 */
public enum SubstitutionAddingType {
	SUBSTITUTION_NEW,
	SUBSTITUTION_MERGED,
	SUBSTITUTION_WAS_CONTAINED_IN_OTHER
}
