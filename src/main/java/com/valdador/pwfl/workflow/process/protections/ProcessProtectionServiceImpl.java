/*
 * Reads and changes the rights of users and groups to the processes of a definition, kept in the
 * rights tree through Authorization. The ProcessRight enum ties each tree node to the DTO getter
 * and setter for its flag, so every operation loops over the seven rights in the same way. A blank
 * definition id addresses a right's global node instead of its per-definition node. Add and delete
 * call clearRightsTree for the resource when they finish. Edit is a delete followed by an add.
 */
package com.valdador.pwfl.workflow.process.protections;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("processProtectionService")
public class ProcessProtectionServiceImpl implements ProcessProtectionService {

	// One right of the processes subtree: its node and the DTO flag it stands for
	private enum ProcessRight {
		VIEW("view", ProcessProtectionDto::getHasPreviewRight, ProcessProtectionDto::setHasPreviewRight),
		CREATE("create", ProcessProtectionDto::getHasCreatingRight, ProcessProtectionDto::setHasCreatingRight),
		DELETE("delete", ProcessProtectionDto::getHasDeletingRight, ProcessProtectionDto::setHasDeletingRight),
		STATS("stats", ProcessProtectionDto::getHasStatisticsRight, ProcessProtectionDto::setHasStatisticsRight),
		HISTORY("history", ProcessProtectionDto::getHasProcessHistoriesRight, ProcessProtectionDto::setHasProcessHistoriesRight),
		HISTORY_COMMENTS("historycomments", ProcessProtectionDto::getHasHistoryCommentsRight,
				ProcessProtectionDto::setHasHistoryCommentsRight),
		DASHBOARD("dashboard", ProcessProtectionDto::getHasProcessDashboardAccessRight,
				ProcessProtectionDto::setHasProcessDashboardAccessRight);

		private final String node;
		/**
		 * flag is read when rights are added, and setter writes a flag when rights are read back.
		 */
		private final Function<ProcessProtectionDto, Boolean> flag;
		private final BiConsumer<ProcessProtectionDto, Boolean> setter;

		ProcessRight(String node, Function<ProcessProtectionDto, Boolean> flag, BiConsumer<ProcessProtectionDto, Boolean> setter) {
			this.node = node;
			this.flag = flag;
			this.setter = setter;
		}

		String global() {
			return RightTreeBuilder.builder().system().workflow().processes().custom(node).build();
		}

		// The right for one definition, or the global one for a blank id
		String level(String processDefId) {
			// For example, CREATE with id "order" gives the processes, create, order path, while a
			// null or blank id gives the global processes, create path.
			return StringUtils.isBlank(processDefId) ? global()
					: RightTreeBuilder.builder().system().workflow().processes().custom(node).custom(processDefId).build();
		}
	}

	@Override
	public ProcessProtectionDto getGlobalProcessProtection(String processDefId, String resourceId, boolean isGroup) {
		// processDefId is only copied into the DTO; every check is made against the global nodes.
		ProcessProtectionDto dto = empty(processDefId, resourceId, isGroup, true);
		for (ProcessRight right : ProcessRight.values()) {
			// A flag is true only when CheckRight returns FULL; any other result counts as no
			// right.
			right.setter.accept(dto, Authorization.CheckRight(right.global(), resourceId, isGroup, true) == Authorization.FULL);
		}
		return dto;
	}

	@Override
	public List<ProcessProtectionDto> getProcessProtectionsForProcess(String processDefId) {
		List<ProcessProtectionDto> protections = new ArrayList<>();
		// Users come first, then groups. Within each, per-definition holders come before global
		// holders, so one resource can appear twice, once with isGlobal false and once with it
		// true.
		for (boolean isGroup : new boolean[] { false, true }) {
			protections.addAll(collect(processDefId, processDefId, isGroup, false));
			// A null level id selects the global nodes, while processDefId is still set on each
			// DTO.
			protections.addAll(collect(processDefId, null, isGroup, true));
		}
		return protections;
	}

	// The holders of the rights at the given level (a definition, or global for null), one DTO each
	private List<ProcessProtectionDto> collect(String processDefId, String levelDefId, boolean isGroup, boolean global) {
		// A resource listed under several rights is merged into one DTO, in order of first
		// appearance; for example, a user listed under view and stats gets one DTO with both flags
		// set.
		Map<String, ProcessProtectionDto> byResource = new LinkedHashMap<>();
		for (ProcessRight right : ProcessRight.values()) {
			for (String resource : Authorization.listRights(right.level(levelDefId), isGroup)) {
				ProcessProtectionDto dto = byResource.computeIfAbsent(resource, r -> empty(processDefId, r, isGroup, global));
				right.setter.accept(dto, true);
			}
		}
		return new ArrayList<>(byResource.values());
	}

	@Override
	public Map<String, String> addProcessProtection(ProcessProtectionDto processProtection) {
		// validate requires a non-blank definition id, so level never receives a blank id here and
		// add never writes global nodes.
		validate(processProtection);
		Map<String, String> added = new LinkedHashMap<>();
		for (ProcessRight right : ProcessRight.values()) {
			// A null flag counts as false.
			if (BooleanUtils.isTrue(right.flag.apply(processProtection))) {
				String level = right.level(processProtection.getProcessDefId());
				// A null isGroup is treated as a user.
				Authorization.addRight(level, processProtection.getResourceId(), BooleanUtils.isTrue(processProtection.getIsGroup()));
				added.put(right.node, level);
			}
		}
		// This runs once, after all rights are added, and also when none were flagged.
		Authorization.clearRightsTree(processProtection.getResourceId());
		return added;
	}

	@Override
	public void editProcessProtection(ProcessProtectionDto processProtection) {
		// Delete first removes every right, flagged or not, so after the add exactly the flagged
		// rights remain. Both calls validate, so blank ids fail before anything is deleted.
		deleteProcessProtection(processProtection);
		addProcessProtection(processProtection);
	}

	@Override
	public void deleteProcessProtection(ProcessProtectionDto processProtection) {
		validate(processProtection);
		boolean isGroup = BooleanUtils.isTrue(processProtection.getIsGroup());
		// All seven rights are deleted regardless of the DTO's flags.
		for (ProcessRight right : ProcessRight.values()) {
			Authorization.deleteRight(right.level(processProtection.getProcessDefId()), processProtection.getResourceId(), isGroup);
		}
		Authorization.clearRightsTree(processProtection.getResourceId());
	}

	private static void validate(ProcessProtectionDto processProtection) {
		// This is checked before any change to the rights tree.
		if (StringUtils.isBlank(processProtection.getResourceId()) || StringUtils.isBlank(processProtection.getProcessDefId())) {
			throw new IllegalArgumentException("resourceId and processDefId are required");
		}
	}

	private static ProcessProtectionDto empty(String processDefId, String resourceId, boolean isGroup, boolean global) {
		// All seven flags start false, and the argument order must match the DTO's field order,
		// which Lombok's all-args constructor follows.
		return new ProcessProtectionDto(processDefId, resourceId, isGroup, global, false, false, false, false, false, false,
				false);
	}
}
