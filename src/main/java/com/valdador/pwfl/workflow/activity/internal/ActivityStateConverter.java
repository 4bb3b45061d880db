package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.workflow.activity.ActivityState;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/** Maps the state column of table activities (an id of activitystates) to ActivityState. */
@Converter
public class ActivityStateConverter implements AttributeConverter<ActivityState, Long> {

	@Override
	public Long convertToDatabaseColumn(ActivityState state) {
		return state == null ? null : state.getObjectId();
	}

	@Override
	public ActivityState convertToEntityAttribute(Long objectId) {
		return objectId == null ? null : ActivityState.getState(objectId);
	}
}
