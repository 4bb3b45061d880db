/*
 * Serves a Struts request that lists user groups for a picker view. execute picks a mode from the
 * userType parameter and may add exclusion restrictions to one Hibernate DetachedCriteria.
 * getGroupsFromSearchCriteria then adds the name and description text filters and runs the query
 * through the UserGroupFinder. Each UserGroup becomes a GroupInfo, and the list and echoed
 * parameters go into request attributes. The tableAction flag picks which of two forwards renders
 * them.
 */
package com.talrarex.struts.action;

import com.talrarex.util.GroupInfo;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class GetGroupListAction extends Action {

	public static Logger log = Logger.getLogger( GetGroupListAction.class );

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		log.debug("******************************GetGroupListAction********************");

		// Strona na ktora zostanie przekierowany request
		String sForward;
		String sUserName = request.getParameter("userName");
		String sGroupId = request.getParameter("groupId");
		String sUserType = request.getParameter("userType");
		String actionLink = request.getParameter("actionLink");
		List<GroupInfo> groupsList; 

		String searchGroupName = request.getParameter("searchGroupName");
		String searchGroupDesc = request.getParameter("searchGroupDesc");
		// Boolean.valueOf is true only for "true" in any letter case, so a missing parameter gives
		// false and the showSearchGroup forward.
		boolean tableAction = Boolean.valueOf(request.getParameter("tableAction"));

		// One criteria object collects every restriction for the request, and they are ANDed when
		// the finder runs it. So exclusions added in a branch combine with the text filters added
		// later.
		DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
		UserGroupFinder userGroupFinder = FinderFactory.getUserGroupFinder();

		// wczytaj liste dostepnych grup
		if("groupUserSel".equals(sUserType) || "ldapUserGroupName".equals(sUserType)) {
			List<UserGroup> userGroups = getGroupsFromSearchCriteria(userGroupFinder,dc, searchGroupName, searchGroupDesc);
			groupsList = mapUserGroupsToGroupsInfo(userGroups, null);
			actionLink = "shortGroupsLink";
		} else if("allGroupsExceptOne".equals(sUserType)) {
			// Leaves out the group whose name equals groupId, and passes that id on as each row's
			// special value and as destinationGroup.
			dc.add(Restrictions.ne("name", sGroupId));
			List<UserGroup> userGroups = getGroupsFromSearchCriteria(userGroupFinder,dc,searchGroupName,searchGroupDesc);
			groupsList = mapUserGroupsToGroupsInfo(userGroups, sGroupId);
			request.setAttribute("destinationGroup",sGroupId);
			actionLink = "shortTaskGroupLink";
		} else if("addgroup".equals(sUserType)){
			// Must run before the search so that the query already excludes the groups the named
			// user belongs to.
			addRestrictionsForNotEqualsUserGroups(dc, sUserName);
			List<UserGroup> userGroups = getGroupsFromSearchCriteria(userGroupFinder,dc, searchGroupName, searchGroupDesc);
			groupsList = mapUserGroupsToGroupsInfo(userGroups, sUserName);
			actionLink = "shortAddGroupLink";
		} else {
			List<UserGroup> userGroups = getGroupsFromSearchCriteria(userGroupFinder, dc, searchGroupName, searchGroupDesc);
			groupsList = mapUserGroupsToGroupsInfo(userGroups, null);
			actionLink = "shortGroupLink";
		}

		request.setAttribute("groupId", sGroupId);
		request.setAttribute("groupList", groupsList);
		request.setAttribute("userType", sUserType);
		request.setAttribute("actionLink", actionLink);
		request.setAttribute("userName", sUserName);

		sForward = tableAction ? "showSearchedGroup" : "showSearchGroup";
		return mapping.findForward(sForward);
	}
	
	/**
	 * Every item gets the same specialValue, so each row carries the per-request context: group
	 * id, user name or null.
	 */
	private List<GroupInfo> mapUserGroupsToGroupsInfo(List<UserGroup> userGroups, String specialValue) {
		return userGroups.stream().map(userGroup -> mapUserGroupToGroupInfo(userGroup, specialValue)).collect(Collectors.toList());
	}
	
	private GroupInfo mapUserGroupToGroupInfo(UserGroup userGroup, String specialValue) {
		GroupInfo groupInfo = new GroupInfo();
		groupInfo.setM_sGroupDescription(userGroup.getDescription());
		groupInfo.setM_sGroupName(userGroup.getName());
		groupInfo.setM_sSpecialValue(specialValue);
		return groupInfo;
	}
	
	/**
	 * Loads the user with its groups property and adds one name-not-equal restriction per group. A
	 * user in groups A and B gives name <> A and name <> B.
	 */
	private void addRestrictionsForNotEqualsUserGroups(DetachedCriteria dc, String sUserName){
		UserService service = ServiceFactory.getUserService();
		final String[] nestedProperties = {"groups"};
		User user = service.getUser(sUserName, nestedProperties);
		user.getGroups().forEach(group -> {
			dc.add(Restrictions.ne("name", group.getName()));
		});
	}
	
	/**
	 * When DBUtils reports a value as a conjunction search, it becomes several like terms.
	 * Otherwise a non-blank value is one case-insensitive contains match in which each run of
	 * spaces is a wildcard, so "sales  team" becomes %sales%team%. Blank values add nothing.
	 */
	private List<UserGroup> getGroupsFromSearchCriteria(UserGroupFinder userGroupFinder, DetachedCriteria dc, String searchGroupName, String searchGroupDesc){	
		if(DBUtils.isConjunctionSearch(searchGroupName)) {
			dc.add(conjunctionSearchCriteria(searchGroupName, "name"));
		} else if(StringUtils.isNotBlank(searchGroupName)){
			dc.add(Restrictions.ilike("name", "%" + searchGroupName.replaceAll(" +", "%") + "%"));
		}
		if(DBUtils.isConjunctionSearch(searchGroupDesc)) {
			dc.add(conjunctionSearchCriteria(searchGroupDesc, "description"));
		} else if(StringUtils.isNotBlank(searchGroupDesc)) {
			dc.add(Restrictions.ilike("description", "%" + searchGroupDesc.replaceAll(" +", "%") + "%"));
		}
		
		return userGroupFinder.findByCriteria(dc);
	}
	
	/**
	 * Adds one case-insensitive like per pattern that DBUtils derives from the value, and the
	 * Conjunction requires a row to match all of them.
	 */
	private Conjunction conjunctionSearchCriteria(String value, String propertyName) {
		Conjunction conjunction = Restrictions.conjunction();
		List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(value));
		searchValues.forEach(searchValue -> {
			conjunction.add(Restrictions.ilike(propertyName, searchValue));
    	});
		return conjunction;
	}

}
