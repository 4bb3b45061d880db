/*
 * Lists the saved search views that the logged-in user may open and forwards to the
 * "showUserViewList" page, or to "disconnect" when the session has no username. A user with FULL
 * right on "System" gets every view. Any other user gets the views stored for their name and the
 * "source" request parameter, pruned by getFilteredUserViews, which asks hasRight about each
 * view's "procDefId" and "processType" variables. Each remaining view's name and description are
 * replaced with translations before the list, the user's page size and the view count are put on
 * the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.view.ViewService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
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

public class GetUserViewsListAction extends Action
{

	public static Logger log = Logger.getLogger(GetUserViewsListAction.class);
	
	/**
	 * Get a list of user's views
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		
		log.info("******************************GetUserViewsListAction********************"); 

		
        //get all user's views from DB
        HttpSession session = request.getSession(false);
        if(session != null && session.getAttribute("username") != null){
	        String sUserName = (String)session.getAttribute("username");
	        
		String attributeName = "source";
		String sSource = request.getParameter(attributeName);
	        
        DBManagement dbm = new DBManagement();
        List<UserSearchViewTable> alUserViews = null;
        
        // If the right lookup throws SQLException the level stays NONE, so the user falls through
        // to the filtered list rather than seeing all views.
        int iAdmRight=Authorization.NONE;
        try{
        	iAdmRight = Authorization.checkRight("System",sUserName, false, false);
        }catch (SQLException e) {
        	log.error(e.getMessage(),e);
			iAdmRight=Authorization.NONE;
		}
		if(iAdmRight==Authorization.FULL) {
			alUserViews = dbm.GetAllUserSearchViews();
			// The page reads "showAllViews" to know whether the list is unfiltered (admin) or
			// limited to the user's permitted views.
			request.setAttribute("showAllViews", true);
		}
		else {
			alUserViews = getFilteredUserViews(sUserName, sSource);
			request.setAttribute("showAllViews", false);
		}
	
		ViewService viewService = ServiceFactory.getViewService();	
		  for(UserSearchViewTable userView : alUserViews) {
						
		//tlumaczenie na aktualny jezyk
		userView.setViewDescr(viewService.getViewTranslation(userView.getId(), TranslatedFieldType.DESCRIPTION));	
	    userView.setViewName(viewService.getViewTranslation(userView.getId(), TranslatedFieldType.NAME));
		  }
		
        //pobranie ilosci wynikow na strone dla uzytkownika
        int pageSize = UsersManagement.getUserDefinedPageSize(sUserName);

        // Page size and view count are stored as strings, not numbers, for the page to read.
        request.setAttribute("iPageSize", String.valueOf(pageSize));
        
        //liczba wszystkich widokow
        request.setAttribute("iMaxPageSize", String.valueOf(alUserViews.size()));

        //put user views in the form
        request.setAttribute("alUserViews", alUserViews);

        //forward to show the user views
        return mapping.findForward("showUserViewList");
        
        
        }else{
            return mapping.findForward("disconnect");
        }
    }

	
	/**
	 * Narrows the stored views for one user and source to those allowed by hasRight, sharing one
	 * database connection across all right checks. On SQLException the whole list is cleared, so
	 * the user sees no views rather than a partly filtered list; the connection is closed in
	 * finally either way.
	 */
	private ArrayList<UserSearchViewTable> getFilteredUserViews(String sUserName, String sSource) {
		
		DBManagement dbm = new DBManagement();
		Connection con = null;

		ArrayList<UserSearchViewTable> alUserViews = dbm.GetAllUserSearchViewsForUserSource(sUserName, sSource);
		
		
		try{
			
			con = DBUtils.connectToDB();
			
			
			// The loop runs from the end so remove(i) never shifts an index still to be visited:
			// with three views, removing index 2 leaves 0 and 1 in place.
			for(int i=alUserViews.size()-1; i>=0; i--){
						
			 	String sViewId = alUserViews.get(i).getId().toString();
	        	    	AdvanceSearchVariableTable viewVariable = dbm.getAdvanceSearchVariableByNameAndViewId("procDefId", sViewId);
	        	    	String viewProcDefId = viewVariable.getValue();
	        	
	        	    	if(hasRight(viewProcDefId, sUserName, con))
	        	   	{
	        	   		viewVariable = dbm.getAdvanceSearchVariableByNameAndViewId("processType", sViewId);
	        	   		viewProcDefId = viewVariable.getValue();
	        	    		if(!hasRight(viewProcDefId, sUserName, con))
	        	    			alUserViews.remove(i);
	        	    	}else
	        	    		alUserViews.remove(i);
					
			  }
		}catch(SQLException e) {
			log.error(e.getMessage(), e);
			alUserViews.clear();
		}finally {
			DBUtils.closeConnection(con);
		}
		
		return alUserViews;
	}


	/**
	 * An empty or null definition id means the view is not tied to a process, so it is allowed.
	 * Otherwise the user needs FULL on the custom view right built under
	 * system/workflow/processes/view for that id; any lower level rejects the view.
	 */
	private boolean hasRight(String viewProcDefId, String sUserName, Connection con) throws SQLException {
	   	 
	    	if(!StringUtils.isEmpty(viewProcDefId))
	   	{
	   		String rightLevel = RightTreeBuilder.builder().system().workflow().processes().view().custom(viewProcDefId).build();
	   		if(Authorization.checkRight( con, rightLevel , sUserName,false, false)!=Authorization.FULL)
	   	        	return false;
	    	}
	    	
		return true;
	}

}
