package com.valdador.plugin.framework.web;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.Menu;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The page fragments that running plugins add: entries of the system's menu sections and items of page menus.
 */
@Component
public class WebFragmentsManager {

	@Autowired
	private ModuleAccessor moduleAccessor;

	/**
	 * @return a new list of the entries for the section, by order
	 */
	public List<MenuEntry> getMenuEntries(String section) {
		List<MenuEntry> entries = new ArrayList<>();
		for (Module<MenuEntry> module : moduleAccessor.getModules(MenuEntry.class)) {
			if (section.equals(module.getObject().getSection())) {
				entries.add(module.getObject());
			}
		}
		entries.sort(Comparator.comparingInt(MenuEntry::getOrder));
		return entries;
	}

	/**
	 * @return the items of the page menu with this key, by order
	 */
	public Menu getMenu(String key) {
		List<MenuItem> items = new ArrayList<>();
		for (Module<MenuItem> module : moduleAccessor.getModules(MenuItem.class)) {
			if (key.equals(module.getObject().getMenu())) {
				items.add(module.getObject());
			}
		}
		items.sort(Comparator.comparingInt(MenuItem::getOrder));
		return new Menu(items);
	}
}
