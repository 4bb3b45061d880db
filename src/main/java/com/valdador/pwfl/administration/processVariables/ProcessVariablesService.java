package com.valdador.pwfl.administration.processVariables;

import java.util.List;

/** The variables (data fields) of process definitions, as the process administration lists them. */
public interface ProcessVariablesService {

	/** The variables in XPDL order; empty for an unknown definition. */
	List<ProcessVariableDto> getProcessVariables(String processDefId);
}
