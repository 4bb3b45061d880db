package com.valdador.pwfl.web.dto.userdeactivation;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A process type in a user-deactivation request, with its participants.
 */
@Getter
@Setter
public class ProcessTypeDto {

	private String name;
	private String processDefId;
	private String description;
	private String packageId;
	private List<ParticipantDto> children = new ArrayList<>();
}
