/*
 * Whether a listed dashboard is one the system defines or a user's.
 */
package com.valdador.plugin.dashboard.web.support.dto;

public enum DashboardType {
	SYSTEM,
	USER
}
