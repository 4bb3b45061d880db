package com.valdador.pwfl.administration.processActivities;

import java.util.List;

/** The activities of process definitions, as the process administration lists them. */
public interface ProcessActivitiesService {

	/** The activities in XPDL order, in a list the caller may sort; empty for an unknown definition. */
	List<ProcessActivityDto> getProcessActivities(String processDefId);
}
