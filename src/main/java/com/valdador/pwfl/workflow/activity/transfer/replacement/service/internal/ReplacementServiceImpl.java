/*
 * Stores and reads rules that tie a process definition's variable to a kind of user information,
 * persisted through the DAO inherited from EditableServiceImpl. Lookups filter on the definition
 * id with Hibernate criteria. Listings add each variable's display name from the loaded XPDL data
 * fields, and fall back to the id when the definition is not loaded or the field has no name.
 * Sorting and paging of a listing happen in memory after all rules of the definition are read. The
 * class annotation makes every public method run in a Spring transaction.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dao.ReplacementDao;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReadReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementTypeDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto.VariableDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("replacementService")
@Transactional
public class ReplacementServiceImpl extends EditableServiceImpl<Replacement, Long, ReplacementDao> implements ReplacementService {

	/**
	 * Process data key that getReplacementType reads and maps to a ReplacementType.
	 */
	private static final String REPLACEMENT_TYPE_FIELD = "processReplacementVarType";

	@Autowired
	private ProcessDataService processDataService;

	/**
	 * Setter injection fills the inherited dao field, which getReplacementVariablesCount calls
	 * directly.
	 */
	@Autowired
	@Override
	public void setDao(ReplacementDao dao) {
		this.dao = dao;
	}

	/**
	 * Returns the first rule with this definition, variable and type, or null. saveReplacement
	 * relies on it to refuse duplicates.
	 */
	@Override
	public Replacement getReplacement(String processDefId, String variableId, UserInfoType type) {
		DetachedCriteria dc = DetachedCriteria.forClass(Replacement.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		dc.add(Restrictions.eq("variableId", variableId));
		dc.add(Restrictions.eq("type", type));
		List<Replacement> found = findByCriteria(dc);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public ReplacementDto toDto(Replacement replacement) {
		// Re-reads the definition's data fields on each call. The type label is the message under
		// the key prefix plus the constant name in lower case.
		Map<String, String> names = variableNames(replacement.getProcessDefId());
		return new ReplacementDto(replacement.getId(), replacement.getProcessDefId(), replacement.getVariableId(),
				names.getOrDefault(replacement.getVariableId(), replacement.getVariableId()),
				MessageHelper.getMessage("changeuser.replacement.type." + replacement.getType().name().toLowerCase()));
	}

	@Override
	public List<ReadReplacementDto> getReplacementVariables(String processDefId, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		List<ReadReplacementDto> all = getReplacementVariables(processDefId, sortBy, sortDirection);
		// Clamps the window to the list. A negative or missing start means 0, a start past the end
		// gives an empty page, and a missing or non-positive limit takes the rest. With 12 rules,
		// start 10 and limit 5 give indexes 10 to 12, so two rules.
		int from = Math.min(start == null ? 0 : Math.max(start, 0), all.size());
		int to = limit == null || limit <= 0 ? all.size() : Math.min(from + limit, all.size());
		return all.subList(from, to);
	}

	@Override
	public List<ReadReplacementDto> getReplacementVariables(String processDefId, String sortBy,
			SortDirection sortDirection) {
		Map<String, String> names = variableNames(processDefId);
		// Sorts by the DTO property named in sortBy, ignoring case. The type here is the raw
		// constant name, not the translated label that toDto gives.
		return findForProcess(processDefId).stream()
				.map(replacement -> new ReadReplacementDto(replacement.getId(), replacement.getVariableId(),
						names.getOrDefault(replacement.getVariableId(), replacement.getVariableId()),
						replacement.getType().name()))
				.sorted(DtoComparator.of(ReadReplacementDto.class, sortBy, sortDirection).withIgnoreCase(true))
				.collect(Collectors.toList());
	}

	@Override
	public long getReplacementVariablesCount(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Replacement.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		// Counts in the database with the same filter the listing uses, so it equals the size of
		// the unpaged list.
		return dao.countByCriteria(dc);
	}

	@Override
	public void saveReplacement(NewReplacementDto replacementDto) {
		// A blank variable id or type stops the save with the adding error message; the definition
		// id is not checked.
		if (StringUtils.isBlank(replacementDto.getVariableId()) || StringUtils.isBlank(replacementDto.getType())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("changeuser.replacement.adding.error"));
		}
		// Upper-casing accepts the type in any letter case; text that names no constant makes
		// valueOf throw IllegalArgumentException.
		UserInfoType type = UserInfoType.valueOf(replacementDto.getType().toUpperCase());
		// A rule with the same definition, variable and type is refused with the warning message;
		// the same variable with another type is allowed.
		if (getReplacement(replacementDto.getProcessDefId(), replacementDto.getVariableId(), type) != null) {
			throw new IllegalArgumentException(MessageHelper.getMessage("changeuser.replacement.adding.warning"));
		}
		save(Replacement.builder()
				.processDefId(replacementDto.getProcessDefId())
				.variableId(replacementDto.getVariableId())
				.type(type)
				.build());
	}

	@Override
	public void deleteReplacementVariables(String processDefId) {
		// Loads every rule of the definition and deletes them one at a time through the inherited
		// delete.
		for (Replacement replacement : findForProcess(processDefId)) {
			delete(replacement);
		}
	}

	@Override
	public ReplacementTypeDto getReplacementType(String processDefId) {
		String value = processDataService.getProcessData(processDefId, "", REPLACEMENT_TYPE_FIELD);
		return ReplacementTypeDto.from(ReplacementType.fromValue(value));
	}

	@Override
	public List<VariableDto> getVariables(String processDefId) {
		// Empty when the definition is not loaded.
		return getDataFields(processDefId).stream().map(VariableDto::new).collect(Collectors.toList());
	}

	private List<Replacement> findForProcess(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Replacement.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		return findByCriteria(dc);
	}

	// Variable id -> name; a variable without a name keeps its id
	private Map<String, String> variableNames(String processDefId) {
		// The merge function keeps the first field when two share an id; without it,
		// Collectors.toMap would throw IllegalStateException.
		return getDataFields(processDefId).stream().collect(Collectors.toMap(DataField::getId,
				field -> StringUtils.defaultIfBlank(field.getName(), field.getId()), (a, b) -> a));
	}

	// The data fields of the process in the package that holds the definition; none when it is not loaded
	private List<DataField> getDataFields(String processDefId) {
		WorkflowProcess process = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if (process == null) {
			return Collections.emptyList();
		}
		return process.getDataFields().toElements();
	}
}
