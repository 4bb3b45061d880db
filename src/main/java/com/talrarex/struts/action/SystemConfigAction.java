/*
 * Builds the list of tabs for the system configuration page and hands it to the view, but only for
 * a session that carries a "username" attribute. The tab list comes from three sources: fixed
 * tabs, tabs gated by system properties, server mode or an experimental feature, and plugin
 * entries from the web fragments manager. All tabs go into one list, which is sorted by order
 * before it is placed in the request as "tabMenuItems".
 */
package com.talrarex.struts.action;

import com.talrarex.util.TabMenuData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.OrderComparator;

/**
 * Klasa Akcji wyświetlającej konfigurację systemu
 * 
 */
public class SystemConfigAction extends Action {

    /**
     * Section key passed to the web fragments manager; plugin menu entries registered under this
     * key become extra tabs on this page.
     */
    private final String TAB_MENU_SECTION = "system.administration.systemconfig.menu";

    /**
     * All three services are looked up from the Spring context once, when the action instance is
     * built, and reused for every request.
     */
    private WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
    private final TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
    private final Experimental experimental = SpringContext.getBean(Experimental.class);

    /**
     * Standardowa metoda zawarta we wszystkich klasach Action
     * 
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // getSession(false) never creates a session, so a visitor without one gets null here and
        // is sent to the "welcome" forward rather than being given an empty session.
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("username") != null) {

            // The JSP behind "showSystemConfig" reads the tabs from this request attribute, so the
            // attribute name and the forward name must stay in step.
            request.setAttribute("tabMenuItems", generateSystemConfigMenu());

            return mapping.findForward("showSystemConfig");
        } else {
            return mapping.findForward("welcome");
        }
    }

    /**
     * Generuje listę konfiguracji systemu
     * 
     * @return tabs Lista konfiguracji systemu
     */
    private List<TabMenuData> generateSystemConfigMenu() {
        // Each tab takes a key, a translated label, the action path it links to and an order
        // number; the built-in numbers step by 10 (with 70 in between) to leave room for plugin
        // entries.
        List<TabMenuData> tabs = new ArrayList<TabMenuData>();
        tabs.add(new TabMenuData("ldap", MessageHelper.getMessage("Serwery_LDAP"), "/Domains.do", 5));
        // External database
        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_EXTERNAL_DATABASE_CART)) {
            // Shown only when the SHOW_EXTERNAL_DATABASE_CART system property is true.
            tabs.add(new TabMenuData("externaldb", MessageHelper.getMessage("Zewnetrzna_baza_danych"), "/ExternalDB.do", 15));
        }
        // Scheduled tasks only on MASTER
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.MASTER) {
            // Added only when this Tomcat instance runs in MASTER server mode; on other modes the
            // scheduled tasks tab does not appear.
            tabs.add(new TabMenuData("scheduledtasks", MessageHelper.getMessage("Zaplanowane_zadania"), "/ScheduledTasks.do", 25));
        }
        // Modules tab
        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_MODULES_TAB)) {
            // Shown only when the SHOW_MODULES_TAB system property is true.
            tabs.add(new TabMenuData("modules", MessageHelper.getMessage("Moduly"), "/PluginsConfiguration.do", 35));
        }
        // Plugin Manager section
        tabs.add(new TabMenuData("pluginmanager", MessageHelper.getMessage("Wtyczki"), "/PluginManager.do", 45));
        tabs.add(new TabMenuData("usernotifications", MessageHelper.getMessage("Powiadomienia_uzytkownikow"), "/UserNotificationConfiguration.do", 55));
        tabs.add(new TabMenuData("systemparameters", MessageHelper.getMessage("Parametry_systemu"), "/SystemParametersConfiguration.do", 65));
        tabs.add(new TabMenuData("certificates", MessageHelper.getMessage("Certyfikaty"), "/Certificates.do", 70));
        tabs.add(new TabMenuData("passwordpolicy", MessageHelper.getMessage("Polityka_hasel"), "/PasswordPolicy.do", 75));
        tabs.add(new TabMenuData("dataSource", MessageHelper.getMessage("Zrodla_danych"), "/DataSourceManager.do", 85));
        tabs.add(new TabMenuData("globalUserSettings", MessageHelper.getMessage("Ustawienia_uzytkownikow"), "/GlobalUserSettings.do", 95));
        tabs.add(new TabMenuData("configTransfer", MessageHelper.getMessage("CONFIG_TRANSFER"), "/ConfigTransfer.do", 105));
        tabs.add(new TabMenuData("logsAdministration", MessageHelper.getMessage("Log_Administration"), "/LogsAdministration.do", 115));
        tabs.add(new TabMenuData("emailconfiguration", MessageHelper.getMessage("Konfiguracja_skrzynek_pocztowych"),
                "/EmailConfiguration.do", 125));
        tabs.add(new TabMenuData("translations", MessageHelper.getMessage("Translations"), "/Translations.do", 135));
        tabs.add(new TabMenuData("dashboardAdministration", MessageHelper.getMessage("dashboards"), "/DashboardAdministration.do", 145));
        if (experimental.hasFeature(ExperimentalFeature.SYSTEM_MESSAGES)) {
            // Shown only while the SYSTEM_MESSAGES experimental feature is enabled.
            tabs.add(new TabMenuData("systemmessages", MessageHelper.getMessage("Komunikaty"), "/SystemMessages.do", 155));
        }

        // Plugin entries are added after every built-in tab, so their place in the final menu
        // depends only on the order they report and not on when they are added.
        for (MenuEntry entry : webFragmentsManager.getMenuEntries(TAB_MENU_SECTION)) {
            // Entries whose condition is not met are skipped for this request; the check runs
            // again on each page load.
            if (entry.meetsCondition()) {
                tabs.add(new TabMenuData(entry.getKey(), entry.getLabel(), entry.getLinkPath(), entry.getOrder()));
            }
        }

        // Spring's OrderComparator puts the list in ascending order. For example, a plugin entry
        // with getOrder() of 40 would land between the modules tab (35) and the plugin manager tab
        // (45), as long as TabMenuData exposes the fourth constructor argument as its order.
        OrderComparator.sort(tabs);

        return tabs;
    }

}
