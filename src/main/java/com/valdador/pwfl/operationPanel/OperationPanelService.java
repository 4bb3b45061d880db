/*
 * Reads and changes operation panels and their elements, mostly each in its own Hibernate
 * transaction through TransactionWrapper, and lists what the logged-in user may add to a panel.
 * addParameter combines the steps: it finds or creates the user's panel first, then places the
 * element after the highest stored position in a second transaction. Elements leave the service
 * through wrap, which resolves a display type and a display target inside the same session.
 * getUserViewData returns a flat list whose parentId and level fields describe the tree a chooser
 * shows.
 */
package com.valdador.pwfl.operationPanel;

import static com.talrarex.database.authorization.RightTreeBuilder.builder;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.struts.action.DocClassesAction;
import com.talrarex.struts.action.LinksAction;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.stereotype.Service;

/**
 * The operation panel of the logged-in user and its elements (tables pm_operationpanel and
 * pm_operationpanelparameters).
 */
@Service
public class OperationPanelService {

	/** The user's first panel (own, else one of the user's groups); null when there is none. */
	public OperationPanelTableWrapper getOperationPanelForUser(String userName) {
		OperationPanelTable panel = OperationPanelMethods.getFirstOperationPanelForUser(userName);
		// The wrapper copies the entity's fields, so later changes to it do not reach the stored
		// panel.
		return panel == null ? null : new OperationPanelTableWrapper(panel);
	}

	public OperationPanelTableWrapper getOperationPanel(long id) {
		OperationPanelTable panel = TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.get(OperationPanelTable.class, id);
		});
		// An unknown id gives null rather than an exception.
		return panel == null ? null : new OperationPanelTableWrapper(panel);
	}

	/** Creates an empty own panel of the user; returns its id. */
	public long createOperationPanel(String userName) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			OperationPanelTable panel = new OperationPanelTable();
			panel.setUserId(userName);
			panel.setIsGroup("false");
			panel.setName(MessageHelper.getMessage("Panel_uzytkownika"));
			// session.save assigns the generated id, so getId is read only after it; isGroup is
			// stored as the text "false".
			session.save(panel);
			return panel.getId();
		});
	}

	/** Changes the name and description of the panel. */
	public void updateOperationPanel(Long id, OperationPanelTableWrapper changes) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			OperationPanelTable panel = session.get(OperationPanelTable.class, id);
			// An unknown id fails with IllegalArgumentException; both fields are then overwritten,
			// so a null in changes clears the stored name or description.
			if (panel == null) {
				throw new IllegalArgumentException("No operation panel " + id);
			}
			panel.setName(changes.getName());
			panel.setDescription(changes.getDescription());
			session.update(panel);
		});
	}

	@SuppressWarnings("unchecked")
	public List<OperationPanelParameterTableWrapper> getOperationPanelParameters(Long panelId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Ordering by position and then id keeps elements with equal positions in a stable
			// order.
			List<OperationPanelParametersTable> parameters = session
					.createQuery("from OperationPanelParametersTable where panelId = :panelId order by position, id")
					.setParameter("panelId", panelId).list();
			List<OperationPanelParameterTableWrapper> wrappers = new ArrayList<>();
			for (OperationPanelParametersTable parameter : parameters) {
				// wrap runs inside the transaction because it hands the open session to
				// OperationPanelView to name each element's target.
				wrappers.add(wrap(session, parameter));
			}
			return wrappers;
		});
	}

	/** The element; null when there is none. */
	public OperationPanelParameterTableWrapper getOperationPanelParameter(Long id) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			OperationPanelParametersTable parameter = session.get(OperationPanelParametersTable.class, id);
			return parameter == null ? null : wrap(session, parameter);
		});
	}

	public void deleteParam(Long id) {
		OperationPanelMethods.deleteOperationPanelParameters(id);
	}

	public void changePanelParameter(Long id, OperationPanelParameterTableWrapper changes) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			OperationPanelParametersTable parameter = session.get(OperationPanelParametersTable.class, id);
			if (parameter == null) {
				throw new IllegalArgumentException("No operation panel element " + id);
			}
			// Name, type, value and count flag are always overwritten, and a null isCount is
			// stored as false.
			parameter.setName(changes.getName());
			parameter.setType(changes.getType());
			parameter.setValue(changes.getParams());
			parameter.setIsCount(Boolean.TRUE.equals(changes.getIsCount()));
			// Position changes only when given, so an element can be edited without being moved.
			if (changes.getPosition() != null) {
				parameter.setPosition(changes.getPosition());
			}
			session.update(parameter);
		});
	}

	/**
	 * Adds the element to its panel, or (without panelId) to the logged-in user's panel, made when missing. Without
	 * a position it goes last. Returns its id.
	 */
	public long addParameter(OperationPanelParameterTableWrapper wrapper) {
		Long panelId = wrapper.getPanelId();
		// Without a panel id the element goes to the current user's first panel; a user without
		// one gets a new panel from a separate call before the element is saved.
		if (panelId == null) {
			String userName = UserContext.current().getUser().getUserName();
			OperationPanelTableWrapper panel = getOperationPanelForUser(userName);
			panelId = panel != null ? panel.getId() : createOperationPanel(userName);
		}
		// The lambda needs an effectively final variable, and panelId may be reassigned above.
		Long panel = panelId;
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			Long position = wrapper.getPosition();
			if (position == null) {
				Number last = (Number) session
						.createQuery("select max(position) from OperationPanelParametersTable where panelId = :panelId")
						.setParameter("panelId", panel).uniqueResult();
				// max(position) is null for a panel with no elements, so the first element gets 1;
				// with positions 1, 2 and 5 stored, the new one gets 6.
				position = last == null ? 1L : last.longValue() + 1;
			}
			OperationPanelParametersTable parameter = new OperationPanelParametersTable(null, panel, wrapper.getType(),
					wrapper.getParams(), wrapper.getName(), position);
			parameter.setIsCount(Boolean.TRUE.equals(wrapper.getIsCount()));
			session.save(parameter);
			return parameter.getId();
		});
	}

	/**
	 * The elements the logged-in user may put on a panel, grouped as in the panel's element choice: task inbox,
	 * new process (by process type), archive, document classes, document sets, own and public views, reports.
	 */
	public List<UserViewDataDto> getUserViewData() {
		String userName = UserContext.current().getUser().getUserName();
		List<UserViewDataDto> items = new ArrayList<>();
		String taskName = MessageHelper.getMessage("Skrzynka_zadan");
		// The task inbox entry is added first with no right check; group headers use parent "main"
		// and level 0.
		items.add(new UserViewDataDto("task", "main", taskName, 0, taskName));

		int right = Authorization.CheckRight(builder().system().workflow().processes().create().build(), userName,
				false);
		// FULL or PARTIAL on the general create right shows the new-process group, but each
		// process type is listed at level 1 only with FULL on its own custom right.
		if (right == Authorization.FULL || right == Authorization.PARTIAL) {
			String typeName = MessageHelper.getMessage("Nowy_proces");
			items.add(new UserViewDataDto("createprocess", "main", typeName, 0, typeName));
			for (ProcesType type : SearchProcessVariable.SearchProcessesTypes(null)) {
				String rightType = builder().system().workflow().processes().create().custom(type.getSProcTypeId())
						.build();
				if (Authorization.CheckRight(rightType, userName, false) == Authorization.FULL) {
					// Single items join kind and id with "|", e.g. "process|7" for process type id
					// 7, and point to their group through parentId.
					items.add(new UserViewDataDto("process|" + type.getSProcTypeId(), "createprocess",
							type.getSProcTypeName(), 1, typeName));
				}
			}
		}

		right = Authorization.CheckRight(builder().system().archive().build(), userName, false);
		if (right == Authorization.FULL || right == Authorization.PARTIAL) {
			String typeName = MessageHelper.getMessage("Archiwum_dokumentow");
			items.add(new UserViewDataDto("archive", "main", typeName, 0, typeName));
		}
		// The document classes and document sets headers are level 1 entries with parent "main",
		// each shown only with FULL or PARTIAL on its own archive right.
		String docClassesName = MessageHelper.getMessage("Klasy_dokumentow");
		right = Authorization.CheckRight(builder().system().archive().docClasses().build(), userName, false);
		if (right == Authorization.FULL || right == Authorization.PARTIAL) {
			items.add(new UserViewDataDto("docclasses", "main", docClassesName, 1, docClassesName));
		}
		// The classes come from GetDocClasses for this user and are added at level 2 under the
		// "docclasses" key.
		for (DocumentClass documentClass : new DocClassesAction().GetDocClasses(null, userName)) {
			items.add(new UserViewDataDto("docclass|" + documentClass.getId(), "docclasses", documentClass.getName(), 2,
					docClassesName));
		}

		String linksName = MessageHelper.getMessage("Zestawy_dokumentow");
		right = Authorization.CheckRight(builder().system().archive().links().build(), userName, false);
		if (right == Authorization.FULL || right == Authorization.PARTIAL) {
			items.add(new UserViewDataDto("links", "main", linksName, 1, linksName));
		}
		// The sets come from getLinks for this user and are added at level 2 under the "links"
		// key.
		for (Link link : new LinksAction().getLinks(userName)) {
			items.add(new UserViewDataDto("link|" + link.getId(), "links", link.getName(), 2, linksName));
		}

		List<UserSearchViewTable> views = CoreTools.getAvailableViewsForUser(userName);
		// The views header is added only when the user has at least one view, so the group never
		// appears empty; its items sit at level 2 under "myviews".
		if (!views.isEmpty()) {
			String viewsName = MessageHelper.getMessage("Moje_widoki");
			items.add(new UserViewDataDto("myviews", "main", viewsName, 0, viewsName));
			for (UserSearchViewTable view : views) {
				items.add(new UserViewDataDto("myview|" + view.getId(), "myviews", view.getViewName(), 2, viewsName));
			}
		}

		DBManagement dbm = new DBManagement();
		List<ReportsTable> reports = new ArrayList<>(dbm.GetAllReportsForUserWithType(userName, "private"));
		// Private reports come first, then public ones; the two lists are joined without removing
		// duplicates.
		reports.addAll(dbm.GetAllReportsForUserWithType(userName, "public"));
		if (!reports.isEmpty()) {
			String reportsName = MessageHelper.getMessage("Raporty");
			items.add(new UserViewDataDto("reports", "main", reportsName, 0, reportsName));
			for (ReportsTable report : reports) {
				items.add(new UserViewDataDto("report|" + report.getId(), "reports", report.getReportName(), 2,
						reportsName));
			}
		}
		return items;
	}

	private static OperationPanelParameterTableWrapper wrap(Session session, OperationPanelParametersTable parameter) {
		// A blank target name falls back to the stored value, so an element whose object has no
		// name still shows its id; the type label depends on the type code alone.
		String target = OperationPanelView.GetElementViewName(session, parameter.getType(), parameter.getValue());
		return new OperationPanelParameterTableWrapper(parameter,
				OperationPanelView.GetElementTypeViewById(parameter.getType()),
				StringUtils.defaultIfBlank(target, parameter.getValue()));
	}
}
