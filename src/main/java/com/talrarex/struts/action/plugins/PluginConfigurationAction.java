/*
 * Gathers what the plugin configuration pages need. Every entry point first calls
 * getUserWithPluginsRight. The plugin itself is found by getPlugin, and getPluginRightLevel builds
 * the right level that setPluginRights lists into the request. The static helpers are
 * package-private, so the other plugin actions in this package reuse the same checks and table
 * data.
 */
package com.talrarex.struts.action.plugins;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;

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

/**
 * Configuration of one plugin ("pluginId"): the plugin and the users and groups that hold its right
 * system.plugins.&lt;id&gt;. With source=displayTag only the rights table is shown.
 */
public class PluginConfigurationAction extends Action {

	public static Logger log = Logger.getLogger(PluginConfigurationAction.class);

	/**
	 * A user or group holding the right to a plugin.
	 */
	public static class PluginRight {

		/**
		 * The fields are final; group tells whether resource names a group or a single user.
		 */
		private final String pluginId;
		private final String resource;
		private final boolean group;

		public PluginRight(String pluginId, String resource, boolean group) {
			this.pluginId = pluginId;
			this.resource = resource;
			this.group = group;
		}

		public String getPluginId() {
			return pluginId;
		}

		public String getResource() {
			return resource;
		}

		public boolean isGroup() {
			return group;
		}
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		try {
			String userName = getUserWithPluginsRight(request);
			if (userName != null) {
				String pluginId = request.getParameter("pluginId");
				PluginConfiguration plugin = getPlugin(pluginId);
				// An unknown or missing pluginId falls through to the welcome page, as does a user
				// without the plugins right or any exception.
				if (plugin != null) {
					setPluginRights(request, pluginId);
					request.setAttribute("plugin", plugin);
					request.setAttribute("pluginId", pluginId);
					if ("displayTag".equals(request.getParameter("source"))) {
						return mapping.findForward("showPluginRightsTable");
					}
					return mapping.findForward("showPluginConfiguration");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return mapping.findForward("welcome");
	}

	/**
	 * The logged user when the user holds (part of) the plugins administration right, otherwise null.
	 */
	static String getUserWithPluginsRight(HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession(false);
		// A missing session is treated like a missing user, and no session is created here.
		String userName = session != null ? (String) session.getAttribute("username") : null;
		if (userName == null) {
			return null;
		}
		// The check is against the plugins level as a whole, not against one plugin's own level;
		// the per-plugin actions check FULL on that level separately.
		int rights = Authorization.checkRight(RightTreeBuilder.builder().system().plugins().build(), userName, false, false);
		return rights == Authorization.FULL || rights == Authorization.PARTIAL ? userName : null;
	}

	static PluginConfiguration getPlugin(String pluginId) {
		if (pluginId == null) {
			return null;
		}
		// The arguments 0, 0 are passed on each lookup and the whole result is scanned. The id is
		// compared as text, so "7" matches plugin 7 but "07" does not.
		for (PluginConfiguration plugin : PluginConfigurationDAO.getPlugins(0, 0)) {
			if (pluginId.equals(String.valueOf(plugin.getId()))) {
				return plugin;
			}
		}
		return null;
	}

	static String getPluginRightLevel(String pluginId) {
		// Example: pluginId 7 gives the plugins level followed by ".7".
		return RightTreeBuilder.builder().system().plugins().build() + "." + pluginId;
	}

	/**
	 * Puts the users and then the groups holding the plugin's right into "pluginRights".
	 */
	static void setPluginRights(HttpServletRequest request, String pluginId) {
		List<PluginRight> pluginRights = new ArrayList<PluginRight>();
		String level = getPluginRightLevel(pluginId);
		// Users are added before groups, so the table lists every user holder first and then every
		// group holder.
		for (String user : Authorization.listRights(level, false)) {
			pluginRights.add(new PluginRight(pluginId, user, false));
		}
		for (String group : Authorization.listRights(level, true)) {
			pluginRights.add(new PluginRight(pluginId, group, true));
		}
		request.setAttribute("pluginRights", pluginRights);
		// iMaxPageSize carries the number of entries, as text.
		request.setAttribute("iMaxPageSize", Integer.toString(pluginRights.size()));
	}
}
