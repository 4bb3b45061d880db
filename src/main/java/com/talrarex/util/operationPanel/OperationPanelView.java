/*
 * Builds the display entries of an operation panel from its stored OperationPanelParametersTable
 * rows. For each row, in position order, it copies id, type, value, name, position and counting
 * flag, turns the type into a translated label through a fixed table of message keys, and finds
 * the name of the object the value points to by loading the matching entity in the same session.
 * The count text is never filled here; callers set it through its setter and may also replace the
 * name and object name.
 */
package com.talrarex.util.operationPanel;

import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.i18n.AbstractI18N;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.Session;

/**
 * An element of an operation panel as the panel page shows it: its type (task, createprocess, process, archive,
 * docclasses, docclass, links, link, myviews, myview, reports, report), the id of its object (params), its name,
 * the name of its object, and (when counted) the number of its items.
 */
public class OperationPanelView {

	/**
	 * Keys are lower-case types; a singular and its plural share one message key, and "process"
	 * shares the key of "createprocess".
	 */
	private static final Map<String, String> TYPE_MESSAGES = new HashMap<>();
	static {
		TYPE_MESSAGES.put("task", "Skrzynka_zadan");
		TYPE_MESSAGES.put("createprocess", "Nowy_proces");
		TYPE_MESSAGES.put("process", "Nowy_proces");
		TYPE_MESSAGES.put("archive", "Archiwum_dokumentow");
		TYPE_MESSAGES.put("docclasses", "Klasy_dokumentow");
		TYPE_MESSAGES.put("docclass", "Klasy_dokumentow");
		TYPE_MESSAGES.put("links", "Zestawy_dokumentow");
		TYPE_MESSAGES.put("link", "Zestawy_dokumentow");
		TYPE_MESSAGES.put("myviews", "Moje_widoki");
		TYPE_MESSAGES.put("myview", "Moje_widoki");
		TYPE_MESSAGES.put("reports", "Raporty");
		TYPE_MESSAGES.put("report", "Raporty");
	}

	private Long id;
	private String elementType;
	private String elementTypeName;
	private String params;
	private String name;
	private String elementViewName;
	private boolean isCounted;
	private String elementCount;
	private Long position;

	/**
	 * The elements of the panel, by position; the type names in the language of the request.
	 */
	public static ArrayList<OperationPanelView> GetAllOperationPanelView(HttpServletRequest request, String panelId) {
		// Opens its own Hibernate transaction; the session overload lets callers that already hold
		// one reuse it.
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return GetAllOperationPanelView(session, request, panelId);
		});
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<OperationPanelView> GetAllOperationPanelView(Session session, HttpServletRequest request,
			String panelId) {
		ArrayList<OperationPanelView> views = new ArrayList<>();
		// A panel id that is null, empty or not all digits returns an empty list without a query,
		// which also keeps Long.valueOf from throwing.
		if (!NumberUtils.isDigits(panelId)) {
			return views;
		}
		// Without a request the locale stays null and labels come from MessageHelper's lookup
		// without a locale.
		Locale locale = request != null ? AbstractI18N.getFromBrowserSettings(request) : null;
		List<OperationPanelParametersTable> parameters = session
				.createQuery("from OperationPanelParametersTable where panelId = :panelId order by position, id")
				.setParameter("panelId", Long.valueOf(panelId)).list();
		for (OperationPanelParametersTable parameter : parameters) {
			OperationPanelView view = new OperationPanelView();
			view.id = parameter.getId();
			// elementType becomes "" for a null type, while the label and object-name lookups
			// still get the raw null and return null.
			view.elementType = StringUtils.defaultString(parameter.getType());
			view.elementTypeName = GetElementTypeViewById(parameter.getType(), locale);
			view.params = parameter.getValue();
			view.name = parameter.getName();
			// getIsCount may be null; only Boolean.TRUE marks the element as counted.
			view.isCounted = Boolean.TRUE.equals(parameter.getIsCount());
			view.position = parameter.getPosition();
			view.elementViewName = GetElementViewName(session, parameter.getType(), parameter.getValue());
			views.add(view);
		}
		return views;
	}

	/**
	 * The shown name of an element type; the type itself when it is unknown.
	 */
	public static String GetElementTypeViewById(String type) {
		return GetElementTypeViewById(type, null);
	}

	private static String GetElementTypeViewById(String type, Locale locale) {
		// The lookup ignores case, so "MyView" finds the key of "myview"; an unknown type such as
		// "custom" is returned unchanged.
		String key = type == null ? null : TYPE_MESSAGES.get(type.toLowerCase());
		if (key == null) {
			return type;
		}
		return locale != null ? MessageHelper.getMessage(key, locale) : MessageHelper.getMessage(key);
	}

	/**
	 * The name of the object an element points to (view, document class, document set, report or process type);
	 * null when there is none.
	 */
	public static String GetElementViewName(Session session, String type, String value) {
		if (type == null || StringUtils.isBlank(value)) {
			return null;
		}
		// A value that is not plain digits, such as "12a" or "-3", leaves id null, so the entity
		// cases give null; only "process" uses the raw value.
		Long id = NumberUtils.isDigits(value) ? Long.valueOf(value) : null;
		switch (type.toLowerCase()) {
		case "myview":
			// session.get returns null for a missing row, which gives a null name.
			UserSearchViewTable view = id == null ? null : session.get(UserSearchViewTable.class, id);
			return view == null ? null : view.getViewName();
		case "docclass":
			DocumentClass documentClass = id == null ? null : session.get(DocumentClass.class, id);
			return documentClass == null ? null : documentClass.getName();
		case "link":
			Link link = id == null ? null : session.get(Link.class, id);
			return link == null ? null : link.getName();
		case "report":
			ReportsTable report = id == null ? null : session.get(ReportsTable.class, id);
			return report == null ? null : report.getReportName();
		case "process":
			// For a process element the value is the definition id; when LanguageUtils gives a
			// null name the id itself is shown.
			return StringUtils.defaultString(LanguageUtils.getProcessName(null, value), value);
		default:
			return null;
		}
	}

	public Long getId() {
		return id;
	}

	public String getElementType() {
		return elementType;
	}

	public String getElementTypeName() {
		return elementTypeName;
	}

	public String getParams() {
		return params;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getElementViewName() {
		return elementViewName;
	}

	public void setElementViewName(String elementViewName) {
		this.elementViewName = elementViewName;
	}

	public boolean getIsCounted() {
		return isCounted;
	}

	public String getElementCount() {
		return elementCount;
	}

	public void setElementCount(String elementCount) {
		this.elementCount = elementCount;
	}

	public Long getPosition() {
		return position;
	}
}
