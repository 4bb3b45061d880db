/*
 * Builds header menu data, both as a Struts action and as a Tiles controller. Every entry point
 * stores the same two request attributes. alMenuItems holds the user's cached tabs plus plugin
 * entries from the top-menu and header-right sections; primaryMenuItems holds plugin entries from
 * the primary section only. Plugin entries are kept only when their condition holds, converted to
 * MenuData and sorted with Spring's OrderComparator.
 */
package com.talrarex.struts.action;

import com.talrarex.util.MenuData;
import com.talrarex.util.menuitem.MenuTabCache;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;
import org.springframework.core.OrderComparator;

public class ShowMenuAction extends Action implements Controller {
    public static Logger log = org.apache.log4j.Logger.getLogger(ShowMenuAction.class);

    /**
     * Section keys passed to getMenuEntries; the top and header-right sections are merged into one
     * menu, while the primary section is built separately.
     */
    public static final String SYSTEM_MENU_SECTION = "system.menu.top";
    public static final String SYSTEM_MENU_PRIMARY_SECTION = "system.menu.top.primary";
    public static final String SYSTEM_HEADER_RIGHT_SECTION = "system.header.right";

    /**
     * Resolved from Spring once, when the class is initialised, so the Spring context must exist
     * by then.
     */
    private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping
     * , org.apache.struts.action.ActionForm,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        // getSession() creates a session if none exists; the username selects which cached tabs
        // are included.
        String username = (String) request.getSession().getAttribute("username");
        request.setAttribute("alMenuItems", generateMenu(username));
        request.setAttribute("primaryMenuItems", generatePrimaryMenu());
        // A null forward makes Struts do no forwarding after this action; the attributes serve
        // only the page that includes it.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.
     * ComponentContext, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

        String username = (String) request.getSession().getAttribute("username");
        request.setAttribute("alMenuItems", generateMenu(username));
        request.setAttribute("primaryMenuItems", generatePrimaryMenu());
    }

    // Tiles 1.3 calls execute; perform is the older Tiles 1.1 entry point
    @Override
    public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws Exception {
        // Delegating keeps both Tiles entry points filling exactly the same attributes.
        perform(tileContext, request, response, servletContext);
    }

    public static List<MenuData> generatePrimaryMenu() {
        List<MenuEntry> menuEntries = webFragmentsManager.getMenuEntries(SYSTEM_MENU_PRIMARY_SECTION);
        // Starts from an empty list, so the primary menu holds plugin entries only, never cached
        // tabs.
        return generateMenuData(new ArrayList<MenuData>(), menuEntries);
    }

    public static List<MenuData> generateMenu(String username) {
        ArrayList<MenuData> menuItems = new ArrayList<MenuData>();
        // The cached tabs are copied into a new list, so the additions and sorting below change
        // only this copy, not the list held by the cache.
        menuItems.addAll(MenuTabCache.get(username));
        List<MenuEntry> menuEntries = webFragmentsManager.getMenuEntries(SYSTEM_MENU_SECTION);
        
        // Header-right entries are appended to the top-section list, so both sections end up in
        // one combined menu.
        menuEntries.addAll(webFragmentsManager.getMenuEntries(SYSTEM_HEADER_RIGHT_SECTION));
        return generateMenuData(menuItems, menuEntries);
    }

    /**
     * Mutates and returns the list passed in. Entries whose meetsCondition is false are skipped,
     * and each kept one becomes MenuData with a null first argument. The whole list, including
     * earlier items such as cached tabs, is then re-sorted by OrderComparator.
     */
    private static List<MenuData> generateMenuData(ArrayList<MenuData> menuItems, List<MenuEntry> menuEntries) {
        for (MenuEntry menuEntry : menuEntries) {
            if (menuEntry.meetsCondition()) {
                menuItems.add(
                        new MenuData(null, menuEntry.getLinkPath(), menuEntry.getLabel(), menuEntry.getOrder(), menuEntry.getIconName()));
            }
        }
        OrderComparator.sort(menuItems);
        return menuItems;
    }
}
