/*
 * Handles a request to delete one link, given by the linkId request parameter, for a logged-in
 * user. It reads the user's admin right and loads the link so its name and description can go into
 * an audit entry. Only with full rights does it delete the link, remove the operation panel
 * parameters that refer to it, reload the user's link list and forward to the list view. Without
 * full rights it attaches a failure audit and returns to the welcome forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteLinkAction extends Action {
	
	public static Logger log = Logger.getLogger(DeleteLinkAction.class);
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception 
	{
		log.info("******************************DeleteLinkAction********************");
		
		// getSession(false) never creates a session, so a request without one goes to the welcome
		// forward instead of getting a new, empty session.
		HttpSession session=request.getSession( false );
        if(session == null || session.getAttribute("username") == null){
            return mapping.findForward("welcome");
        }
		String sUserName = (String)session.getAttribute("username");
		
		// The right is checked against the system admin node of the rights tree; only a result
		// equal to Authorization.FULL allows the deletion below.
		int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(),
				sUserName, false, false);
		// The builder gets linkId, name and description before the branch, so the success audit
		// and the failure audit carry the same parameters.
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_LINK);
        Map<String,Object> params = new HashMap<>();
		
		

		String sLinkId = request.getParameter("linkId");
		params.put("linkId", sLinkId);
		// A missing or non-numeric linkId makes Long.valueOf throw NumberFormatException before
		// any audit is attached, and execute lets it propagate.
		Long linkId = Long.valueOf(sLinkId);
		
		LinkService ls = SpringContext.getBean(LinkService.class);
        
		// The link is read before deleteLink runs, because its name and description are needed for
		// the audit.
		Link link = ls.get(linkId);
		 
		 params.put("linkName", link.getName());
		 params.put("linkDescr", link.getDescription());
		 builder.params(params);
		
		if( rights==Authorization.FULL )
		{						
			ls.deleteLink(linkId);
			 
			// Only the third and fourth fields of the example are set, to "link" and the link id
			// as a string, for the lookup below.
			OperationPanelParametersTable operationPanelParametersExample = new OperationPanelParametersTable(
					null, null, "link", sLinkId, null,null 
				);
			
			List<OperationPanelParametersTable> alOperationPanelParameters = OperationPanelMethods.getOperationPanelParametersByExample(operationPanelParametersExample);
			
			// The null and size checks skip the loop when the lookup finds nothing; each match is
			// deleted separately by its own id.
			if( alOperationPanelParameters!=null && alOperationPanelParameters.size()>0 )
			{
				for( OperationPanelParametersTable param : alOperationPanelParameters )
				{
					OperationPanelMethods.deleteOperationPanelParameters( param.getId() );
				}
			}
			
			// The list is rebuilt after the deletion, so the forwarded view gets the user's links
			// without the removed one.
			LinksAction linksAction = new LinksAction();
			List<Link> alLinks = linksAction.getLinks(sUserName);
			request.setAttribute("alLinks", alLinks);
			
			
			request.setAttribute( "audit", builder.buildSuccess() );
			request.setAttribute("message", MessageHelper.getMessage("Zestaw_zostal_usuniety") );
			request.setAttribute("messageType", "success");			
			
			return mapping.findForward("showNewLinks");
		}
		else
		{	
			log.info("Nie mo\u017cna usun\u0105\u0107 zewstawu z powodu braku uprawnie\u0144");
			// The failure path sets only the audit attribute, with no message or list, and goes to
			// welcome.
			request.setAttribute( "audit", builder.buildFailure() );
        	return mapping.findForward("welcome");        	
		}
		
	}
}
