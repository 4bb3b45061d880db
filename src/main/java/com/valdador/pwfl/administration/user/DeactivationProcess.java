package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Objects;

/**
 * A process definition in a deactivation, with the participants the deactivated user stands for.
 */
public class DeactivationProcess {

	private final String name;
	private final String processDefId;
	private final String description;
	private final String packageId;
	private final List<DeactivationParticipant> participants;

	public DeactivationProcess(String name, String processDefId, String description, String packageId,
			List<DeactivationParticipant> participants) {
		this.name = name;
		this.processDefId = processDefId;
		this.description = description;
		this.packageId = packageId;
		this.participants = participants;
	}

	// The process of the list with the same definition id (and package, when both have one), or null
	public static DeactivationProcess find(DeactivationProcess process, List<DeactivationProcess> processes) {
		if (processes == null) {
			return null;
		}
		return processes.stream()
				.filter(p -> p.getProcessDefId().equals(process.getProcessDefId()))
				.filter(p -> p.getPackageId() == null || process.getPackageId() == null
						|| Objects.equals(p.getPackageId(), process.getPackageId()))
				.findFirst().orElse(null);
	}

	public String getName() {
		return name;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public String getDescription() {
		return description;
	}

	public String getPackageId() {
		return packageId;
	}

	public List<DeactivationParticipant> getParticipants() {
		return participants;
	}
}
