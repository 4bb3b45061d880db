/*
 * Prepares the full-text search form for a logged-on user. It fetches the user's document classes
 * through DocClassesAction.GetDocClasses, keeps those with indexing enabled as id and name pairs,
 * and puts them in the request under "do_szukania" for the "showSearchQuerry" view. When a session
 * carries the "message" flag, the request's message parameters are passed on to the view once and
 * the flag is cleared. A request without a session username is forwarded to "disconnect".
 */
package com.talrarex.struts.action;

import com.talrarex.util.FullTextSearch.KlasyDokumentow;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FullTextSearchAction extends Action
{
	
	public static Logger log = Logger.getLogger(FullTextSearchAction.class);


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response)
  {
	  
	String sUserName;
	HttpSession session = null;
	log.info("******************************FullTextSearchAction start********************");
	
	// getSession(false) does not create a session, so a visitor without one takes the disconnect
	// branch instead of getting a new, empty session.
	session = request.getSession(false);
	if (session != null && session.getAttribute("username") != null)
	{
		sUserName = (String) session.getAttribute("username");

		Object showMessage = request.getSession().getAttribute("message");
		if(showMessage != null)
		{
			String message = request.getParameter("message");
			String messageType = request.getParameter("messageType");
			request.setAttribute("message", message);
			request.setAttribute("messageType", messageType);
			// Clearing the flag here means the message is shown only on the first rendering after
			// the flag was set.
			request.getSession().removeAttribute("message");
		}
		 
		DocClassesAction docClassesAction  = new DocClassesAction();
		
		List<DocumentClass> all_docClassTable = docClassesAction.GetDocClasses(request, sUserName);
		
		KlasyDokumentow obiekt;
		ArrayList<KlasyDokumentow> do_szukania = new ArrayList<KlasyDokumentow>();
		
		try
		{
			if (all_docClassTable != null && all_docClassTable.size() > 0)
			{
				for (int i = 0; i < all_docClassTable.size(); i++)
				{
					// Null entries and classes with indexing switched off are skipped. A null or
					// empty class list gives an empty list, not null, so the view always receives
					// a list.
					if (all_docClassTable.get(i) != null && all_docClassTable.get(i).isIndexing())
					{
						obiekt = new KlasyDokumentow();
						// The numeric class id is stored as a string.
						obiekt.setId(String.valueOf(all_docClassTable.get(i).getId()));
						obiekt.setName(all_docClassTable.get(i).getName());
						do_szukania.add(obiekt);
					}
				}
			}
		} catch (Exception e)
		{
			// A failure while building the list is only logged. The entries added before the
			// failure are still published, and the form is shown.
			log.error(e, e);
		}

		
		request.setAttribute("do_szukania", do_szukania);
		log.info("******************************FullTextSearchAction end********************");
		return mapping.findForward("showSearchQuerry");
	}
	else
	{
		log.info("******************************FullTextSearchAction end: no user logged on********************");
		return mapping.findForward("disconnect");
	}
  }

}
