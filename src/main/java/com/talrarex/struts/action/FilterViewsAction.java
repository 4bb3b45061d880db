/*
 * Filters the saved advanced-search views listed for a user by name, description and owner. A user
 * with full rights on "System" gets the database filter over all views. Any other user gets the
 * views returned for that user, narrowed in getFilteredUserViews by substring match and by view
 * rights on the processes each view refers to. The remaining views receive translated names and
 * descriptions, are sorted by name with a collator, and are stored with paging values. The forward
 * depends on whether the request came from keyup filtering.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.SearchAllViewsForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.view.ViewService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FilterViewsAction extends Action{

	public static final Logger log = Logger.getLogger(FilterViewsAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		String sUserName = (String) session.getAttribute("username");
		List<UserSearchViewTable> alUserViews = null;
		DBManagement dbManagement = new DBManagement(request);
		String keyupFiltering = request.getParameter("keyupFiltering");
		boolean bShowAllViews = false;
		boolean bKeyupFiltering = false;
		
		int iRes = Authorization.NONE;
		
		try {
			// A failed rights check counts as no rights, so the user falls back to the restricted
			// path.
			iRes = Authorization.checkRight("System",sUserName, false, false);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			iRes = Authorization.NONE;
		}
		
		// Only the text "true", in any letter case, enables keyup mode.
		if(!StringUtils.isEmpty(keyupFiltering)){
			bKeyupFiltering = Boolean.parseBoolean(keyupFiltering);
		}
		
		int pageSize = UsersManagement.getUserDefinedPageSize(sUserName);
		int totalCount = 0;
		
		SearchAllViewsForm searchAllViewsForm = (SearchAllViewsForm) form;
	
		if (iRes == Authorization.FULL) {
			alUserViews = dbManagement.FilterUserSearchViews(searchAllViewsForm.getUserViewName(),searchAllViewsForm.getUserViewDescr(), searchAllViewsForm.getUserViewOwner(), bKeyupFiltering);
			bShowAllViews = true;
		}else{
			alUserViews = getFilteredUserViews(sUserName, searchAllViewsForm.getUserViewName(),searchAllViewsForm.getUserViewDescr(), searchAllViewsForm.getUserViewOwner());
		}
		
		if(alUserViews != null) {
			// The total is the number of views left after filtering and is exposed as
			// iMaxPageSize.
			totalCount = alUserViews.size();
			ViewService viewService = ServiceFactory.getViewService();
			for(UserSearchViewTable userView : alUserViews) {
				// Names and descriptions are replaced by their translations before sorting, so the
				// order follows the translated names.
				userView.setViewDescr(viewService
						.getViewTranslation(userView.getId(), TranslatedFieldType.DESCRIPTION));
				userView.setViewName(viewService.getViewTranslation(userView.getId(), TranslatedFieldType.NAME));
			}
			// The sort is skipped when no list was returned, and the attribute is then null.
			alUserViews.sort(Comparator.comparing(UserSearchViewTable::getViewName, CollatorInstance.get()));
		}
		request.setAttribute("showAllViews", bShowAllViews);
		request.setAttribute("iMaxPageSize", String.valueOf(totalCount));
		request.setAttribute("iPageSize", String.valueOf(pageSize));
		request.setAttribute("alUserViews", alUserViews);
		
		if(bKeyupFiltering) {
			return mapping.findForward("showFilteredViewsList");
		}else {
			return mapping.findForward("showFilteredViews");
		}
	}
	
	private ArrayList<UserSearchViewTable> getFilteredUserViews(String sUserName, String userViewName,
			String userViewDescr, String userViewOwner) {
		DBManagement dbm = new DBManagement();
		Connection con = null;
		ArrayList<UserSearchViewTable> alUserViews = dbm.GetAllUserSearchViewsForUserSource(sUserName, "advanceSearch");
		
		try {
			con = DBUtils.connectToDB();
			
			// The loop walks backwards so that remove(i) never shifts an index that has not been
			// visited yet.
			for(int i = alUserViews.size() -1; i>=0; i--) {
				
				UserSearchViewTable view = alUserViews.get(i);
				
				// Each filter is a case-sensitive substring test and is skipped when its value is
				// empty. The first failing test removes the view.
				if(!StringUtils.isEmpty(userViewName) && !view.getViewName().contains(userViewName)) {
					alUserViews.remove(i);
				}else if(!StringUtils.isEmpty(userViewDescr) && !view.getViewDescr().contains(userViewDescr)) {
					alUserViews.remove(i);
				}else if(!StringUtils.isEmpty(userViewOwner) && !view.getUserName().contains(userViewOwner)) {
					alUserViews.remove(i);
				}else {
					String sViewId = view.getId().toString();
					// The view is kept only if the user passes the right check for both the
					// procDefId variable and the processType variable.
					AdvanceSearchVariableTable viewVariable = dbm.getAdvanceSearchVariableByNameAndViewId("procDefId", sViewId);
					
					String viewProcDefId = viewVariable.getValue();
					
					if(!hasRight(viewProcDefId, sUserName, con)) {
						alUserViews.remove(i);
					}else {
						viewVariable = dbm.getAdvanceSearchVariableByNameAndViewId("processType", sViewId);
						 viewProcDefId = viewVariable.getValue();
						 
						 if(!hasRight(viewProcDefId, sUserName, con)) {
							 alUserViews.remove(i);
						 }
					}
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			// On a database error the whole result is an empty list, not a partly filtered one.
			return new ArrayList<UserSearchViewTable>();
		} finally {
			// The connection opened for the right checks is closed whether or not an error
			// occurred.
			DBUtils.closeConnection(con);
		}
		return alUserViews;
	}

	private boolean hasRight(String viewProcDefId, String sUserName, Connection con) throws SQLException {
		// A null or empty process id imposes no restriction and returns true. Otherwise only FULL
		// rights on that process's view node pass.
		if(!StringUtils.isEmpty(viewProcDefId)) {
			// The right path is built as system → workflow → processes → view → the given process
			// id.
			String rightLevel = RightTreeBuilder.builder().system().workflow().processes().view().custom(viewProcDefId).build();
			if(Authorization.checkRight(con, rightLevel, sUserName, false, false) != Authorization.FULL) {
				return false;
			}
		}
		return true;
	}

}
