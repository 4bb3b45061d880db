/*
 * Deletes an organisational position by id for a user with full "system.admin" rights, then lets
 * PositionsAction fill the request and forwards to showNewPositions. Before the rights check, a
 * showClearedData value of clearedPositions or clearedOrganizationalUnits goes straight to the
 * matching forward. The position is deleted by its symbol, and the outcome is reported through
 * message, messageType and auditSuccess. Any other exception in execute is only logged, and
 * showNewPositions is returned all the same. setupPages computes paging, export and ORDER BY
 * fields from displaytag parameters; execute does not call it.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;

public class DeletePositionAction extends Action {
	public static Logger log = Logger.getLogger(DeletePositionAction.class);
	
	/**
	 * Written by setupPages and held on the instance: the offset of the first row, the page size,
	 * the sort clause and the export flag.
	 */
	private int iOffset;
	private int iPageSize;
	private int iMaxPageSize;
	private String sOrderBy;
	private boolean bExport;
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.info("******************************DeletePositionAction********************");
		
		try {
			HttpSession session = request.getSession(false);
			if (session == null) {
				return mapping.findForward("welcome");
			}

			// The value is trimmed and compared ignoring case, and this check runs before the
			// rights check.
			if(request.getParameter("showClearedData")!=null &&
					request.getParameter("showClearedData").trim().compareToIgnoreCase("clearedPositions")==0)
			{
				return mapping.findForward("showClearedPositions");
			}
			if(request.getParameter("showClearedData")!=null &&
					request.getParameter("showClearedData").trim().compareToIgnoreCase("clearedOrganizationalUnits")==0)
			{
				return mapping.findForward("showClearedOrganizationalUnits");
			}
			
			String userName = (String)session.getAttribute("username");
			// The right is given as the literal "system.admin" rather than built with
			// RightTreeBuilder.
			int rights = Authorization.checkRight("system.admin",
											  userName, 
											  false, 
											  false); 
									
			if ( rights != Authorization.FULL ) {
				log.info("Nie można usunąć stanowiska z powodu braku uprawnień");
				return mapping.findForward("welcome");
				
			}
			
			String sPositionId = request.getParameter("positionId");
			// if id is not empty string ("")
			if(StringUtils.isNotBlank(sPositionId))
			{
            	
            	
            	Long positionId = Long.valueOf(sPositionId);
            	
            	StructureService ss = ServiceFactory.getStructureService();
            	
            	// The position is loaded with its "user" association; its symbol is then used for
            	// the deletion.
            	Position position = ss.getPosition(positionId,new String[]{"user"});

            	
            	
				log.info("Rozpoczynam usuwanie stanowiska o id: "+sPositionId);

            	try {

		            ss.deletePosition(position.getSymbol());
	            	
		            request.setAttribute("message", MessageHelper.getMessage("Stanowisko_zostalo_usuniete")+".");
					request.setAttribute("messageType", "success");
					// auditSuccess is set only when deletePosition returns normally.
					request.setAttribute("auditSuccess", true);
	            	log.info("Stanowisko o id: "+sPositionId+" zostalo usuniete.");
				} catch(Exception ex)
				{
					log.info("Nie udalo sie usunac stanowiska o id: "+sPositionId);
					log.error(ex.getMessage(),ex);
					request.setAttribute("message", "Nie udalo sie usunac stanowiska.");
					request.setAttribute("messageType", "error");
				}
			}

			// Both cleared-data session attributes are reset on every request that gets here,
			// whether or not a position was deleted.
			session.setAttribute("clearedPositions", null);
			session.setAttribute("clearedOrganizationalUnits", null);
			
			PositionsAction positionsAction = new PositionsAction();
			// The returned forward is ignored; only the request attributes set by PositionsAction
			// are used.
			positionsAction.execute(mapping, form, request, response);
			
		} catch (Exception e) {
			// Catches failures from the session, rights or PositionsAction steps as well; the same
			// forward is returned.
			log.error(e.getMessage(), e);
		}

		return mapping.findForward("showNewPositions");
	}
	
	public void setupPages(HttpServletRequest request, String userName)
	{
		
		// The page size is fixed at 20 here; the user's stored setting is read into iPageNr below.
		iPageSize = 20; 
		iOffset = 0;
		
		int iSortColumnNr = 0;
		int iSortOrderType = 0;
		String sSortColumnName = "";
		
		new DBManagement();
		// pobranie rozmiaru strony dla danego uzytkownika z bazy
		int iPageNr = UsersManagement.getUserDefinedPageSize(userName);
		
	    try {
	    	 
	
	    	// displaytag encodes the "p" parameter name for the table with id "group".
	    	String pageNr = (new ParamEncoder("group")).encodeParameterName("p");
	    	log.info("pageNr:"+pageNr);
	    	String sVal = request.getParameter(pageNr);
	    	log.info("sVal:"+sVal);
	    	
	        if(sVal!=null)
	    	{	 
	    		 iPageNr = Integer.parseInt(sVal);
	    	}
		     
	        // Example: page 3 with size 20 gives offset 40; page 0 or any negative page is clamped
	        // to 0.
	        iOffset = (iPageNr-1)*iPageSize;
	     	if(iOffset<0) iOffset = 0; 
	     
	    } catch (Exception e) {
	    	log.info("Blad, Brak paging");
	    	log.error(e.getLocalizedMessage(),e);
	    }
	    bExport = false;
	    try {
	    	 
	
	    	String exportType = (new ParamEncoder("group")).encodeParameterName("e");
	    	log.info("exportType:"+exportType);
	    	String sVal = request.getParameter(exportType);
	    	log.info("exportType param. value: "+sVal);
	    	// Any value of the encoded "e" parameter, even an empty one, turns export on.
	    	if(sVal!=null)
	    	{
	    		bExport = true; 
	    	}
	    	
	    } catch (Exception e) {
	    	log.info("Blad, brak exportu");
	    	log.error(e.getLocalizedMessage(),e);
	    }
	    
	    try {
	    	 
		
	    	String sOrder = (new ParamEncoder("group")).encodeParameterName("o");
	    	String sSortColumnNr = (new ParamEncoder("group")).encodeParameterName("s");
	    	log.info("sOrder:"+sOrder);
	    	String sOrderVal = request.getParameter(sOrder);
	    	String sSortColumnNrVal = request.getParameter(sSortColumnNr);
	    	log.info("sOrderVal:"+sOrderVal);
	    	// "name" is the default, so sorting by name applies when no order parameter is sent.
	    	sSortColumnName = "name";
	    	
	        if(sOrderVal!=null)
	    	{	 
	    		 // Example: s=2 with o=1 selects "symbol", descending. Column numbers other than
	    		 // 1, 2, 4 and 6 keep "name". If the column parameter is missing, parseInt throws
	    		 // and is caught, keeping "name" and the order type that was already parsed.
	    		 iSortOrderType = Integer.parseInt(sOrderVal);
	    		 iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
	    		 if(iSortColumnNr==1) sSortColumnName = "name";
	    		 if(iSortColumnNr==2) sSortColumnName = "symbol";
	    		 if(iSortColumnNr==4) sSortColumnName = "hpSymbol";
	    		 if(iSortColumnNr==6) sSortColumnName = "ouSymbol";	    		 
	    	}
		     
	     
	    } catch (Exception e) {
	    	log.info("Blad, brak sort");
	    	log.error(e.getLocalizedMessage(),e);
	    }
	
		log.info("iPageNr: "+iPageNr+", iOffset: "+iOffset);
		
		// Dynamic order by
		sOrderBy = "";
		// Example: " ORDER BY symbol DESC ". An order type other than 1 or 2 adds no direction.
		if(sSortColumnName.compareTo("")!=0)
		{
			sOrderBy += " ORDER BY "+sSortColumnName;
			if(iSortOrderType==2) sOrderBy += " ASC ";
			if(iSortOrderType==1) sOrderBy += " DESC ";
		}
	}
	
	
}
