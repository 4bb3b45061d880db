/*
 * Registers the favourite handlers at startup in a map keyed by type, which keeps their
 * registration order. It gives the logged-in user the favourites they can add, loading them
 * through the per-user cache, and groups them into one tree branch per type. The "tasks" page
 * counts the user's open assignments with a JDBC query.
 */
package com.valdador.pwfl.favourites;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.favourites.handler.LinkFavouriteHandler;
import com.valdador.pwfl.favourites.handler.PageFavouriteHandler;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.support.DefinitionsTreeNode;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The types of favourites: the system's pages and links.
 */
@Component
public class FavouritesRegistry {

	// open assignments (running or not started activities) of a user
	private static final String OPEN_TASKS = "select count(*) from assignmentstable a join activities act on act.objectid = a.activity"
			+ " where a.resourceid = ? and act.state in (1000001, 1000003)";

	/**
	 * Holds the definitions per user name. After a change to rights or handlers, invalidateAll
	 * must be called, or users keep their old lists.
	 */
	@Autowired
	private FavouritesDefinitionCache definitionCache;

	/**
	 * The order of insertion sets the order of definitions and tree branches.
	 */
	private final Map<String, FavouriteHandler> handlers = new LinkedHashMap<>();

	@PostConstruct
	public void registerHandlers() {
		// The right is null, so any logged-in user may use this page. It is the only page with a
		// count.
		register(new PageFavouriteHandler("tasks", "Zadania", "ShowWorkListAction.do?refreshActivities=true", null,
				FavouritesRegistry::countOpenTasks));
		register(new PageFavouriteHandler("createProcess", "Nowy_proces", "ViewProcessesToStart.do",
				RightTreeBuilder.builder().system().workflow().processes().create().build(), null));
		register(new PageFavouriteHandler("archive", "Archiwum", "ShowArchiveViews.do",
				RightTreeBuilder.builder().system().archive().build(), null));
		register(new PageFavouriteHandler("views", "Widoki", "WorkflowViews.do",
				RightTreeBuilder.builder().system().views().build(), null));
		register(new PageFavouriteHandler("calendar", "Kalendarz", "ShowCalendar.do",
				RightTreeBuilder.builder().system().workflow().calendar().build(), null));
		register(new PageFavouriteHandler("search", "Wyszukiwanie", "SearchForm.do",
				RightTreeBuilder.builder().system().workflow().processes().view().build(), null));
		register(new PageFavouriteHandler("reports", "Raporty", "ShowReports.do",
				RightTreeBuilder.builder().system().reports().build(), null));
		// Registered last, so link definitions come after the pages.
		register(new LinkFavouriteHandler());
	}

	/**
	 * A second handler of the same type replaces the first one, but it keeps the first one's
	 * position.
	 */
	private void register(FavouriteHandler handler) {
		handlers.put(handler.getType(), handler);
	}

	/**
	 * @return the handler of the type, or null
	 */
	public FavouriteHandler getHandler(String type) {
		return type == null ? null : handlers.get(type);
	}

	/**
	 * @return the definition of the favourite, or null for an unknown type
	 */
	public Definition getDefinition(String type, String parameter) {
		FavouriteHandler handler = getHandler(type);
		return handler != null ? handler.getDefinition(parameter) : null;
	}

	/**
	 * @return the favourites the logged-in user can add
	 */
	public List<Definition> getDefinitions() {
		String userName = UserContext.current().name();
		// Without a logged-in user, this returns an empty list and caches nothing.
		if (userName == null) {
			return new ArrayList<>();
		}
		// The loader runs once per user until the cache is cleared. The result is copied so that
		// callers can change the list without changing the cached one.
		return new ArrayList<>(definitionCache.get(userName, name -> {
			List<Definition> definitions = new ArrayList<>();
			handlers.values().forEach(handler -> definitions.addAll(handler.getDefinitions()));
			return definitions;
		}));
	}

	/**
	 * @return the favourites the logged-in user can add, under a node per type
	 */
	public List<DefinitionsTreeNode> getDefinitionsTree() {
		Map<String, DefinitionsTreeNode> nodes = new LinkedHashMap<>();
		for (Definition definition : getDefinitions()) {
			// Each definition's type comes from a registered handler, which gives the branch its
			// description. Branches appear in the order each type is first met.
			nodes.computeIfAbsent(definition.getType(),
					type -> DefinitionsTreeNode.branch(handlers.get(type).getDescription()))
					.getChildren().add(DefinitionsTreeNode.leaf(definition));
		}
		return new ArrayList<>(nodes.values());
	}

	private static String countOpenTasks(String userName) {
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			try (PreparedStatement statement = connection.prepareStatement(OPEN_TASKS)) {
				statement.setString(1, userName);
				try (ResultSet rs = statement.executeQuery()) {
					// If no row comes back, the count is "0".
					return rs.next() ? String.valueOf(rs.getLong(1)) : "0";
				}
			}
		});
	}
}
