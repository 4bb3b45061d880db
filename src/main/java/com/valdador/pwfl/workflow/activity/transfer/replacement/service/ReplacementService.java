package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReadReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementTypeDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto.VariableDto;

import java.util.List;

/**
 * Replacement rules of process definitions: which variables hold which information about a user.
 */
public interface ReplacementService extends BaseFinder<Replacement, Long> {

	Long save(Replacement replacement);

	void delete(Replacement replacement);

	/** The rule for the variable and information type, or null. */
	Replacement getReplacement(String processDefId, String variableId, UserInfoType type);

	ReplacementDto toDto(Replacement replacement);

	/** The definition's rules ordered by a ReadReplacementDto property, from start, at most limit of them. */
	List<ReadReplacementDto> getReplacementVariables(String processDefId, Integer start, Integer limit, String sortBy,
			SortDirection sortDirection);

	List<ReadReplacementDto> getReplacementVariables(String processDefId, String sortBy, SortDirection sortDirection);

	long getReplacementVariablesCount(String processDefId);

	/** Adds a rule; an unknown type, a blank variable or an existing rule is an IllegalArgumentException. */
	void saveReplacement(NewReplacementDto replacementDto);

	/** Deletes every rule of the definition. */
	void deleteReplacementVariables(String processDefId);

	/** The definition's replacement type (kept as process data), without its text. */
	ReplacementTypeDto getReplacementType(String processDefId);

	/** The data fields of the process definition. */
	List<VariableDto> getVariables(String processDefId);
}
