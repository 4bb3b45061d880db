/*
 * Answers the dashboard list query by deciding whose dashboards to look at, picking a finder query
 * by the requested type, and turning the result into a paged DTO list. The subject defaults to the
 * logged-in user but can be replaced by a named user, and a named group is only used by the "all"
 * type. When the experimental new-dashboard feature is on, an "all" query also merges in system
 * dashboards and is paged by the mapper in one step, skipping the plain conversion at the end.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.support.DashboardMapper;
import com.valdador.pwfl.dashboard.persistence.DashboardFinder;
import com.valdador.pwfl.dashboard.persistence.Pagination;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dashboards")
public class DashboardQueryController extends RestSupport {

    @Autowired
    private DashboardFinder dashboardFinder;

    @Autowired
    private UserService userService;

    @Autowired
    private DashboardMapper dashboardMapper;

    @Autowired
    private SystemDashboardService systemDashboardService;

    @Autowired
    private Experimental experimental;

    /**
     * Type matching is case-insensitive. Anything other than "created", "shared" or "all" is
     * rejected with IllegalArgumentException, but only after the user and group lookups have run.
     */
    @RequestMapping(value = "query", method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<DashboardDto> findDashboards(
            @RequestParam String type,
            @RequestParam(value = "user", required = false) String username,
            @RequestParam(value = "group", required = false) String groupname,
            Pagination pagination) throws GroupNotFoundException {
        User user = getCurrentUser();
        // A missing or blank user parameter keeps the current user. A named user is loaded with
        // its groups, and an unknown name fails instead of falling back.
        if (StringUtils.hasText(username)) {
            user = userService.getUser(username, "groups");
            if (user == null) {
                throw new UserNotFoundException();
            }
        }

        UserGroup group = null;
        // The group is resolved even for "created" and "shared" queries, so an unknown group name
        // fails those requests too, although they never use it.
        if (StringUtils.hasText(groupname)) {
            group = userService.getGroup(groupname);
            if (group == null) {
                throw new GroupNotFoundException();
            }
        }

        CountedResult<UserDashboard> results;
        if ("created".equalsIgnoreCase(type)) {
            results = dashboardFinder.findCreatedBy(user);
        } else if ("shared".equalsIgnoreCase(type)) {
            results = dashboardFinder.findSharedTo(user);
        } else if ("all".equalsIgnoreCase(type)) {
            // For the "all" query, a given group takes precedence over the user.
            if (group != null) {
                results = dashboardFinder.findAvailableTo(group);
            } else {
                results = dashboardFinder.findAvailableTo(user);
            }
            if (experimental.hasFeature(ExperimentalFeature.NEW_DASHBOARD)) {
                // With a group, the full system dashboard list is used; otherwise only the system
                // dashboards given to the user are used.
                List<SystemDashboard> systemDashboards = group != null ?
                        systemDashboardService.getSystemDashboards() :
                        systemDashboardService.getSystemDashboardsForUser(user);
                return dashboardMapper.getPagedDashboards(systemDashboards, results.getData(), pagination);
            }
        } else {
            throw new IllegalArgumentException("Invalid query type");
        }
        // Null entries in the finder data are dropped before mapping, so the mapper never receives
        // null.
        List<DashboardDto> dashboardDtos = results.getData().stream()
                .filter(Objects::nonNull)
                .map(dashboardMapper::fromDashboard)
                .collect(Collectors.toList());
        return dashboardMapper.convert(dashboardDtos, pagination);
    }

}
