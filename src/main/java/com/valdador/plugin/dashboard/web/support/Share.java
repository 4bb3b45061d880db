package com.valdador.plugin.dashboard.web.support;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A share of a dashboard: type USER or GROUP with the id of the user or group (resource), or ALL.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Share {

	private String type;
	private Long resource;
	private String name;
}
