package com.valdador.pwfl.administration.substitution;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A substitution as the form sends it, and the filters of the substitution search. Dates are yyyy-MM-dd; "*" or
 * an empty process or role means all.
 */
@Data
@NoArgsConstructor
public class SubstitutionFormDto {

	private String processDefId;
	private String roleId;
	private String substitutedUsername;
	private String substituteUsername;
	private String startDate;
	private String finishDate;
	private Boolean onlyActive;
}
