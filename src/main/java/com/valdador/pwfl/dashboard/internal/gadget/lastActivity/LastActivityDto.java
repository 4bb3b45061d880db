package com.valdador.pwfl.dashboard.internal.gadget.lastActivity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One entry of the last-activity gadget: what the user did and when.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LastActivityDto {

	private String name;
	private Date date;
}
