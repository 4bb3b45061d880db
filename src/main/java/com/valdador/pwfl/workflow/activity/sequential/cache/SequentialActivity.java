package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity in the sequence of activities a user steps through. After it is accepted the
 * process may go on with another activity for the same user; that one is chained as its
 * nextActivity, so a cached item stands for the chain that starts with it.
 */
@Getter
@Setter
public class SequentialActivity {

	private String processId;
	private String activityId;
	private Boolean accepted = false;

	/** False once the activity was accepted and the view no longer lists it. */
	@JsonIgnore
	private Boolean existsInView = true;

	@JsonIgnore
	private SequentialActivity nextActivity;

	public SequentialActivity() {
	}

	public SequentialActivity(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
	}

	/** The same activity (process and activity id). */
	public boolean isSame(SequentialActivity other) {
		return other != null && java.util.Objects.equals(processId, other.processId)
				&& java.util.Objects.equals(activityId, other.activityId);
	}

	/** Whether the activity is this one or one chained after it. */
	public boolean matches(SequentialActivity other) {
		return findMatching(other).isPresent();
	}

	/** The element of this chain that is the activity. */
	public Optional<SequentialActivity> findMatching(SequentialActivity other) {
		for (SequentialActivity item = this; item != null; item = item.nextActivity) {
			if (item.isSame(other)) {
				return Optional.of(item);
			}
		}
		return Optional.empty();
	}

	/** The last element of this chain. */
	public SequentialActivity findLast() {
		SequentialActivity item = this;
		while (item.nextActivity != null) {
			item = item.nextActivity;
		}
		return item;
	}

	/** The last element of this chain that is not accepted yet; empty when all are accepted. */
	public Optional<SequentialActivity> findLastNotAccepted() {
		SequentialActivity found = null;
		for (SequentialActivity item = this; item != null; item = item.nextActivity) {
			if (!Boolean.TRUE.equals(item.accepted)) {
				found = item;
			}
		}
		return Optional.ofNullable(found);
	}
}
