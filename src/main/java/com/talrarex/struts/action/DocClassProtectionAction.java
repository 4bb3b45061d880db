/*
 * Shows the standard-protection rights list for one document class, either as a full page or as
 * the table alone. A request without a session or a username goes to "disconnect". The list comes
 * from DocClassProtectorUtils for the "docclassId" parameter with the source "standardProtection".
 * When displaytag export is requested, every entry is flagged for export. The class name, id,
 * source and list are then placed in request attributes for the view.
 */
package com.talrarex.struts.action;

import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;

public class DocClassProtectionAction extends Action {
	
	public static Logger log = Logger.getLogger( DirectoriesAction.class );
	
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
{
    log.info( "******************************DocClassProtectionAction********************" );
//-------------------------SPRAWDZANIE DOSTÊPU--------------------------------------
	 HttpSession session=request.getSession(false);
   if(session == null || session.getAttribute("username")==null)
	return mapping.findForward("disconnect");

   
   
	// docclassId must be numeric, because Long.valueOf on a null or non-numeric value throws
	// NumberFormatException when the class is loaded below.
	String docclassId=request.getParameter("docclassId");	
	
  String protectionSource = "standardProtection";
	
	ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList(request,docclassId,protectionSource);
	
    
	boolean isExport = isExport(request);
	
	if(isExport) {
		// Each entry object in the list is marked for export in place.
		alDocClassProtection.forEach(docClassProtectionItem -> {
			DocClassProtection docClassProtection = docClassProtectionItem;
			docClassProtection.setExport(isExport);
			docClassProtectionItem = docClassProtection;
		});
	}
	
    DocumentClass dc = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
	
	request.setAttribute("docClassName",dc.getName() );
      request.setAttribute("docclassId",docclassId);
      request.setAttribute("protectionSource", protectionSource);
      request.setAttribute("alDocClassProtection",alDocClassProtection);

      // Boolean.valueOf is true only for "true" in any case, so an absent parameter selects the
      // full page.
      boolean tableAction=Boolean.valueOf(request.getParameter("tableAction"));
      if(tableAction )
      {
          return (mapping.findForward("showNewDocClassProtection"));
      }
      return (mapping.findForward("showDocClassProtection"));
}
    
    private static boolean isExport(HttpServletRequest request) {
    	// displaytag encodes the export parameter "e" for the table with id "group2". Any value of
    	// that parameter, even an empty one, counts as an export request.
    	String exportType = new ParamEncoder("group2").encodeParameterName("e");
    	String sVal=request.getParameter(exportType);
    	if(sVal!=null)return true;
    	return false;
    }
}
