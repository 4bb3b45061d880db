package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;

import java.util.ArrayList;

/**
 * The two sides an action maps between: the indexes of a document class and the variables of a process definition.
 */
public class IdxVarConnection {

	private final ArrayList<IndexTable> alIndecies;
	private final ArrayList<ActivityVariable> alVariables;

	public IdxVarConnection(String docClassId, String procDefId) {
		alIndecies = docClassId == null ? new ArrayList<IndexTable>() : DBManagement.GetAllIndecies(docClassId);
		alVariables = procDefId == null ? new ArrayList<ActivityVariable>()
				: new ProcessVariableHelper().getVariablesForProcess(procDefId);
	}

	public ArrayList<IndexTable> getAlIndecies() {
		return alIndecies;
	}

	public ArrayList<ActivityVariable> getAlVariables() {
		return alVariables;
	}
}
