package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.ProcessState;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/** Maps the state column of table processes (an id of processstates) to ProcessState. */
@Converter
public class ProcessStateConverter implements AttributeConverter<ProcessState, Long> {

	@Override
	public Long convertToDatabaseColumn(ProcessState state) {
		return state == null ? null : state.getObjectId();
	}

	@Override
	public ProcessState convertToEntityAttribute(Long objectId) {
		return objectId == null ? null : ProcessState.getState(objectId);
	}
}
