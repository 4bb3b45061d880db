/*
 * Reads and deletes the variable highlights of saved views through static VariableDistinguishDB
 * calls, passing the view id as text. The injected message helper only builds the not-found text.
 * Deleting goes through getVariableDistinguish, so a null id, or one for which nothing is found,
 * ends in VariableDistinguishNotFoundException before any delete call.
 */
package com.valdador.pwfl.view.service.variableDistinguish;

import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.exception.VariableDistinguishNotFoundException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The variable highlights of saved views.
 */
@Service
public class VariableDistinguishService {

	@Autowired
	private MessageHelperBean messageHelper;

	public List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long viewId) {
		return VariableDistinguishDB.getAllVariablesDistinguish(String.valueOf(viewId));
	}

	/**
	 * Null when there is no highlight with the id.
	 */
	public VariableDistinguishTable getVariableDistinguish(Long id) {
		// A null id returns null without a database call.
		return id == null ? null : VariableDistinguishDB.getVariablesDistinguishById(id);
	}

	public void deleteVariableDistinguish(Long id) {
		VariableDistinguishTable distinction = getVariableDistinguish(id);
		if (distinction == null) {
			throw new VariableDistinguishNotFoundException(
					messageHelper.getMessage("Wyroznienie_zmiennej_nie_istnieje"));
		}
		VariableDistinguishDB.deleteVariableDistinguish(distinction);
	}
}
