package com.valdador.pwfl.administration.processHeaderField;

import java.util.List;

/** The fields shown in the task header of process definitions. */
public interface ProcessHeaderFieldService {

	List<ProcessHeaderFieldType> getProcessHeaderFieldTypes();

	List<ProcessHeaderField> getProcessHeaderFields(String processDefId);

	/** Replaces the header fields of the process definition by the given ones. */
	void saveProcessHeaderFields(List<ProcessHeaderField> processHeaderFields, String processDefId);
}
