/*
 * Saves an advanced search view submitted from a form. It either overwrites the header of an
 * existing view owned by the logged-in user or creates a new private view, then stores each named
 * search variable and each named extra variable under that view's id. The id obtained in the
 * header step drives every later lookup and insert, so the header must be saved first. On success
 * the browser is redirected to the view's variables page with a success message in the session,
 * while any exception sends the request back to the search form.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Klasa tworzy zamapowana akcje w strust-config
 */

public class SaveAdvanceSearchFormAction extends Action {
		
	 /*
     * init logger
     */
    public static Logger log = Logger.getLogger(SaveAdvanceSearchFormAction.class);
    
	 /**
     * Metoda execute zostala nadpisana, a nizej zdefiniowana logika.
     * 
     * @param mapping hold information about the form on the structs-config
     * @param form holds information about the form on the strust-config
     * @param request API for client requests and server responses
     * @param response API to respond to the client's requests
     * 
     * @return przekierowanie Struts'a
     */
    public ActionForward execute(ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) {
    	
		log.debug("******************************SaveAdvanceSearchFormAction********************");
			
    	// Declared outside the try so the redirect and message code at the end of the try can use
    	// them after both header paths.
    	HttpSession session;
    	String sUserName;
        try {        	
        	// Passing false means no session is created for an anonymous request; a missing
        	// session or missing username is treated as logged out.
        	session = request.getSession(false);

            if (session == null || session.getAttribute("username") == null) {
                return mapping.findForward("disconnect");
            }

            // pobranie nazwy zalogowanego uzytkownika
            sUserName = (String) session.getAttribute("username");

            // pobranie zmiennych z formularza
            DynaActionForm advanceSearchForm = (DynaActionForm) form;
            // The dynamic form's backing map holds the submitted header fields keyed by property
            // name; each is cast to String, so a property declared with another type would throw
            // and be handled by the outer catch.
            HashMap hmSearchFormVariables = (HashMap) advanceSearchForm.getMap();
            
            String searchViewName = (String) hmSearchFormVariables.get("searchViewName");
            String searchViewDescr = (String) hmSearchFormVariables.get("searchViewDescr");
            String showFormOnResult = (String) hmSearchFormVariables.get("showFormOnResult");
            String acceptManyTasks = (String) hmSearchFormVariables.get("acceptManyTasks");
            String showSearchResultOnResult = (String) hmSearchFormVariables.get("showSearchResultOnResult");

            // A null or blank view name makes Assert throw IllegalArgumentException, which the
            // outer catch turns into a return to the search form before anything is written.
            Assert.hasText(searchViewName, "Search view name must not be empty");
            
            // The view id comes from the raw request parameters, not from the form; when present
            // it names the view to overwrite.
            String sViewId = request.getParameter("viewId");
            // Becomes true only when an existing view owned by this user was overwritten; it then
            // selects the lookup-then-update path for variables instead of insert-only.
            boolean bViewChanged = false;
            // Assigned on both header paths before any variable is saved; every variable row is
            // stored under this id.
            long lId = -1;
            DBManagement dbm = new DBManagement();
            UserSearchViewTable userSearchView = null;

            // changed search view
            if (!Tools.isNullOrEmpty(sViewId)) {
                try {
                    log.debug("*** Nadpisywanie naglowka widoku o id: " + sViewId + " ***");
                    // pobranie widoku z BD
                    userSearchView = dbm.getUserSearchView(sViewId);
                    // sprawdzenie, czy widok nalezy do uzytkownika
                    if (userSearchView.getUserName().compareTo(sUserName) == 0) {
                    	// Reached only when the stored owner equals the session user exactly; the
                    	// name, description and three display flags are replaced together.
                    	userSearchView.setViewName(searchViewName);
                    	userSearchView.setViewDescr(searchViewDescr);
                    	userSearchView.setShowFormOnResult(showFormOnResult);
                    	userSearchView.setAcceptManyTasks(acceptManyTasks);
                    	userSearchView.setShowSearchResultOnResult(showSearchResultOnResult);
                    	
	            		// The id returned by the change call becomes the view id used for all
	            		// variables below.
	            		lId = dbm.changeUserSearchView(userSearchView);
	            		bViewChanged = true;
	            		log.debug("*** Nadpisano naglowek widoku ***");
                    }
                    else {
                        // bViewChanged stays false here, so the code below creates a new private
                        // view for the current user from the submitted data and leaves the other
                        // user's view untouched.
                        log.debug("*** NIE nadpisano nag\u0142\u00f3wku widoku - widok nale\u017cy do innego u\u017cytkownika ***");
                    }
                } catch (Exception e) {
                	// Logged and rethrown so the outer catch handles it and returns the search
                	// form with no variables saved.
                	log.error(e.getMessage(), e);
                	throw e;
                }
            }

            
            // Reached both when no viewId was sent and when the requested view belongs to another
            // user.
            if (!bViewChanged) {                            
            	// dodanie naglowka widoku (uzytkownika widoku)
                userSearchView = new UserSearchViewTable(searchViewName, 
                									searchViewDescr, 
                									"private", 
                									"advanceSearch", 
                									sUserName, 
                									"");
                // The constructor fixes visibility "private", type "advanceSearch" and the session
                // user as owner; the three display flags are set separately.
                userSearchView.setShowFormOnResult(showFormOnResult);
                userSearchView.setAcceptManyTasks(acceptManyTasks);
                userSearchView.setShowSearchResultOnResult(showSearchResultOnResult);
                lId = dbm.addUserSearchView(userSearchView);
                
                // Only newly created views record their id for auditing, e.g. id 42 gives
                // "viewId=42".
                request.setAttribute("auditExtraParam", "viewId=" + lId);
            }

            // pobranie tablicy zmiennych z formularza
            AdvanceVariableForm [] searchVariable = (AdvanceVariableForm []) advanceSearchForm.get("variable");
            
            
            // zapisanie wszystkich zmiennych widoku
            for (int i = 0; i < searchVariable.length; i++) {
                // Rows with an empty name are skipped and only logged, so blank form rows never
                // become stored variables.
                if (!Tools.isNullOrEmpty(searchVariable[i].getName())) {
                    // A new view has no stored variables yet, so each named row is inserted
                    // directly without a lookup.
                    if (!bViewChanged) { // nowy widok
	                    AdvanceSearchVariableTable advanceSearchVariableTable = new AdvanceSearchVariableTable(
	                    		String.valueOf(lId),
	                            searchVariable[i].getName(), 
	                            searchVariable[i].getValue(),
	                            searchVariable[i].getValue2(), 
	                            searchVariable[i].getSortType(), 
	                            searchVariable[i].getPosition(),
	                            searchVariable[i].getActive(), 
	                            searchVariable[i].getUpperCase(), 
	                            searchVariable[i].getSearchMode());
	                    dbm.addAdvanceSearchVariable(advanceSearchVariableTable);
	                    
	                    log.debug("Added to DB: " + searchVariable[i].getName() + ", " 
	                    		+ searchVariable[i].getActive() + ", " + searchVariable[i].getValue() + ", " 
	                    		+ searchVariable[i].getValue2() + ", " 
	                    		+ searchVariable[i].getSortType() + ", "
	                            + searchVariable[i].getPosition() + " , " 
	                            + searchVariable[i].getUpperCase());
                    }
                    else {
                    	 // For an overwritten view the stored row is found by variable name within
                    	 // this view, so the name is what matches a form row to a stored row.
                    	 AdvanceSearchVariableTable advanceSearchVariableTable = dbm.getAdvanceSearchVariableByNameAndViewId(
                    			 searchVariable[i].getName(),
                    			 String.valueOf(lId));
                    			
                    	 // An existing row is updated in place and keeps its id; a name not yet
                    	 // stored for this view is inserted in the branch below.
                    	 if (advanceSearchVariableTable != null) {
	                         advanceSearchVariableTable.setValue(	searchVariable[i].getValue());
	                         advanceSearchVariableTable.setValue2(	searchVariable[i].getValue2());
	                         advanceSearchVariableTable.setSortType(searchVariable[i].getSortType());
	                         advanceSearchVariableTable.setPosition(searchVariable[i].getPosition());
	                         advanceSearchVariableTable.setActive(	searchVariable[i].getActive());
	                         advanceSearchVariableTable.setUppercase(searchVariable[i].getUpperCase());
	                         // On the update path the search mode is converted with
	                         // SearchMode.getEnum, while the insert paths pass the form value
	                         // straight to the constructor.
	                         advanceSearchVariableTable.setSearchMode(SearchMode.getEnum(searchVariable[i].getSearchMode()));
	                         
	                         dbm.changeAdvanceSearchVariable(advanceSearchVariableTable);

	                         log.debug("Changed in DB (variableId: " + advanceSearchVariableTable.getId().toString() 
	                        		 + ", viewId: " + advanceSearchVariableTable.getViewid() + "): " 
	                        		 + searchVariable[i].getName() + ", " + searchVariable[i].getActive() + ", " 
	                        		 + searchVariable[i].getValue() 
	                        		 + ", " + searchVariable[i].getValue2() + ", " + searchVariable[i].getSortType() 
	                        		 + ", "	+ searchVariable[i].getPosition() + "," + searchVariable[i].getPosition() 
	                        		 + " , " + searchVariable[i].getUpperCase());
                     	 }
                    	 else {
                    		 advanceSearchVariableTable = new AdvanceSearchVariableTable(
                    				 String.valueOf(lId),
        		                     searchVariable[i].getName(), 
        		                     searchVariable[i].getValue(),
        		                     searchVariable[i].getValue2(), 
        		                     searchVariable[i].getSortType(), 
        		                     searchVariable[i].getPosition(),
        		                     searchVariable[i].getActive(), 
        		                     searchVariable[i].getUpperCase(), 
        		                     searchVariable[i].getSearchMode());
		                     dbm.addAdvanceSearchVariable(advanceSearchVariableTable);
		                    
		                     log.debug("Added to DB: " + searchVariable[i].getName() + ", " 
		                    		 + searchVariable[i].getActive() + ", " + searchVariable[i].getValue() + ", " 
		                    		 + searchVariable[i].getValue2() + ", " 
		                    		 + searchVariable[i].getSortType() + ", " 
		                             + searchVariable[i].getPosition() + "," 
		                             + searchVariable[i].getPosition());
                    	 }
                    }
                }
                else {
                	log.debug("Not added to DB: " + searchVariable[i].getName() + ", " 
                    		+ searchVariable[i].getActive() + ", " + searchVariable[i].getValue() + ", " 
                    		+ searchVariable[i].getValue2() + ", " 
                    		+ searchVariable[i].getSortType() + ", "
                            + searchVariable[i].getPosition() + "," 
                            + searchVariable[i].getPosition());
                }
            }
            
            //Saving extra variables
            AdvanceVariableForm[] extraSearchVariables = (AdvanceVariableForm[]) advanceSearchForm.get("extra");
            // Extra variables are processed after the ordinary ones and use the same view id.
            for (AdvanceVariableForm extra : extraSearchVariables){
            	if (StringUtils.hasText(extra.getName())){
            		// Extras share the variable table with ordinary variables; the prefix keeps
            		// their names apart, e.g. an extra named "owner" is stored as "extra-owner".
            		String name = "extra-" + extra.getName();
            		// Unlike the loop above, this lookup runs whether the view was new or
            		// overwritten, so update versus insert depends only on what the lookup
            		// returns.
            		AdvanceSearchVariableTable entity = dbm.getAdvanceSearchVariableByNameAndViewId(name,String.valueOf(lId));
            		if (entity != null){
            			// Value, second value, sort, position, active and uppercase are copied;
            			// search mode is not set for extras on either branch.
            			entity.setValue(	extra.getValue());
            			entity.setValue2(	extra.getValue2());
            			entity.setSortType( extra.getSortType());
            			entity.setPosition( extra.getPosition());
            			entity.setActive(extra.getActive());
            			entity.setUppercase(extra.getUpperCase());
            			dbm.changeAdvanceSearchVariable(entity);
            		} else {
            			// Built with the no-argument constructor, so the view id and the prefixed
            			// name must be set explicitly before the insert.
            			entity = new AdvanceSearchVariableTable();
            			entity.setViewid(String.valueOf(lId));
            			entity.setName(name);
            			entity.setValue(extra.getValue());
            			entity.setValue2(extra.getValue2());
            			entity.setSortType(extra.getSortType());
            			entity.setPosition(extra.getPosition());
            			entity.setActive(extra.getActive());
            			entity.setUppercase(extra.getUpperCase());
            			dbm.addAdvanceSearchVariable(entity);
            		}
            	}
            }
        
            // Set only here, after all header and variable writes have returned without throwing.
            request.setAttribute("auditSuccess", true);
            // The message and its type go into the session rather than the request so they survive
            // the redirect below.
            session.setAttribute("message",MessageHelper.getMessage("Widok_zostal_zapisany"));
    		session.setAttribute("messageType","success");
    		// The redirect flag makes the browser issue a new request, e.g. lId 42 goes to
    		// "/UseUserSearchViewVariables.do?viewId=42".
    		return new ActionForward("/UseUserSearchViewVariables.do?viewId=" + lId, true);
        }
        catch (Exception e) {
        	// Any failure, including the blank-name assertion and the rethrown view lookup error,
        	// is logged here and control falls through to the search form.
        	log.error("Exception:"+e.getLocalizedMessage(),e);
 
        }
        // Reached only after an exception, since the logged-out case and the success case both
        // return earlier.
        return mapping.findForward("showSearchForm");
    }//execute 	
}//SaveAdvanceSearchFormAction
