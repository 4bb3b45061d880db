package com.talrarex.util.drawImage;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity of a process map: its id, shown name, the participant (lane) it belongs to and its offset
 * inside the lane (JaWE_GRAPH_OFFSET); without an offset it is placed after the others of its lane.
 */
@Getter
@Setter
public class Activities {

	private String activityId;
	private String activityName;
	private String participantId;
	private int[] aiPoints;

	public void setAiPoints(int x, int y) {
		aiPoints = new int[] { x, y };
	}
}
