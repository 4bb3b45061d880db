/*
 * Spring MVC REST controller for dashboards: it reads, creates, updates and deletes them, chooses
 * default dashboards for users and groups, and adds, removes and lays out gadgets. Creation,
 * update, default selection, gadget addition and layout saving run inside a Hibernate transaction
 * from TransactionWrapper. Handlers that audit take a start time first and finish through audit(),
 * which stamps the stop time. Update builds its "old > new" audit parameters from the stored
 * entity and the incoming form before any field changes. The two exception handlers at the end
 * turn known errors into a RestResult with status 404 or 400.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.google.common.collect.ImmutableMap;
import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.web.support.GadgetLayout;
import com.valdador.plugin.dashboard.web.support.RestResult;
import com.valdador.plugin.dashboard.web.support.Share;
import com.valdador.plugin.dashboard.web.support.UpdateForm;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDashboardDto;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.dashboard.DashboardSharingService;
import com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;
import com.valdador.pwfl.dashboard.internal.support.DashboardMapper;
import com.valdador.pwfl.dashboard.support.UserContext;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.web.support.GadgetDashboardMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("dashboards")
public class DashboardController extends RestSupport {
    /**
     * Only the two share-map builders use this logger, to report share types they do not
     * recognise.
     */
    private static final Logger log = LoggerFactory.getLogger(DashboardController.class);

    /**
     * Handles user dashboards, which are addressed by numeric id, and owns creation, gadget
     * changes and default selection.
     */
    @Autowired
    private DashboardService dashboardService;
    /**
     * Resolves system dashboards by their string id for a given user; the handlers use it only
     * when the "system" flag is set.
     */
    @Autowired
    private SystemDashboardService systemDashboardService;
    @Autowired
    private DashboardSharingService sharingService;
    @Autowired
    private UserService userService;
    @Autowired
    private DashboardMapper dashboardMapper;
    @Autowired
    private GadgetDashboardMapper gadgetDashboardMapper;
    @Autowired
    private UserContext userContext;
    @Autowired
    private MessageHelperBean messageHelper;
    /**
     * Translations for a user dashboard are invalidated after an update.
     */
    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * An absent "system" flag binds as false, so the id is parsed with Long.valueOf. A non-numeric
     * id such as "abc" throws NumberFormatException, which the bad-request handler turns into 400.
     */
    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    @ResponseBody
    public GadgetDashboardDto getDashboard(@PathVariable String id, @RequestParam(required = false) boolean system) {
        Dashboard dashboard = system
                ? systemDashboardService.getSystemDashboardForUser(id, userContext.getUser())
                : dashboardService.getDashboard(Long.valueOf(id));
        return gadgetDashboardMapper.fromDashboard(dashboard);
    }

    /**
     * Flow: resolve the owner, check any import source, create the empty dashboard, fill it with
     * imported gadgets or an introduction gadget, audit it, and return RestResult(true, id). A
     * duplicate name is audited as a failure and then rethrown, which gives 400.
     */
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public RestResult createDashboard(@RequestParam String name, @RequestParam String description,
                                      @RequestParam(required = false) String importDashboard,
                                      @RequestParam(required = false) boolean system, @RequestParam(required = false) Long userId,
                                      @RequestParam(required = false) String abbreviation,
                                      @RequestParam(required = false) String color) {

        // The whole creation shares one Hibernate transaction, and the RestResult built inside the
        // lambda is the method's result.
        return TransactionWrapper.get().doInHibernateTransaction(transaction -> {

            // The start time is taken before any lookup, so both the failure audit and the success
            // audit cover the full duration.
            Date started = new Date();

            User user;
            // A userId lets the caller create a dashboard for another user. An unknown id throws
            // UserNotFoundException, which gives 404.
            if(userId != null) {
                user = userService.getUser(userId, "groups");
                if(user == null) {
                    throw new UserNotFoundException();
                }
            } else {
                // With no userId the context user is the owner; the null check below then chooses
                // the createDashboard overload without an owner.
                user = userContext.getUser();
            }

            // LinkedHashMap keeps insertion order, so the audit lists name, description, import
            // source, then abbreviation and color.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("DASHBOARD_NAME", name);
            params.put("DASHBOARD_DESCR", description);

            // The import source is resolved before creation, so a missing source aborts with 404
            // and nothing is created. With "system" set it is a system-dashboard key resolved for
            // the owner; otherwise it is a numeric id.
            if (StringUtils.isNotBlank(importDashboard)) {
                Dashboard baseDashboard = system
                        ? systemDashboardService.getSystemDashboardForUser(importDashboard, user)
                        : dashboardService.getDashboard(Long.valueOf(importDashboard));
                if (baseDashboard == null) {
                    throw new DashboardNotFoundException();
                }
                params.put("DASHBOARD_IMPORT_GADGETS_FROM", baseDashboard.getName());
            }

            Dashboard dashboard;
            try {
                // Create new empty dashboard
                if (user != null) {
                    dashboard = dashboardService.createDashboard(user, name, description, abbreviation, color);
                } else {
                    dashboard = dashboardService.createDashboard(name, description, abbreviation, color);
                }
            } catch (DashboardAlreadyExistsException e) {
                audit(AuditTypes.AUDIT_DASHBOARD_CREATED, false, started, params);
                throw e;
            }

            // The source dashboard is looked up again here; the earlier lookup only checked that
            // it exists and recorded its name.
            if (StringUtils.isNotBlank(importDashboard)) {
                 Dashboard baseDashboard = system
                        ? systemDashboardService.getSystemDashboardForUser(importDashboard, user)
                        : dashboardService.getDashboard(Long.valueOf(importDashboard));

                // Import gadgets from existing dashboard
                dashboardService.importGadgets(dashboard, baseDashboard);
            } else {
                // Add introduction-gadget to new dashboard
                Gadget gadget = dashboardService.addGadget(dashboard, "com.valdador.plugin-dashboard:introduction-gadget");
                // The introduction gadget's layout width is set to 4, and updateDashboard is
                // called after that layout change.
                gadget.getLayout().setWidth(4);
                dashboardService.updateDashboard(dashboard);
            }

            // Only user dashboards have an abbreviation and a color. The audit takes them from the
            // created entity, not from the request parameters.
            if (dashboard instanceof UserDashboard) {
                params.put("DASHBOARD_ABBREVIATION", ((UserDashboard) dashboard).getAbbreviation());
                params.put("DASHBOARD_COLOR", ((UserDashboard) dashboard).getColor());
            }

            audit(AuditTypes.AUDIT_DASHBOARD_CREATED, true, started, params);

            // The id sent to the client is the one on the mapped DashboardDto.
            final String id = dashboardMapper.fromDashboard(dashboard).getId();
            return new RestResult(true, id);
        });
    }

    @RequestMapping(value = "{id}", method = RequestMethod.POST)
    @ResponseBody
    public RestResult updateDashboard(@PathVariable Long id, UpdateForm updateForm) throws UnauthorizedException {
        return TransactionWrapper.get().doInHibernateTransaction(transaction -> {

            Date started = new Date();

            // A missing dashboard throws DashboardNotFoundException, which the not-found handler
            // turns into 404.
            Dashboard dashboard = dashboardService.getDashboard(id);
            if (dashboard == null) {
                throw new DashboardNotFoundException();
            }

            // IllegalArgumentException goes to the bad-request handler, so this rejection reaches
            // the client as 400.
            if (dashboard instanceof SystemDashboard) {
                throw new IllegalArgumentException("System dashboard cannot be updated");
            }

            // Once system dashboards are excluded, this cast is the only other case the handler
            // accepts.
            UserDashboard userDashboard = (UserDashboard) dashboard;

            // This must run before the setters below: the old values are still on the entity here,
            // and building it afterwards would log "new > new".
            Map<String, Object> auditParams = updateDashboardAuditParams(userDashboard, updateForm);

            // Update dashboard name, description, abbreviation and color
            userDashboard.setName(updateForm.getName());
            userDashboard.setDescription(updateForm.getDescription());
            // An abbreviation is upper-cased when present and a null stays null. The audit records
            // the raw form value, so "ab" is stored as "AB" but audited as "old > ab".
            userDashboard.setAbbreviation(updateForm.getAbbreviation() != null ? updateForm.getAbbreviation().toUpperCase() : null);
            // The stored color is the enum constant's name(), while the audit records getCode() of
            // the same value.
            userDashboard.setColor(updateForm.getColor().name());

            // Update dashboard sharings
            sharingService.stopSharing(dashboard);
            // stopSharing runs first and the form's list rebuilds the shares, so a null list
            // leaves the dashboard unshared. Types other than USER, GROUP and ALL are skipped.
            if (updateForm.getShares() != null) {
                for (Share share : updateForm.getShares()) {
                    if ("USER".equals(share.getType())) {
                        // The resource is an id; it is loaded as a user or a group before the
                        // share is created.
                        sharingService.shareToUser(userService.getUser(share.getResource()), dashboard);
                    } else if ("GROUP".equals(share.getType())) {
                        sharingService.shareToGroup(userService.getGroup(share.getResource()), dashboard);
                    } else if ("ALL".equals(share.getType())) {
                        sharingService.shareToEveryone(dashboard);
                    }
                }
            }

            // Clear dashboard name & description translations cache so the new names and descriptions are fetched for other users.
            configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_DASHBOARD,
                    userDashboard.getId());

            // Only the success path is audited. An exception inside this lambda leaves no audit
            // entry for the update.
            audit(AuditTypes.AUDIT_DASHBOARD_CHANGED, true, started, auditParams);

            return RestResult.success();
        });
    }

    /**
     * Each entry reads "old > new"; renaming "Sales" to "Revenue" gives "Sales > Revenue". The
     * description is logged only if either side is non-blank, so an old null and a new "Q3" gives
     * "null > Q3". Share entries are added only when sharesNotChanged says the shares differ.
     */
    private Map<String, Object> updateDashboardAuditParams(UserDashboard oldDashboard, UpdateForm newDashboard) {
        // Prepare audit params as "old > new" values
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("DASHBOARD_NAME", oldDashboard.getName() + " > " + newDashboard.getName());
        if (StringUtils.isNotBlank(oldDashboard.getDescription()) || StringUtils.isNotBlank(newDashboard.getDescription())) {
            params.put("DASHBOARD_DESCR", oldDashboard.getDescription() + " > " + newDashboard.getDescription());
        }

        // Always log abbreviation and color.
        params.put("DASHBOARD_ABBREVIATION", oldDashboard.getAbbreviation() + " > " + newDashboard.getAbbreviation());
        // The old color is the stored string, and the new color is the code of the form's color
        // value.
        params.put("DASHBOARD_COLOR", oldDashboard.getColor() + " > " + newDashboard.getColor().getCode());

        // Both maps always hold "USER" and "GROUP" lists; "ALL" is present only for an everyone
        // share.
        Map<String, List<Long>> oldShares = getOldShares(oldDashboard);
        Map<String, List<Long>> newShares = getNewShares(newDashboard);

        if (sharesNotChanged(oldShares, newShares)) {
            return params;
        }

        // Removals are put before additions, so the LinkedHashMap keeps them in that order in the
        // audit.
        prepareOldSharesParams(params, oldShares, newShares);
        prepareNewSharesParams(params, oldShares, newShares);

        return params;
    }

    /**
     * When the new shares include "ALL", one localized "all" message stands in for any per-user or
     * per-group list. This method is reached only when the old shares lacked "ALL", because
     * sharesNotChanged returns early when both sides have it.
     */
    private void prepareNewSharesParams(Map<String, Object> params, Map<String, List<Long>> oldShares, Map<String, List<Long>> newShares) {
        boolean newSharesAll = newShares.containsKey("ALL");
        if(newSharesAll) {
            params.put("DASHBOARD_SHARES_ADDED", messageHelper.getMessage("AUDIT_PARAM_DASHBOARD_SHARES_ALL"));
        } else {
            String addedUserShares = prepareDifferencesInShares(newShares, oldShares, "USER");
            if(StringUtils.isNotBlank(addedUserShares)) {
                params.put("DASHBOARD_SHARES_ADDED_USERS", addedUserShares);
            }

            String addedGroupShares = prepareDifferencesInShares(newShares, oldShares, "GROUP");
            if(StringUtils.isNotBlank(addedGroupShares)) {
                params.put("DASHBOARD_SHARES_ADDED_GROUPS", addedGroupShares);
            }
        }
    }

    /**
     * Mirrors prepareNewSharesParams with the arguments swapped, so what it reports is old entries
     * absent from the new shares. When "ALL" is reached here, the new shares lack it, and
     * everyone-sharing is recorded as removed.
     */
    private void prepareOldSharesParams(Map<String, Object> params, Map<String, List<Long>> oldShares, Map<String, List<Long>> newShares) {
        boolean oldSharesAll = oldShares.containsKey("ALL");
        if(oldSharesAll) {
            params.put("DASHBOARD_SHARES_REMOVED", messageHelper.getMessage("AUDIT_PARAM_DASHBOARD_SHARES_ALL"));
        } else {
            String removedUserShares = prepareDifferencesInShares(oldShares, newShares, "USER");
            if(StringUtils.isNotBlank(removedUserShares)) {
                params.put("DASHBOARD_SHARES_REMOVED_USERS", removedUserShares);
            }

            String removedGroupShares = prepareDifferencesInShares(oldShares, newShares, "GROUP");
            if(StringUtils.isNotBlank(removedGroupShares)) {
                params.put("DASHBOARD_SHARES_REMOVED_GROUPS", removedGroupShares);
            }
        }
    }

    /**
     * Keeps the entries of the first map's list for this type that the second map's list does not
     * contain, in the first list's order. For example, first USER [1,2,3] and second [2] give the
     * names for 1 and 3 joined by "\n". Both maps must hold the type key, and getOldShares and
     * getNewShares always add it.
     */
    private String prepareDifferencesInShares(Map<String, List<Long>> firstShares, Map<String, List<Long>> secondShares, String dashboardShareType) {
        List<Long> diffResources = firstShares.get(dashboardShareType).stream().filter(resourceId -> !secondShares.get(dashboardShareType).contains(resourceId)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(diffResources)) {
            StringBuilder diffResourcesStringBuilder = new StringBuilder();
            diffResources.forEach(resource -> {
                // Callers pass only "USER" or "GROUP", so the empty default is replaced in either
                // branch.
                String resourceName = StringUtils.EMPTY;
                if ("USER".equals(dashboardShareType)) {
                    User user = userService.getUser(resource);
                    // A user appears as "Full Name (username)"; a group appears by its name alone.
                    resourceName = user.getFullName() + " (" + user.getUserName() + ")";
                } else if ("GROUP".equals(dashboardShareType)) {
                    UserGroup group = userService.getGroup(resource);
                    resourceName = group.getName();
                }
                // The separator goes only between names, so there is no leading or trailing
                // newline.
                if(diffResourcesStringBuilder.length() > 0) {
                    diffResourcesStringBuilder.append("\n");
                }
                diffResourcesStringBuilder.append(resourceName);
            });
            return diffResourcesStringBuilder.toString();
        }
        // Callers check with isNotBlank, so this empty result adds no audit parameter.
        return StringUtils.EMPTY;
    }

    /**
     * When both sides have "ALL", the shares count as unchanged whatever the user and group lists
     * hold. When neither has it, the lists are compared with List.equals, which depends on order:
     * old [1,2] and new [2,1] count as changed, yet both diffs come out empty and no share
     * parameter is added. When exactly one side has "ALL", the shares have changed.
     */
    private boolean sharesNotChanged(Map<String, List<Long>> oldShares, Map<String, List<Long>> newShares) {
        if(oldShares.isEmpty() && newShares.isEmpty()) {
            return true;
        }
        if(oldShares.containsKey("ALL") && newShares.containsKey("ALL")) {
            return true;
        } else if(!oldShares.containsKey("ALL") && !newShares.containsKey("ALL")) {
            List<Long> oldUserShares = oldShares.get("USER");
            List<Long> newUserShares = newShares.get("USER");
            List<Long> oldGroupShares = oldShares.get("GROUP");
            List<Long> newGroupShares = newShares.get("GROUP");
            return oldUserShares.equals(newUserShares) && oldGroupShares.equals(newGroupShares);
        }
        return false;
    }

    /**
     * Builds the stored shares as id lists from the entity's DashboardShare subclasses, reading
     * each user's or group's getObjectId().
     */
    private Map<String, List<Long>> getOldShares(UserDashboard oldDashboard) {
        Map<String, List<Long>> oldShares = new HashMap<>();
        oldShares.put("USER", new ArrayList<>());
        oldShares.put("GROUP", new ArrayList<>());
        if (oldDashboard.getDashboardShares() != null) {
            for (DashboardShare dashboardShare : oldDashboard.getDashboardShares()) {
                if (dashboardShare instanceof UserShare) {
                    oldShares.get("USER").add(((UserShare) dashboardShare).getUser().getObjectId());
                } else if (dashboardShare instanceof GroupShare) {
                    oldShares.get("GROUP").add(((GroupShare) dashboardShare).getGroup().getObjectId());
                } else if (dashboardShare instanceof EveryoneShare) {
                    // Only the presence of the "ALL" key matters and its list stays empty;
                    // computeIfAbsent keeps a single key even with repeated everyone shares.
                    oldShares.computeIfAbsent("ALL", shareType -> new ArrayList<>());
                } else {
                    // An unrecognised subclass is logged and left out, so it has no effect on the
                    // comparison.
                    log.error("Unknown DashboardShare object type " + dashboardShare.getClass());
                }
            }
        }
        return oldShares;
    }

    /**
     * Builds the form-side shares in the same shape as getOldShares, so the two maps can be
     * compared key by key.
     */
    private Map<String, List<Long>> getNewShares(UpdateForm newDashboard) {
        Map<String, List<Long>> newShares = new HashMap<>();
        newShares.put("USER", new ArrayList<>());
        newShares.put("GROUP", new ArrayList<>());
        if (newDashboard.getShares() != null) {
            for (Share dashboardShare : newDashboard.getShares()) {
                if (dashboardShare.getType().equals("USER")) {
                    // The resource is taken as the id of the user or group, which matches the
                    // object ids collected from the stored shares.
                    newShares.get("USER").add(dashboardShare.getResource());
                } else if (dashboardShare.getType().equals("GROUP")) {
                    newShares.get("GROUP").add(dashboardShare.getResource());
                } else if (dashboardShare.getType().equals("ALL")) {
                    newShares.computeIfAbsent("ALL", shareType -> new ArrayList<>());
                } else {
                    log.error("Unknown DashboardShare object type " + dashboardShare.getClass());
                }
            }
        }
        return newShares;
    }

    @RequestMapping(value = "{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteDashboard(@PathVariable Long id) {

        Date started = new Date();

        // The entity is loaded before the delete so that its name is still available for the
        // audit.
        Dashboard dashboard = dashboardService.getDashboard(id);
        dashboardService.deleteDashboard(id);

        // Guava's ImmutableMap.of rejects null values, so the name must be non-null here.
        Map<String, Object> params = ImmutableMap.of("DASHBOARD_NAME", dashboard.getName());

        audit(AuditTypes.AUDIT_DASHBOARD_REMOVED, true, started, params);
    }

    /**
     * Served under two aliases, "primary" and "default". A user parameter takes precedence over a
     * group, and with neither the current user is used. The response is null when there is no
     * default. setUserDefaultDashboard also calls this method to read the previous default.
     */
    @RequestMapping(value = {"primary", "default"}, method = RequestMethod.GET)
    @ResponseBody
    public DashboardDto getDefaultDashboard(@RequestParam(value = "user", required = false) Long userId,
                                            @RequestParam(value = "group", required = false) Long groupId) throws GroupNotFoundException {
        // After the branches below, exactly one of user and userGroup is set, and that choice
        // selects the getDefaultDashboard overload.
        User user = null;
        UserGroup userGroup = null;
        if(userId != null) {
            user = userService.getUser(userId, "groups");
            if(user == null) {
                throw new UserNotFoundException("User with id [" + userId + "] not found");
            }
        } else if(groupId != null) {
            userGroup = userService.getGroup(groupId);
            if(userGroup == null) {
                throw new GroupNotFoundException("Group with id [" + groupId + "] not found");
            }
        } else {
            user = getCurrentUser();
        }

        Dashboard dashboard = null;
        if(userGroup != null) {
            dashboard = dashboardService.getDefaultDashboard(userGroup);
        } else {
            dashboard = dashboardService.getDefaultDashboard(user);
        }
        return dashboard != null ? dashboardMapper.fromDashboard(dashboard) : null;
    }

    /**
     * Uses the same precedence as getDefaultDashboard: user, then group, then current user.
     * Non-system ids go through getRequiredDashboard, not getDashboard. The audit records the
     * target's name and the previous and new default names.
     */
    @RequestMapping(value = {"{id}/primary", "{id}/default"}, method = RequestMethod.POST)
    @ResponseBody
    public RestResult setUserDefaultDashboard(
            @PathVariable String id,
            @RequestParam(value = "user", required = false) Long userId,
            @RequestParam(value = "group", required = false) Long groupId,
            @RequestParam(required = false) boolean system
    ) throws UnauthorizedException, GroupNotFoundException {

        // Check that dashboard exists
        return TransactionWrapper.get().doInSneakyHibernateTransaction(transaction -> {

            Date started = new Date();

            // A system dashboard is always resolved for the context user, even when userId or
            // groupId names another target.
            Dashboard dashboard = system
                    ? systemDashboardService.getSystemDashboardForUser(id, userContext.getUser())
                    : dashboardService.getRequiredDashboard(Long.valueOf(id));

            String resourceName;
            DashboardDto previousDefaultDashboard;
            if (userId != null) {
                User user = userService.getUser(userId, "groups");
                if (user == null) {
                    throw new UserNotFoundException("User with ID [" + userId + "] not found");
                }
                resourceName = user.getUserName();
                // The previous default must be read before setUserDefaultDashboard runs; otherwise
                // it would already return the new dashboard. It goes through the GET handler,
                // which loads the user again by object id.
                previousDefaultDashboard = getDefaultDashboard(user.getObjectId(), null);
                dashboardService.setUserDefaultDashboard(user, dashboard);
            } else if (groupId != null) {
                UserGroup userGroup = userService.getGroup(groupId);
                if (userGroup == null) {
                    throw new GroupNotFoundException("Group with id [" + groupId + "] not found");
                }
                resourceName = userGroup.getName();
                previousDefaultDashboard = getDefaultDashboard(null, userGroup.getObjectId());
                dashboardService.setGroupDefaultDashboard(userGroup, dashboard);
            } else {
                User user = getCurrentUser();
                resourceName = user.getUserName();
                previousDefaultDashboard = getDefaultDashboard(user.getObjectId(), null);
                dashboardService.setUserDefaultDashboard(user, dashboard);
            }
            // When there was no previous default, or it has no name, the message for key "brak" is
            // used.
            String previousDefaultDashboardName = (previousDefaultDashboard == null || previousDefaultDashboard.getName() == null)
                    ? messageHelper.getMessage("brak")
                    : previousDefaultDashboard.getName();
            // ImmutableMap.of keeps insertion order, so the three values appear in the audit in
            // this order.
            Map<String, Object> params = ImmutableMap.of("USER_NAME", resourceName,
                    "PREVIOUS_DEFAULT_DASHBOARD_NAME", previousDefaultDashboardName,
                    "NEW_DEFAULT_DASHBOARD_NAME", dashboard.getName());

            audit(AuditTypes.AUDIT_DASHBOARD_DEFAULT_CHANGED, true, started, params);

            return new RestResult(true);
        });
    }

    /**
     * The gadget parameter is the identifier handed to addGadget, like the introduction-gadget key
     * used at creation. The order is optional, and updateDashboard runs after it has been applied.
     * The response is a GadgetDto of the added gadget.
     */
    @RequestMapping(value = "{id}/gadgets", method = RequestMethod.POST)
    @ResponseBody
    public GadgetDto addGadget(@PathVariable Long id, @RequestParam String gadget, @RequestParam(required = false) Integer order)
            throws UnauthorizedException {
        return TransactionWrapper.get().doInHibernateTransaction(transaction -> {

            Dashboard dashboard = dashboardService.getDashboard(id);
            if (dashboard == null) {
                throw new DashboardNotFoundException();
            }
            Gadget addedGadget = dashboardService.addGadget(dashboard, gadget);
            if(order != null) {
                addedGadget.getLayout().setOrder(order);
            }
            dashboardService.updateDashboard(dashboard);

            return GadgetDto.create(addedGadget);
        });
    }

    /**
     * Runs without the transaction wrapper. A missing dashboard gives 404 before removeGadget is
     * called.
     */
    @RequestMapping(value = "{id}/gadgets/{gadgetId}", method = RequestMethod.DELETE)
    @ResponseBody
    public void removeGadget(@PathVariable Long id, @PathVariable Long gadgetId) throws UnauthorizedException {

        Dashboard dashboard = dashboardService.getDashboard(id);
        if (dashboard == null) {
            throw new DashboardNotFoundException();
        }
        dashboardService.removeGadget(dashboard, gadgetId);
    }

    /**
     * The JSON body is a list of layouts. Each entry overwrites order, collapsed, height, width
     * and positionX on the gadget with the matching id. updateDashboard runs once after the loop,
     * and an empty list reaches that call without changing anything.
     */
    @RequestMapping(value = "{id}/save", method = RequestMethod.PUT)
    @ResponseBody
    public void saveLayout(@PathVariable Long id, @RequestBody List<GadgetLayout> layouts) throws UnauthorizedException {
        TransactionWrapper.get().doInHibernateTransaction(transaction -> {
            Dashboard dashboard = dashboardService.getDashboard(id);
            if (dashboard == null) {
                throw new DashboardNotFoundException();
            }

            for (GadgetLayout newLayout : layouts) {
                // The gadget is looked up within this dashboard by the id in the layout entry.
                Gadget gadget = dashboard.getGadget(newLayout.getGadgetId());
                Layout layout = gadget.getLayout();
                layout.setOrder(newLayout.getOrder());
                layout.setCollapsed(newLayout.isCollapsed());
                layout.setHeight(newLayout.getHeight());
                layout.setWidth(newLayout.getWidth());
                layout.setPositionX(newLayout.getPositionX());
            }

            dashboardService.updateDashboard(dashboard);
        });
    }

    /**
     * The audit username always comes from getCurrentUser(), even when the action targeted another
     * user or group. The stop time is taken now, so the duration runs from the handler's start
     * time to this call.
     */
    private void audit(AuditTypes type, boolean success, Date started, Map<String, Object> params) {
        ManualAuditBuilder.getInstance().type(type).username(getCurrentUser().getUserName()).params(params).success(success)
                .started(started).stopped(new Date()).build().log();
    }

    /**
     * Covers the lookups that found no dashboard, user or group. The body is RestResult(false,
     * message).
     */
    @ExceptionHandler({DashboardNotFoundException.class, UserNotFoundException.class, GroupNotFoundException.class})
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public RestResult handleNotFoundException(Exception e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * IllegalArgumentException covers the rejected system-dashboard update. NumberFormatException
     * comes from Long.valueOf on non-numeric ids, and DashboardAlreadyExistsException from a
     * duplicate creation.
     */
    @ExceptionHandler({IllegalArgumentException.class, NumberFormatException.class, DashboardAlreadyExistsException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequestException(Exception e) {
        return new RestResult(false, e.getMessage());
    }

}
