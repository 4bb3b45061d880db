/*
 * Creates, changes and deletes user dashboards and their gadgets through the current Hibernate
 * session. It also keeps each user's or group's default dashboard, which points either to a user
 * dashboard or to a system dashboard id. Changing methods first pass the dashboard through
 * userDashboard, so system dashboards are refused. Gadget property edits stay on the gadget until
 * store copies them into the raw values and flushes; importGadgets and updateDashboard do this,
 * while addGadget only appends to the list.
 */
package com.valdador.pwfl.dashboard.internal;

import com.talrarex.util.Authorization;
import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * User dashboards in pm_dashboards with their gadgets; defaults of users and groups in pm_dashboard_defaults.
 */
@Service
@Transactional
public class DashboardServiceImpl implements DashboardService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private GadgetDefinitionRegistry gadgetDefinitionRegistry;

	@Autowired
	private SystemDashboardService systemDashboardService;

	@Autowired
	private com.valdador.pwfl.dashboard.support.UserContext userContext;

	@Autowired
	private ConfigElementTranslationsCache translationsCache;

	@Override
	public Dashboard getDashboard(Long id) {
		// A null id gives null without a query.
		return id == null ? null : session().get(UserDashboard.class, id);
	}

	@Override
	public Dashboard getRequiredDashboard(Long id) {
		Dashboard dashboard = getDashboard(id);
		if (dashboard == null) {
			throw new DashboardNotFoundException("Dashboard [" + id + "] not found");
		}
		return dashboard;
	}

	@Override
	public Dashboard createDashboard(User owner, String name, String description, String abbreviation, String color) {
		// A name only has to be unique for its owner, so different users may reuse the same name.
		Long count = session()
				.createQuery("select count(d) from UserDashboard d where d.owner.objectId = :owner and d.name = :name", Long.class)
				.setParameter("owner", owner.getObjectId())
				.setParameter("name", name)
				.uniqueResult();
		if (count != null && count > 0) {
			throw new DashboardAlreadyExistsException("Dashboard [" + name + "] already exists");
		}
		// The owner is fetched by id into this session, so the new dashboard references a managed
		// User. The abbreviation is stored upper-cased.
		UserDashboard dashboard = new UserDashboard(session().get(User.class, owner.getObjectId()), name, description,
				abbreviation != null ? abbreviation.toUpperCase() : null, color);
		session().save(dashboard);
		return dashboard;
	}

	@Override
	public Dashboard createDashboard(String name, String description, String abbreviation, String color) {
		User owner = userContext.getUser();
		if (owner == null) {
			throw new UnauthorizedException("No user is logged in");
		}
		return createDashboard(owner, name, description, abbreviation, color);
	}

	@Override
	public void importGadgets(Dashboard target, Dashboard source) {
		UserDashboard dashboard = userDashboard(target);
		// Copies are placed after the target's existing gadgets: with orders 0, 3 and 5 present,
		// the copies get 6, 7 and so on, in source order.
		int order = nextOrder(dashboard);
		for (Gadget gadget : source.getGadgets()) {
			Layout layout = gadget.getLayout().copy();
			layout.setOrder(order++);
			DashboardGadget copy = new DashboardGadget(dashboard, gadget.getKey(), layout);
			// Property values are copied only from AbstractGadget instances, including edits not
			// yet stored, and null values are left out. Copies of other Gadget kinds start with
			// their definition's defaults.
			if (gadget instanceof AbstractGadget) {
				((AbstractGadget) gadget).currentRawValues().forEach((name, value) -> {
					if (value != null) {
						copy.getRawProperties().put(name, value);
					}
				});
			}
			dashboard.getGadgetList().add(copy);
		}
		// store writes the property values of every gadget on the target, not only the copies, and
		// flushes.
		store(dashboard);
	}

	@Override
	public Gadget addGadget(Dashboard dashboard, String gadgetKey) {
		UserDashboard userDashboard = userDashboard(dashboard);
		// Unavailable keys are refused before the definition is read.
		if (!gadgetDefinitionRegistry.isAvailable(gadgetKey)) {
			throw new IllegalArgumentException("Gadget [" + gadgetKey + "] is not available");
		}
		GadgetDefinition definition = gadgetDefinitionRegistry.get(gadgetKey);
		// No session call is made; the gadget is only added to the dashboard's list.
		DashboardGadget gadget = new DashboardGadget(userDashboard, gadgetKey, new Layout(nextOrder(userDashboard), definition.getWidth()));
		userDashboard.getGadgetList().add(gadget);
		return gadget;
	}

	@Override
	public void removeGadget(Dashboard dashboard, Long gadgetId) {
		// The dashboard is fetched again by id into the current session, so a dashboard from
		// outside it can be edited. A system dashboard throws before the lookup.
		UserDashboard stored = session().get(UserDashboard.class, userDashboard(dashboard).getId());
		if (stored == null) {
			throw new DashboardNotFoundException();
		}
		// An id that is not on the dashboard removes nothing and raises no error.
		stored.getGadgetList().removeIf(gadget -> gadget.getId().equals(gadgetId));
		// The flush sends the removal to the database before the method returns.
		session().flush();
	}

	@Override
	public void updateDashboard(Dashboard dashboard) {
		UserDashboard userDashboard = userDashboard(dashboard);
		store(userDashboard);
	}

	@Override
	public void deleteDashboard(Long id) {
		UserDashboard dashboard = session().get(UserDashboard.class, id);
		if (dashboard == null) {
			throw new DashboardNotFoundException("Dashboard [" + id + "] not found");
		}
		// Defaults that point to this dashboard are deleted first with a bulk query, because they
		// reference it. Then the dashboard is deleted and its cached translations are dropped.
		session().createQuery("delete from DefaultDashboard where dashboard.id = :id").setParameter("id", id).executeUpdate();
		session().delete(dashboard);
		translationsCache.invalidateTranslations(TranslatedConfigElementType.USER_DASHBOARD, id);
	}

	@Override
	public Gadget getGadget(Long id) {
		return id == null ? null : session().get(DashboardGadget.class, id);
	}

	@Override
	public Dashboard getDefaultDashboard(User user) {
		if (user == null) {
			return null;
		}
		// The user's own defaults win. Only when there are none are the defaults of the user's
		// groups used, ordered by group name, so group A's default is tried before group B's.
		List<DefaultDashboard> defaults = session()
				.createQuery("from DefaultDashboard where user.objectId = :user order by id", DefaultDashboard.class)
				.setParameter("user", user.getObjectId())
				.list();
		if (defaults.isEmpty()) {
			defaults = session()
					.createQuery("from DefaultDashboard d where d.group.objectId in (select g.objectId from User u join u.groups g"
							+ " where u.objectId = :user) order by d.group.name", DefaultDashboard.class)
					.setParameter("user", user.getObjectId())
					.list();
		}
		// Entries are tried in turn. A user dashboard is returned as it is, and a system one comes
		// from getSystemDashboardForUser; a DashboardNotFoundException from that call moves on to
		// the next entry.
		for (DefaultDashboard defaultDashboard : defaults) {
			if (defaultDashboard.getDashboard() != null) {
				return defaultDashboard.getDashboard();
			}
			try {
				return systemDashboardService.getSystemDashboardForUser(defaultDashboard.getSystemDashboardId(), user);
			} catch (DashboardNotFoundException e) {
				// the user may not see it (any more)
			}
		}
		return null;
	}

	@Override
	public Dashboard getDefaultDashboard(UserGroup group) {
		DefaultDashboard defaultDashboard = groupDefault(group);
		if (defaultDashboard == null) {
			return null;
		}
		if (defaultDashboard.getDashboard() != null) {
			return defaultDashboard.getDashboard();
		}
		// For a group, a system default is found by id among all system dashboards, with no
		// per-user check. An id that is no longer defined gives null.
		return systemDashboardService.getSystemDashboards().stream()
				.filter(dashboard -> dashboard.getId().equals(defaultDashboard.getSystemDashboardId()))
				.findFirst()
				.orElse(null);
	}

	@Override
	public void setUserDefaultDashboard(User user, Dashboard dashboard) {
		// uniqueResult allows at most one default per user. A new default gets the user as a proxy
		// from load, without reading the user first.
		DefaultDashboard defaultDashboard = session()
				.createQuery("from DefaultDashboard where user.objectId = :user", DefaultDashboard.class)
				.setParameter("user", user.getObjectId())
				.uniqueResult();
		if (defaultDashboard == null) {
			defaultDashboard = new DefaultDashboard();
			defaultDashboard.setUser(session().load(User.class, user.getObjectId()));
		}
		storeDefault(defaultDashboard, dashboard);
	}

	@Override
	public void setGroupDefaultDashboard(UserGroup group, Dashboard dashboard) {
		DefaultDashboard defaultDashboard = groupDefault(group);
		if (defaultDashboard == null) {
			defaultDashboard = new DefaultDashboard();
			defaultDashboard.setGroup(session().load(UserGroup.class, group.getObjectId()));
		}
		storeDefault(defaultDashboard, dashboard);
	}

	@Override
	public String getUserDashboardTranslation(Long id, TranslatedFieldType fieldType) {
		return translationsCache.getTranslation(TranslatedConfigElementType.USER_DASHBOARD, id, fieldType,
				LocaleContextHolder.getLocale());
	}

	private DefaultDashboard groupDefault(UserGroup group) {
		return session()
				.createQuery("from DefaultDashboard where group.objectId = :group", DefaultDashboard.class)
				.setParameter("group", group.getObjectId())
				.uniqueResult();
	}

	private void storeDefault(DefaultDashboard defaultDashboard, Dashboard dashboard) {
		// Exactly one target is set and the other cleared, so switching between a user dashboard
		// and a system dashboard leaves no stale link. Any other kind of Dashboard fails in
		// userDashboard.
		if (dashboard instanceof SystemDashboard) {
			defaultDashboard.setDashboard(null);
			defaultDashboard.setSystemDashboardId(((SystemDashboard) dashboard).getId());
		} else {
			defaultDashboard.setDashboard(session().load(UserDashboard.class, userDashboard(dashboard).getId()));
			defaultDashboard.setSystemDashboardId(null);
		}
		session().saveOrUpdate(defaultDashboard);
	}

	private void store(UserDashboard dashboard) {
		// Raw property values are copied from each gadget's properties first, so the flush below
		// writes them.
		for (DashboardGadget gadget : dashboard.getGadgetList()) {
			gadget.storeProperties();
		}
		// A dashboard not held by this session is merged, which copies its state onto a managed
		// instance. The flush then writes all pending changes in the session.
		if (!session().contains(dashboard)) {
			session().merge(dashboard);
		}
		session().flush();
	}

	private static int nextOrder(UserDashboard dashboard) {
		// The highest order plus one. An empty dashboard gets 0, because the absent max becomes -1
		// and -1 + 1 is 0.
		return dashboard.getGadgetList().stream().mapToInt(gadget -> gadget.getLayout().getOrder()).max().orElse(-1) + 1;
	}

	private static UserDashboard userDashboard(Dashboard dashboard) {
		if (dashboard instanceof UserDashboard) {
			return (UserDashboard) dashboard;
		}
		// Write operations accept only user dashboards; SystemDashboard and any other kind are
		// rejected.
		throw new IllegalArgumentException("System dashboard cannot be changed");
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
