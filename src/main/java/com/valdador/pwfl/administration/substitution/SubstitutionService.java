package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.util.List;

public interface SubstitutionService {

	SubstitutionAddingType addSubstitution(Substitution substitution);

	void deleteSubstitution(Long id);

	// The substitutions the user may see under the display type (SubstitutionType name)
	CountedResult<SubstitutionDto> findSubstitutions(String username, String displayType, Integer start, Integer limit, String sortBy,
			SortDirection sortDirection);

	CountedResult<SubstitutionDto> findSubstitutionsByFilters(String username, String displayType, SubstitutionFormDto filters,
			Integer start, Integer limit, String sortBy, SortDirection sortDirection, Boolean onlyActive);

	// Users substituting the user now, for any process
	List<User> getSubstituteUsers(String userName);

	// Users substituting the user now in the process definition (null: in any); each user once
	List<User> getSubstituteUsersForProcessType(String userName, String processDefId);

	// The new user takes the user's place as substitute
	void transferSubstitute(String userName, String newUserName);
}
