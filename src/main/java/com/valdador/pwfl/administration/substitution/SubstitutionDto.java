/*
 * Turns a Substitution entity into the flat row the substitution lists show. The constructor reads
 * the entity once: the process name comes from the loaded XPDL package, the process and role fall
 * back to localized "all" messages when empty, and the dates become yyyy-MM-dd strings. Whether
 * the row may be deleted is settled here from the finish date and the current clock, so the same
 * entity can give a different flag later.
 */
package com.valdador.pwfl.administration.substitution;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.substitution.internal.SubstitutionCriteria;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelper;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A substitution as the lists show it. Dates are yyyy-MM-dd; a substitution that has not ended yet may be deleted.
 */
@Data
@NoArgsConstructor
public class SubstitutionDto {

	private static final Logger log = LoggerFactory.getLogger(SubstitutionDto.class);
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	private Long id;
	private String processDefId;
	private String processDefName;
	private String roleId;
	private String roleName;
	private String substitutedUsername;
	private String substitutedFullName;
	private String substituteUsername;
	private String substituteFullName;
	private String startDate;
	private String finishDate;
	private boolean deletable;

	public SubstitutionDto(Substitution substitution) {
		id = substitution.getId();
		processDefId = substitution.getProcessDefId();
		// A null process id means the substitution covers every process, so the name is the
		// message for key "Wszystkie"; otherwise it is looked up by processName.
		processDefName = processDefId == null ? MessageHelper.getMessage("Wszystkie") : processName(processDefId);
		// With no role, roleId stays null and roleName is the message for key "Wszyscy", which
		// marks a substitution for all roles.
		if (substitution.getRole() != null) {
			roleId = substitution.getRole().getRoleId();
			roleName = substitution.getRole().getRoleName();
		} else {
			roleName = MessageHelper.getMessage("Wszyscy");
		}
		// Both users are read without null checks; the entity's join columns are mapped non-null.
		User substituted = substitution.getSubstituted();
		substitutedUsername = substituted.getUserName();
		substitutedFullName = substituted.getFullName();
		User substitute = substitution.getSubstitute();
		substituteUsername = substitute.getUserName();
		substituteFullName = substitute.getFullName();
		LocalDateTime start = substitution.getStartDate();
		// An open date becomes an empty string, not null.
		startDate = start == null ? "" : start.toString(DATE_PATTERN);
		LocalDateTime finish = substitution.getFinishDate();
		finishDate = finish == null ? "" : finish.toString(DATE_PATTERN);
		// The stored finish date is the start of the last day, so the substitution can be deleted
		// until that day is over. For example, lFinishDate 1,000,000 gives endOfFinishDay
		// 87,400,000, and the row is deletable while the clock is below that. An open finish is
		// always deletable.
		deletable = substitution.getLFinishDate() == null || SubstitutionCriteria.endOfFinishDay(substitution.getLFinishDate()) > System.currentTimeMillis();
	}

	// The process's name in its XPDL, or the id when the package is not loaded
	private static String processName(String processDefId) {
		try {
			// The package lookup may return null, and then the process is null too. Any exception
			// is only logged at debug level, and the id is returned in its place.
			Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
			WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(processDefId);
			if (process != null && process.getName() != null) {
				return process.getName();
			}
		} catch (Exception e) {
			log.debug("No process definition {}", processDefId, e);
		}
		return processDefId;
	}
}
