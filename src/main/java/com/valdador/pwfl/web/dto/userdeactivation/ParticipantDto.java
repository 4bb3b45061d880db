package com.valdador.pwfl.web.dto.userdeactivation;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant of a process type in a user-deactivation request, with its activities.
 */
@Getter
@Setter
public class ParticipantDto {

	private String id;
	private String name;
	private List<ActivityTypeDto> children = new ArrayList<>();
}
