package com.talrarex.util.drawImage;

import lombok.Getter;
import lombok.Setter;

/**
 * A transition of a process map between two activities, with its condition and its break points
 * (JaWE_GRAPH_BREAK_POINTS, in map coordinates).
 */
@Getter
@Setter
public class Transition {

	private String activityFromId;
	private String activityToId;
	private String transitionCondition;
	private MyPoint2D[] transitionPoints;
}
