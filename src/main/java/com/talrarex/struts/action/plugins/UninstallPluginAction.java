/*
 * Requires both the plugins right checked by PluginConfigurationAction and FULL on the chosen
 * plugin's own level before removing anything. A request that fails the second check, or names no
 * known plugin, still gets the refreshed table. The table is rebuilt after removal from all stored
 * plugins and filtered per plugin.
 */
package com.talrarex.struts.action.plugins;

import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Uninstalls the plugin "pluginId" (through the plugin framework when it is loaded there, so a plugin that
 * others still need stays) and shows the plugins table again.
 */
public class UninstallPluginAction extends Action {

	public static Logger log = Logger.getLogger(UninstallPluginAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			String userName = PluginConfigurationAction.getUserWithPluginsRight(request);
			if (userName == null) {
				return mapping.findForward("welcome");
			}
			String pluginId = request.getParameter("pluginId");
			PluginConfiguration plugin = PluginConfigurationAction.getPlugin(pluginId);
			if (plugin != null && Authorization.checkRight(PluginConfigurationAction.getPluginRightLevel(pluginId),
					userName, false, false) == Authorization.FULL) {
				if (SpringContext.getBean(PluginFramework.class).getPlugin(plugin.getKey()) != null) {
					// The framework lookup and the removal both use the plugin's key, not its
					// numeric id; start() is called on what uninstall returns.
					SpringContext.getBean(PluginControl.class).uninstall(plugin.getKey()).start();
				} else {
					// Only the stored configuration is deleted here, by the same key.
					PluginConfigurationDAO.delete(plugin.getKey());
				}
			}

			// The plugins the user may see, as PluginsAction lists them
			List<PluginConfiguration> plugins = new ArrayList<PluginConfiguration>();
			for (PluginConfiguration p : PluginConfigurationDAO.getPlugins(0, 0)) {
				// Each plugin is kept only when the user holds FULL on its own level; PARTIAL is
				// not enough here.
				if (Authorization.checkRight(PluginConfigurationAction.getPluginRightLevel(String.valueOf(p.getId())),
						userName, false, false) == Authorization.FULL) {
					plugins.add(p);
				}
			}
			// iMaxPageSize carries the number of listed plugins, as text.
			request.setAttribute("iMaxPageSize", Integer.toString(plugins.size()));
			request.setAttribute("plugins_data", plugins);
			return mapping.findForward("showPluginsTable");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return mapping.findForward("welcome");
	}
}
