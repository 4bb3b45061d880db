package com.valdador.pwfl.workflow.process.protections;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The rights of one user or group (resourceId, isGroup) to the processes of a definition; isGlobal marks the rights
 * held for all process definitions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessProtectionDto {

	private String processDefId;
	private String resourceId;
	private Boolean isGroup;
	private Boolean isGlobal;
	private Boolean hasPreviewRight;
	private Boolean hasCreatingRight;
	private Boolean hasDeletingRight;
	private Boolean hasStatisticsRight;
	private Boolean hasProcessHistoriesRight;
	private Boolean hasHistoryCommentsRight;
	private Boolean hasProcessDashboardAccessRight;
}
