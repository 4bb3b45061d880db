/*
 * Builds the built-in system dashboards for a user and stores that user's own gadget property
 * values. The result of the rights check is cached per user name in UserSystemDashboardCache. The
 * user's stored values are loaded in one query and laid over each gadget's definition defaults
 * during the build. Gadget ids are derived at build time from the dashboard id and the gadget's
 * position, and the stored rows are keyed by the same ids, so lookups and updates all go through a
 * fresh build.
 */
package com.valdador.pwfl.dashboard.internal;

import com.talrarex.util.Authorization;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The built-in system dashboards (SystemDashboardDefinition). A user sees those whose right the user holds, fully or
 * partly; the gadget property values a user stores are kept in pm_system_gadget_props.
 */
@Service
public class SystemDashboardServiceImpl implements SystemDashboardService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private UserSystemDashboardCache cache;

	@Override
	public List<SystemDashboard> getSystemDashboards() {
		// There is no user here, so every definition is built regardless of rights, with its
		// definition defaults only.
		return SystemDashboardDefinition.BUILT_IN.stream()
				.map(definition -> build(definition, Collections.emptyMap()))
				.collect(Collectors.toList());
	}

	@Override
	@Transactional
	public List<SystemDashboard> getSystemDashboardsForUser(User user) {
		// A null user sees no dashboards and gets a new empty list.
		if (user == null) {
			return new ArrayList<>();
		}
		// The rights check runs only on a cache miss; after a change of rights the cache must be
		// invalidated, or the old list stays.
		List<String> visible = cache.get(user.getUserName(), this::visibleDashboardIds);
		Map<String, Map<String, String>> stored = storedProperties(user.getUserName());
		List<SystemDashboard> result = new ArrayList<>();
		for (SystemDashboardDefinition definition : SystemDashboardDefinition.BUILT_IN) {
			// Keeps the order of BUILT_IN, not that of the cached list.
			if (visible.contains(definition.id)) {
				result.add(build(definition, stored));
			}
		}
		return result;
	}

	@Override
	@Transactional
	public SystemDashboard getSystemDashboardForUser(String id, User user) {
		// An unknown id and a dashboard the user may not see both end in
		// DashboardNotFoundException.
		return getSystemDashboardsForUser(user).stream()
				.filter(dashboard -> dashboard.getId().equals(id))
				.findFirst()
				.orElseThrow(() -> new DashboardNotFoundException("Dashboard [" + id + "] not found"));
	}

	@Override
	@Transactional
	public Optional<SystemDashboardGadget> findGadgetForUser(User user, String gadgetId) {
		return getSystemDashboardsForUser(user).stream()
				.flatMap(dashboard -> Arrays.stream(dashboard.getGadgets()))
				.filter(gadget -> gadget.getId().equals(gadgetId))
				.findFirst();
	}

	@Override
	@Transactional
	public void updateSystemGadgetProperties(User user, SystemDashboardGadget gadget) {
		Session session = sessionFactory.getCurrentSession();
		// Deletes all of the user's rows for the gadget and then inserts the current values, so
		// the stored set is replaced as a whole. A null value is not written, so the definition
		// default applies again on the next build.
		session.createQuery("delete from SystemGadgetProperty where userName = :userName and gadgetId = :gadgetId")
				.setParameter("userName", user.getUserName())
				.setParameter("gadgetId", gadget.getId())
				.executeUpdate();
		gadget.currentRawValues().forEach((name, value) -> {
			if (value != null) {
				session.save(new SystemGadgetProperty(user.getUserName(), gadget.getId(), name, value));
			}
		});
	}

	private List<String> visibleDashboardIds(String userName) {
		List<String> ids = new ArrayList<>();
		for (SystemDashboardDefinition definition : SystemDashboardDefinition.BUILT_IN) {
			// Any result other than NONE counts, so a partial right is enough; a null right shows
			// the dashboard to everyone.
			if (definition.right == null || Authorization.CheckRight(definition.right, userName, false) != Authorization.NONE) {
				ids.add(definition.id);
			}
		}
		return ids;
	}

	private Map<String, Map<String, String>> storedProperties(String userName) {
		Map<String, Map<String, String>> result = new HashMap<>();
		List<SystemGadgetProperty> properties = sessionFactory.getCurrentSession()
				.createQuery("from SystemGadgetProperty where userName = :userName", SystemGadgetProperty.class)
				.setParameter("userName", userName)
				.list();
		for (SystemGadgetProperty property : properties) {
			result.computeIfAbsent(property.getGadgetId(), id -> new LinkedHashMap<>()).put(property.getName(), property.getValue());
		}
		return result;
	}

	private static SystemDashboard build(SystemDashboardDefinition definition, Map<String, Map<String, String>> stored) {
		SystemDashboard dashboard = new SystemDashboard(definition.id, MessageHelper.getMessage(definition.nameKey),
				definition.descriptionKey != null ? MessageHelper.getMessage(definition.descriptionKey) : null);
		int order = 0;
		for (SystemDashboardDefinition.GadgetSpec spec : definition.gadgets) {
			// Ids count from 1 while layout order counts from 0: the second gadget of start gets
			// id start-2 and order 1.
			String gadgetId = definition.id + "-" + (order + 1);
			Map<String, String> properties = new LinkedHashMap<>(spec.properties);
			// Stored values override the defaults by name; with no stored values for the id, the
			// defaults stay.
			properties.putAll(stored.getOrDefault(gadgetId, Collections.emptyMap()));
			dashboard.addGadget(new SystemDashboardGadget(gadgetId, spec.key, new Layout(order, spec.width), dashboard, properties));
			order++;
		}
		return dashboard;
	}
}
