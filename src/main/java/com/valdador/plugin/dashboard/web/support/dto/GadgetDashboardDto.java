/*
 * Carries one dashboard with its gadgets to the dashboard page; the builder or the setters fill
 * it.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dashboard with its gadgets, as the dashboard page shows it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GadgetDashboardDto {

	/**
	 * Text, so it can hold both the string ids of system dashboards and the numeric ids of user
	 * dashboards.
	 */
	private String id;
	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private Date created;
	private OwnerDto owner;
	private List<GadgetDto> gadgets;
	private DashboardType type;
}
