package com.talrarex.util.drawImage;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant of a process map, drawn as a lane.
 */
@Getter
@Setter
public class Participant {

	private String participantId;
	private String participantName;
}
