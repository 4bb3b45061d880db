package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.dashboard.web.support.Share;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dashboard in lists (without gadgets): for a user dashboard also its owner, look and shares.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardDto {

	private String id;
	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private DashboardType type;
	private String abbreviation;
	private String color;
	private Date created;
	private OwnerDto owner;
	private List<Share> shares;
}
