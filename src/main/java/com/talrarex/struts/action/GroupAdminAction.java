/*
 * Lists user groups for the group administration page. execute optionally drops the saved search
 * form, reads the search criteria from the session, and turns each non-blank name or description
 * into a Hibernate filter. It runs those filters as a single criteria query and puts the matching
 * name and description pairs on the request. The static sMessage and bExternal are shared by every
 * instance and request: execute publishes sMessage, clears it unless bExternal is set, and then
 * resets bExternal.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.SearchGroupForm;
import com.talrarex.util.GroupInfo;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.criterion.DetachedCriteria;

public class GroupAdminAction extends Action {

    public static Logger log = Logger.getLogger(GroupAdminAction.class);
    private I18N oMessage = new I18N();
    /**
     * Because it is static, every request sees the same text; execute copies it to the "message"
     * request attribute and then empties it unless bExternal is true.
     */
    public static String sMessage = "";
    /**
     * While true, the next execute keeps sMessage for one more request; execute always sets it
     * back to false afterwards.
     */
    public static boolean bExternal = false;

    /**
     * Criteria come from the session's "searchGroupForm"; when that attribute is absent the map is
     * null and the query runs with no restrictions.
     */
    public List<GroupInfo> GetGroupList(HttpServletRequest request) throws Exception {
        request.getSession(false);
        HashMap<String, String> hmGroupData = getSearchForm(request);

        return GetGroupList(request, hmGroupData);
    }

    /**
     * Each filter's criterion is added to the same DetachedCriteria, and Hibernate combines
     * criteria added this way with AND.
     */
    public List<GroupInfo> GetGroupList(HttpServletRequest request, HashMap<String, String> hmGroupData) throws Exception {
        List<GroupInfo> result = new ArrayList<>();
        UserGroupFinder userGroupFinder = FinderFactory.getUserGroupFinder();
        FinderFactory.getUserFinder();
        List<HibernateFilter> filters = prepareFilters(hmGroupData);
        DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
        filters.forEach(filter -> dc.add(filter.buildCriterion()));
        List<UserGroup> groups = userGroupFinder.findByCriteria(dc);
        groups.forEach(group -> {
            GroupInfo info = new GroupInfo();
            info.setM_sGroupName(group.getName());
            info.setM_sGroupDescription(group.getDescription());
            result.add(info);
        });
        return result;
    }

    /**
     * Returns null rather than an empty map when no form is stored, which prepareFilters accepts.
     * The keys must match the ones prepareFilters reads.
     */
    private HashMap<String, String> getSearchForm(HttpServletRequest request) {
        HashMap<String, String> hmUserData = new HashMap<>();

        HttpSession session = request.getSession(false);
        SearchGroupForm searchUserForm = (SearchGroupForm) session.getAttribute("searchGroupForm");

        if (searchUserForm != null) {
            hmUserData.put("name", searchUserForm.getSearchGroupName());
            hmUserData.put("description", searchUserForm.getSearchGroupDesc());
        } else {
            return null;
        }

        return hmUserData;
    }

    /**
     * Runs the same query as GetGroupList with a map supplied by the caller; the request is not
     * read.
     */
    public List<GroupInfo> getGroups(HttpServletRequest request, HashMap<String,String> hmUserData){
        List<GroupInfo> result = new ArrayList<>();
        UserGroupFinder userGroupFinder = FinderFactory.getUserGroupFinder();
        FinderFactory.getUserFinder();
        List<HibernateFilter> filters = prepareFilters(hmUserData);
        DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
        filters.forEach(filter -> dc.add(filter.buildCriterion()));
        List<UserGroup> groups = userGroupFinder.findByCriteria(dc);
        groups.forEach(group -> {
            GroupInfo info = new GroupInfo();
            info.setM_sGroupName(group.getName());
            info.setM_sGroupDescription(group.getDescription());
            result.add(info);
        });
        return result;
    }

    /**
     * Each map key doubles as the UserGroup property name. Name is filtered before description,
     * and a null map gives an empty list.
     */
    private List<HibernateFilter> prepareFilters(HashMap<String, String> hmUserData) {
        List<HibernateFilter> filters = new ArrayList<>();
        if (hmUserData != null) {
            filters = addFilter(filters, "name", hmUserData.get("name"));
            filters = addFilter(filters, "description", hmUserData.get("description"));
        }
        return filters;
    }

    /**
     * Blank strings add nothing, and values that are not Strings are matched by equality. The list
     * passed in is changed in place and also returned.
     */
    private List<HibernateFilter> addFilter(List<HibernateFilter> filters, String property, Object value){
        if (value instanceof String){
            String sValue = (String)value;
            if (StringUtils.isNotBlank(sValue)) {
                // The exact-query check comes first, so a value that also qualifies as a
                // conjunction search is still matched exactly.
                if (DBUtils.isExactQuery(sValue)) {
                    filters.add(new SimpleHibernateFilter(property, DBUtils.getExactQueryValue(sValue), FilterOperator.EQ));
                } else if (DBUtils.isConjunctionSearch(sValue)) {
                    GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
                    // Every resulting search value becomes its own case-insensitive like condition
                    // on the same property, and the AND group requires all of them to match.
                    List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(sValue));
                    List<HibernateFilter> searchFilters = searchValues.stream().map(filterValue -> new SimpleHibernateFilter(property, filterValue, FilterOperator.ILIKE)).collect(Collectors.toList());
                    conjunctionFilter.setFilters(searchFilters);
                    filters.add(conjunctionFilter);
                } else {
                    filters.add(new SimpleHibernateFilter(property, DBUtils.searchCriteriaForLike(sValue), FilterOperator.ILIKE));
                }
            }
        } else {
            filters.add(new SimpleHibernateFilter(property, value, FilterOperator.EQ));
        }
        return filters;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        log.debug("******************************GroupAdminAction********************");

        HttpSession session = request.getSession(false);
        String userName = (String) session.getAttribute("username");
        log.debug("message:" + sMessage);

        // Boolean.valueOf gives false for a missing parameter. A plain page load therefore removes
        // the saved form and lists groups unfiltered, while an internal reload keeps the current
        // search.
        boolean internal = Boolean.valueOf(request.getParameter("internal"));
        if (!internal) {
            session.removeAttribute("searchGroupForm");
        }

        List<GroupInfo> alGroupList = GetGroupList(request);
        // The message has to be copied to the request before it is cleared below, otherwise the
        // page would never show it.
        request.setAttribute("message", sMessage);
        if (!bExternal) {
            sMessage = "";
        }
        bExternal = false;
        UserSettingsService uss = ServiceFactory.getUserSettingsService();
        // The page size is looked up for the user name stored in the session.
        int pageSize = uss.getUserPageSize(userName);

        request.setAttribute("defaultTab", "group");
        request.setAttribute("pageSize", pageSize);
        request.setAttribute("groupsInfo", alGroupList);

        // Internal requests get only the table forward, so the refreshed rows use the same search
        // criteria.
        if (internal) {
            return mapping.findForward("groupsTable");
        }
        return mapping.findForward("showGroupAdm");
    }
}
