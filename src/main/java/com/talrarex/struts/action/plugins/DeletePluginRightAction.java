package com.talrarex.struts.action.plugins;

import com.talrarex.util.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Takes the right to a plugin ("pluginId") from a user or group ("resource", "group"), when the logged user holds
 * the full right to that plugin, and shows the plugin's rights table again.
 */
public class DeletePluginRightAction extends Action {

	public static Logger log = Logger.getLogger(DeletePluginRightAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			String userName = PluginConfigurationAction.getUserWithPluginsRight(request);
			if (userName != null) {
				String pluginId = request.getParameter("pluginId");
				String resource = request.getParameter("resource");
				boolean group = Boolean.parseBoolean(request.getParameter("group"));
				// only a user with the full right to the plugin takes its right from others
				if (pluginId != null && resource != null && Authorization.checkRight(
						PluginConfigurationAction.getPluginRightLevel(pluginId), userName, false, false) == Authorization.FULL) {
					Authorization.deleteRight(PluginConfigurationAction.getPluginRightLevel(pluginId), resource, group);
				}
				PluginConfigurationAction.setPluginRights(request, pluginId);
				request.setAttribute("pluginId", pluginId);
				return mapping.findForward("showPluginRightsTable");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return mapping.findForward("welcome");
	}
}
