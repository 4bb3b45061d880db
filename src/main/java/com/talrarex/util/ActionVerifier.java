package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AddActionForm;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks a document class action posted for adding or changing: it needs a name, an event (source) and a type, and
 * its name must not be taken by another action of the class. The result is ready after construction.
 */
public class ActionVerifier {

	private final boolean success;
	private final String errorMessage;

	/**
	 * @param currentName the action's name before the change ("" for a new action)
	 * @param isNew       whether the action is being added
	 */
	public ActionVerifier(AddActionForm form, I18N i18n, String currentName, boolean isNew) {
		this.errorMessage = verify(form, i18n, currentName, isNew);
		this.success = errorMessage == null;
	}

	private static String verify(AddActionForm form, I18N i18n, String currentName, boolean isNew) {
		String name = StringUtils.trimToEmpty(form.getActionName());
		if (name.isEmpty()) {
			return i18n.getString("Nazwa_nie_moze_byc_pusta");
		}
		if (StringUtils.isBlank(form.getActionSource()) || StringUtils.isBlank(form.getActionType())) {
			return i18n.getString("Jedno_z_wymaganych_pol_jest_puste");
		}
		if ((isNew || !name.equalsIgnoreCase(currentName)) && StringUtils.isNotBlank(form.getDocclassId())) {
			for (ActionTable action : DBManagement.GetAllActions(form.getDocclassId())) {
				if (name.equalsIgnoreCase(StringUtils.trimToEmpty(action.getActionName()))) {
					return i18n.getString("Akcja_o_podanej_nazwie_juz_istnieje");
				}
			}
		}
		return null;
	}

	public boolean isSuccess() {
		return success;
	}

	/** The reason the action was refused; null when it passed. */
	public String getErrorMessage() {
		return errorMessage;
	}
}
