/*
 * Serves a Struts request that lists organisational units, positions or roles for selection
 * dialogs. execute requires a session holding a username and reads the list kind from the type
 * parameter and the search texts from a SearchPositionForm. For units and positions it builds a
 * Hibernate DetachedCriteria through addNameAndSymbolSearchCriteria plus a kind-specific
 * restriction. It runs that through the matching finder and replaces each result's name with its
 * localized text. Roles are loaded in full and filtered in memory by buildRoleList, and results
 * plus the echoed type and filtering flag go into request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.util.RoleIdNameList;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOrgStructDataListAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(GetOrgStructDataListAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		I18NCustom customi18n = new I18NCustom(request);
		log.debug("******************************GetOrgStructDataListAction********************");

		boolean bFiltering = false;
		// This default forward is also returned when type is missing, when no branch matches, or
		// when an exception is caught. In those cases the list attributes are not set.
		ActionForward actionForward = mapping.findForward("showShortOrgStructDataList");
		try {
			HttpSession session = request.getSession(false);

			// Without a session, or without a username in it, the request goes to the disconnect
			// forward. getSession(false) keeps this check from creating a new session.
			if (session != null && session.getAttribute("username") != null) {
				// zmienna loadData z JavaScriptu
				String sourceType = request.getParameter("type");
				String filtering = request.getParameter("filtering");
				// filtering stays false unless given, and Boolean.valueOf turns any value other
				// than "true" (any case) into false.
				if(StringUtils.isNotBlank(filtering)){
					bFiltering = Boolean.valueOf(filtering);
				}

				// zmienna z SearchPositionForm
				SearchPositionForm searchStructForm = (SearchPositionForm) form;
				// Blank position name and symbol become empty strings so the position branches can
				// hand them straight to addNameAndSymbolSearchCriteria, which calls replaceAll on
				// them.
				if (StringUtils.isBlank(searchStructForm.getSearchPositionName())) {
					searchStructForm.setSearchPositionName("");
				}

				if (StringUtils.isBlank(searchStructForm.getSearchPositionSymbol())) {
					searchStructForm.setSearchPositionSymbol("");
				}

				// przekazane parametry
				String trimmedSourceType;
				// Matching uses the trimmed type without regard to case, but the untrimmed value
				// is what gets stored back as the sourceType attribute.
				if (sourceType != null) {
					trimmedSourceType = sourceType.trim();
				} else
					return actionForward;
				OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
				PositionFinder ps = FinderFactory.getPositionFinder();
				// ok - wczytaj role

				if (trimmedSourceType.equalsIgnoreCase("roleList")) {
					// The roleList and roleListTab kinds share buildRoleList and differ only in
					// the link each row gets.
					buildRoleList(request, sourceType, false, searchStructForm, bFiltering);
					// ok - wczytaj dostepne jednostki organizacyjne
				} else if (trimmedSourceType.equalsIgnoreCase("orgUnitList")
						|| trimmedSourceType.equalsIgnoreCase("orgUnitListSymbol")) {

					// The org unit form fields are not normalised earlier, so defaultString turns
					// null into text before replaceAll is reached.
					String searchOrgUnitName = StringUtils.defaultString(searchStructForm.getSearchOrgUnitName());
					String searchOrgUnitSymbol = StringUtils.defaultString(searchStructForm.getSearchOrgUnitSymbol());

					DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
					addNameAndSymbolSearchCriteria(dc, searchOrgUnitName, searchOrgUnitSymbol);

					List<OrganizationalUnit> organizationalUnitsTableAList = ous.findByCriteria(dc);

					for (OrganizationalUnit organizationalUnitsTable : organizationalUnitsTableAList) {
						// Overwrites the name on each loaded entity with its I18NCustom lookup, so
						// the view shows translated names without a separate list.
						organizationalUnitsTable.setName(customi18n.getString(organizationalUnitsTable.getName()));
					}

					request.setAttribute("OrgUnitList", organizationalUnitsTableAList);
					request.setAttribute("sourceType", sourceType);
					request.setAttribute("filtering", bFiltering);

					// ok - wczytaj wyzsze jednostki organizacyjne
				} else if (trimmedSourceType.equalsIgnoreCase("higherOrgUnitList")
						|| trimmedSourceType.equalsIgnoreCase("higherOrgUnitSymbolList")) {

					String searchOrgUnitName = StringUtils.defaultString(searchStructForm.getSearchOrgUnitName());
					String searchOrgUnitSymbol = StringUtils.defaultString(searchStructForm.getSearchOrgUnitSymbol());

					DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
					addNameAndSymbolSearchCriteria(dc, searchOrgUnitName, searchOrgUnitSymbol);
					// Keeps only units whose subOus collection is not empty.
					dc.add(Restrictions.isNotEmpty("subOus"));

					List<OrganizationalUnit> organizationalUnitsTableAList = ous.findByCriteria(dc);

					for (OrganizationalUnit organizationalUnitsTable : organizationalUnitsTableAList) {
						organizationalUnitsTable.setName(customi18n.getString(organizationalUnitsTable.getName()));
					}

					request.setAttribute("OrgUnitList", organizationalUnitsTableAList);
					request.setAttribute("sourceType", sourceType);
					request.setAttribute("filtering", bFiltering);

					// ok - wczytaj dostepne stanowiska
				} else if (trimmedSourceType.equalsIgnoreCase("positionList")) {

					String searchPositionName = searchStructForm.getSearchPositionName();
					String searchPositionSymbol = searchStructForm.getSearchPositionSymbol();

					DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
					addNameAndSymbolSearchCriteria(dc, searchPositionName, searchPositionSymbol);

					List<Position> positionsTableAList = ps.findByCriteria(dc);

					for (Position positionsTable : positionsTableAList) {
						positionsTable.setName(customi18n.getString(positionsTable.getName()));
					}

					request.setAttribute("PositionsList", positionsTableAList);
					request.setAttribute("sourceType", sourceType);
					request.setAttribute("filtering", bFiltering);

					// ok - wczytaj wyzsze stanowiska
				} else if (trimmedSourceType.equalsIgnoreCase("higherPositionList")
						|| trimmedSourceType.equalsIgnoreCase("higherPositionSymbolList")) {

					String searchPositionName = searchStructForm.getSearchPositionName();
					String searchPositionSymbol = searchStructForm.getSearchPositionSymbol();

					DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
					addNameAndSymbolSearchCriteria(dc, searchPositionName, searchPositionSymbol);
					// Keeps only positions whose subPositions collection is not empty.
					dc.add(Restrictions.isNotEmpty("subPositions"));

					List<Position> positionsTableAList = ps.findByCriteria(dc);

					for (Position positionsTable : positionsTableAList) {
						positionsTable.setName(customi18n.getString(positionsTable.getName()));
					}

					request.setAttribute("PositionsList", positionsTableAList);
					request.setAttribute("sourceType", sourceType);
					request.setAttribute("filtering", bFiltering);

					// ok - wczytaj stanowiska dyrektorskie
				} else if (trimmedSourceType.equalsIgnoreCase("directorPositionList")
						|| trimmedSourceType.equalsIgnoreCase("directorPositionSymbolList")) {

					String searchPositionName = searchStructForm.getSearchPositionName();
					String searchPositionSymbol = searchStructForm.getSearchPositionSymbol();

					DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
					addNameAndSymbolSearchCriteria(dc, searchPositionName, searchPositionSymbol);
					// Keeps only positions with a non-empty directoredUnits collection.
					dc.add(Restrictions.isNotEmpty("directoredUnits"));

					List<Position> positionsTableAList = ps.findByCriteria(dc);

					for (Position positionsTable : positionsTableAList) {
						positionsTable.setName(customi18n.getString(positionsTable.getName()));
					}

					request.setAttribute("PositionsList", positionsTableAList);
					request.setAttribute("sourceType", sourceType);
					request.setAttribute("filtering", bFiltering);

					// ok - wczytaj dostepne stanowiska - pierwsza zakladka
					// jednostki organizacyjnej
				} else if (trimmedSourceType.equalsIgnoreCase("positionListTab")) {

					String searchPositionName = searchStructForm.getSearchPositionName();
					String searchPositionSymbol = searchStructForm.getSearchPositionSymbol();

					DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
					addNameAndSymbolSearchCriteria(dc, searchPositionName, searchPositionSymbol);
					// Keeps only positions with no user assigned, and positionListUserAdd below
					// applies the same rule.
					dc.add(Restrictions.isNull("user"));

					List<Position> positionsTableAList = ps.findByCriteria(dc);

					for (Position positionsTable : positionsTableAList) {
						positionsTable.setName(customi18n.getString(positionsTable.getName()));
					}

					request.setAttribute("PositionsList", positionsTableAList);
					request.setAttribute("sourceType", sourceType);
					request.setAttribute("filtering", bFiltering);

					// ok - wczytaj dostepne stanowiska - druga zakladka
					// jednostki organizacyjnej
				} else if (trimmedSourceType.equalsIgnoreCase("positionListUserAdd")) {

					String searchPositionName = searchStructForm.getSearchPositionName();
					String searchPositionSymbol = searchStructForm.getSearchPositionSymbol();

					DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
					addNameAndSymbolSearchCriteria(dc, searchPositionName, searchPositionSymbol);
					dc.add(Restrictions.isNull("user"));

					List<Position> positionsTableAList = ps.findByCriteria(dc);

					for (Position positionsTable : positionsTableAList) {
						positionsTable.setName(customi18n.getString(positionsTable.getName()));
					}

					request.setAttribute("PositionsList", positionsTableAList);
					request.setAttribute("sourceType", sourceType);
					request.setAttribute("filtering", bFiltering);
					// ok - wczytaj role
				} else if (trimmedSourceType.equalsIgnoreCase("roleListTab")) {
					buildRoleList(request, sourceType, true, searchStructForm, bFiltering);

				}

			} else {
				actionForward = mapping.findForward("disconnect");
			}
		} catch (Exception e) {
			// Any failure is only logged, and the request still goes to the default forward.
			// Attributes set before the failure stay on the request.
			log.error(e.getMessage(), e);
		}
		return actionForward;
	}

	/**
	 * Loads every role through the finder and filters in memory. The role name must contain
	 * searchRoleName, the package name must contain searchPackageName, and the process name must
	 * contain searchProcessName only when that field is non-empty. All matches ignore case. Each
	 * surviving role becomes a RoleIdNameList carrying an HTML link that calls a page script with
	 * the role id.
	 */
	private void buildRoleList(HttpServletRequest request, String sourceType, boolean tab, SearchPositionForm searchStructForm, Boolean filtering) {
		String searchRoleName = StringUtils.defaultString(searchStructForm.getSearchRoleName());
		String searchPackageName = StringUtils.defaultString(searchStructForm.getSearchPackageName());
		String searchProcessName = StringUtils.defaultString(searchStructForm.getSearchProcessName());
		
		// When no process text is given, the process filter is skipped and roles are not judged on
		// their process name.
		Boolean filterByProcess = StringUtils.isNotEmpty(searchProcessName);
		RoleFinder roleFinder = FinderFactory.getRoleFinder();
		List<RoleIdNameList> roleIdNameList = roleFinder.getAll().stream()
				.filter(role -> StringUtils.containsIgnoreCase(role.getRoleName(), searchRoleName))
				.map(role -> {
					Long id = role.getId();
					// The name lands inside a JavaScript string inside a single-quoted onclick
					// attribute. So it is escaped for ECMAScript first, then for HTML, and
					// remaining apostrophes become &#39;. For O'Neil, escapeEcmaScript gives
					// O\'Neil, escapeHtml4 leaves it alone, and the replace gives O\&#39;Neil,
					// which the browser decodes back to O\'Neil in the script.
					String roleName = StringUtils.replace(StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(role.getRoleName())), "'", "&#39;");
					RoleIdNameList roleIdNameListTMP = RoleIdNameList.convertFromRole(role);
					// The tab variant passes only the id to SetRoleIdNameTab, while the other
					// passes id and escaped name to SetRoleIdName. The link text comes from
					// MessageHelper for the key Dodaj.
					if (tab) {
						roleIdNameListTMP.setLink("<a href=\"javascript://nop/\"" +" onclick='SetRoleIdNameTab(\"" + id + "\"); return false;'" + ">" + MessageHelper.getMessage("Dodaj") + "</a>");
					} else {
						roleIdNameListTMP.setLink("<a href=\"javascript://nop/\"" +" onclick='SetRoleIdName(\"" + id + "\", \"" + roleName + "\"); return false;'" + ">" + MessageHelper.getMessage("Dodaj") + "</a>");
					}
					
					return roleIdNameListTMP;
				}).filter(role -> StringUtils.containsIgnoreCase(role.getPackageName(), searchPackageName))
				.filter(role -> {
					if(filterByProcess) {
						return StringUtils.containsIgnoreCase(role.getProcessName(), searchProcessName);
					}
					return true;
				})
				.collect(Collectors.toList());

		request.setAttribute("RoleIdNameList", roleIdNameList);
		request.setAttribute("sourceType", sourceType);
		request.setAttribute("filtering", filtering);
	}
	
	/**
	 * Always adds one restriction for name and one for symbol, both ANDed into dc, so neither
	 * value may be null. A conjunction-search value becomes a Conjunction of like terms. Any other
	 * value becomes a case-insensitive contains match with runs of spaces as wildcards, so "north
	 * office" becomes %north%office%.
	 */
	private void addNameAndSymbolSearchCriteria(DetachedCriteria dc, String nameValue, String symbolValue){
			if(DBUtils.isConjunctionSearch(nameValue)) {
				dc.add(conjunctionSearchCriteria(nameValue, "name"));
			} else {
				dc.add(Restrictions.ilike("name", "%" + nameValue.replaceAll(" +", "%") + "%"));
			}
			
			if(DBUtils.isConjunctionSearch(symbolValue)) {
				dc.add(conjunctionSearchCriteria(symbolValue, "symbol"));
			} else {
				dc.add(Restrictions.ilike("symbol", "%" + symbolValue.replaceAll(" +", "%") + "%"));
			}
	}
	
	/**
	 * Adds one ilike per pattern that DBUtils derives from the value, and the Conjunction requires
	 * all of them to match.
	 */
	private Conjunction conjunctionSearchCriteria(String value, String propertyName) {
		Conjunction conjunction = Restrictions.conjunction();
		List<String> searchValues =  DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(value));
		searchValues.forEach(searchValue -> {
    		conjunction.add(Restrictions.ilike(propertyName, searchValue));
    	});
		return conjunction;
	}
}
