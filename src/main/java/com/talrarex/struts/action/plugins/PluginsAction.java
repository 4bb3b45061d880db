/*
 * Lists the plugins a logged-in user may see and forwards to one of two views. The user needs a
 * session username with PARTIAL or FULL rights on "system.plugins". Each plugin from
 * PluginConfigurationDAO.getPlugins is then checked against its own right over one shared database
 * connection. The kept plugins and their count go into request attributes, and every other case,
 * including any exception, ends at the "welcome" forward.
 */
package com.talrarex.struts.action.plugins;

import com.talrarex.database.DBManagement;
import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;

import java.sql.Connection;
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

public class PluginsAction extends Action{
	
	public static Logger log = Logger.getLogger(PluginsAction.class);

	public ActionForward execute(ActionMapping mapping,
			 ActionForm form, HttpServletRequest request,
			 HttpServletResponse response) throws Exception {
		 try {
			HttpSession session = request.getSession(false);
			String userName = null;
			if (session != null) {
				userName = (String) session.getAttribute("username");
			}
			// A missing session or username skips all checks and falls through to the "welcome"
			// forward.
			if (userName != null) {
				int rights = 0;
				rights = Authorization.checkRight("system.plugins", userName, false, false);
				if (rights==Authorization.PARTIAL || rights==Authorization.FULL){
				
				List<PluginConfiguration> aluList = PluginConfigurationDAO.getPlugins(0, 0);
				List<PluginConfiguration> aluListCheck = new ArrayList<PluginConfiguration>();;
				
				Connection con = null;
				try {
					con = DBManagement.ConnectToDB();
					
					//sprawdz prawo dostepu uzytkownika do kazdego pluginu
					for (PluginConfiguration oPlug: aluList){
						// Only a per-plugin result of exactly 0 keeps the plugin; every other
						// value drops it from the list.
						if (0 == Authorization.checkRight(con, "system.plugins."+oPlug.getId(),
								userName, false,false)) {
							aluListCheck.add(oPlug);
						}
					}
				} finally {
					
				
					// Runs even when a rights check throws, so the connection opened above is
					// released before the exception reaches the outer catch.
					DBManagement.CloseConnection(con);
				}
			
				//ustaw Size
				request.setAttribute("iMaxPageSize", new Integer(aluListCheck.size()).toString());
				request.setAttribute("plugins_data", aluListCheck);
				// Jak wywolano z metody pobierajacej Table do displayTag
				if ("displayTag".equals(request.getParameter("source"))){
					return mapping.findForward("showPluginsTable");
				} 
				else { 
					return mapping.findForward("showPlugins");				
				}
			}
		}
		}
		catch(Exception e) {
			log.error(e.getMessage(),e); 
			 
		}
		return mapping.findForward("welcome");
	}
}
