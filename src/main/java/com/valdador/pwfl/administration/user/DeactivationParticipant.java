package com.valdador.pwfl.administration.user;

import java.util.List;

/**
 * A participant (performer) of a process in a deactivation, with its activities.
 */
public class DeactivationParticipant {

	private final String id;
	private final String name;
	private final List<DeactivationActivity> activities;

	public DeactivationParticipant(String id, String name, List<DeactivationActivity> activities) {
		this.id = id;
		this.name = name;
		this.activities = activities;
	}

	// The participant of the list with the same id, or null
	public static DeactivationParticipant find(DeactivationParticipant participant, List<DeactivationParticipant> participants) {
		if (participants == null) {
			return null;
		}
		return participants.stream().filter(p -> p.getId().equals(participant.getId())).findFirst().orElse(null);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<DeactivationActivity> getActivities() {
		return activities;
	}
}
