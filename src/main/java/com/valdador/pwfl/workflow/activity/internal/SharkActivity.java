/*
 * Holds the values the engine reported for one activity, set once through the generated
 * all-arguments constructor; the Activity getters with no value here return null.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Process;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity as the engine reports it inside an engine transaction (it may not be committed yet).
 */
@Getter
@AllArgsConstructor
public class SharkActivity implements Activity {

	/**
	 * Lombok's constructor takes these fields in declaration order, and the call in
	 * SharkActivityServiceImpl follows that order, so reordering them changes its signature.
	 */
	private final String processId;
	private final String activityId;
	private final String activityDefId;
	private final String name;
	private final ActivityState state;
	private final Date lastStateTime;

	@Override
	public Long getObjectId() {
		return null;
	}

	@Override
	public Process getProcess() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getPerformer() {
		return null;
	}

	@Override
	public Date getActivated() {
		return null;
	}

	@Override
	public Date getAccepted() {
		return null;
	}
}
