/*
 * Turns system and user dashboards into DashboardDto list entries and cuts a page out of the
 * combined list. System dashboards give only id, name, description and type. User dashboards also
 * give translations, owner, look and shares, read in the locale of the current thread. Paging is
 * done in memory on the full list, and the total returned is always its full size.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.talrarex.i18n.I18NCustom;
import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.web.support.Share;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.plugin.dashboard.web.support.dto.DashboardType;
import com.valdador.plugin.dashboard.web.support.dto.OwnerDto;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;
import com.valdador.pwfl.dashboard.persistence.Pagination;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Dashboards as list entries, and pages of such lists (system dashboards before user dashboards).
 */
@Component
public class DashboardMapper {

	@Autowired
	private DashboardService dashboardService;

	public DashboardDto fromDashboard(Dashboard dashboard) {
		// The name and description of a system dashboard are already message texts, so they pass
		// through unchanged.
		if (dashboard instanceof SystemDashboard) {
			SystemDashboard system = (SystemDashboard) dashboard;
			return DashboardDto.builder()
					.id(system.getId())
					.name(system.getName())
					.description(system.getDescription())
					.type(DashboardType.SYSTEM)
					.build();
		}
		// Any Dashboard other than these two kinds is rejected.
		if (!(dashboard instanceof UserDashboard)) {
			throw new IllegalArgumentException("Dashboard type not recognized");
		}
		UserDashboard userDashboard = (UserDashboard) dashboard;
		I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());
		List<Share> shares = new ArrayList<>();
		for (DashboardShare share : userDashboard.getDashboardShares()) {
			if (share instanceof UserShare) {
				shares.add(new Share("USER", ((UserShare) share).getUser().getObjectId(), ((UserShare) share).getUser().getUserName()));
			} else if (share instanceof GroupShare) {
				shares.add(new Share("GROUP", ((GroupShare) share).getGroup().getObjectId(), ((GroupShare) share).getGroup().getName()));
			} else {
				// Any other share, EveryoneShare included, is listed as ALL with no id or name.
				shares.add(new Share("ALL", null, null));
			}
		}
		// The stored name and description pass through I18NCustom in the current locale; their
		// translations are fetched separately from the dashboard service by dashboard id.
		return DashboardDto.builder()
				.id(userDashboard.getId().toString())
				.name(i18n.getStringSilent(userDashboard.getName()))
				.translatedName(dashboardService.getUserDashboardTranslation(userDashboard.getId(), TranslatedFieldType.NAME))
				.description(i18n.getStringSilent(userDashboard.getDescription()))
				.translatedDescription(dashboardService.getUserDashboardTranslation(userDashboard.getId(), TranslatedFieldType.DESCRIPTION))
				.type(DashboardType.USER)
				.abbreviation(userDashboard.getAbbreviation())
				.color(userDashboard.getColor())
				.created(userDashboard.getCreationDate())
				.owner(OwnerDto.create(userDashboard.getOwner()))
				.shares(shares)
				.build();
	}

	public CountedResult<DashboardDto> getPagedDashboards(List<SystemDashboard> systemDashboards,
			List<UserDashboard> userDashboards, Pagination pagination) {
		List<DashboardDto> dtos = new ArrayList<>();
		// System dashboards come first, so they fill the first pages.
		systemDashboards.forEach(dashboard -> dtos.add(fromDashboard(dashboard)));
		userDashboards.forEach(dashboard -> dtos.add(fromDashboard(dashboard)));
		return convert(dtos, pagination);
	}

	/**
	 * @return the page of the list that the pagination asks for, with the size of the whole list
	 */
	public CountedResult<DashboardDto> convert(List<DashboardDto> dashboards, Pagination pagination) {
		// A null or negative start counts as 0.
		int start = pagination != null && pagination.getStart() != null ? Math.max(0, pagination.getStart()) : 0;
		// A null, zero or negative limit runs to the end; otherwise the end is capped at the list
		// size: 25 entries, start 20 and limit 10 give end 25 and a page of 5.
		int end = pagination != null && pagination.getLimit() != null && pagination.getLimit() > 0
				? Math.min(dashboards.size(), start + pagination.getLimit())
				: dashboards.size();
		// A start at or past the end gives an empty page, still with the full count; the page is a
		// copy, not a view of the list.
		List<DashboardDto> page = start < end ? new ArrayList<>(dashboards.subList(start, end)) : new ArrayList<>();
		return new CountedResult<>(dashboards.size(), page);
	}
}
