package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

/**
 * The extra columns of the advanced search: when the documents preview (or, without it, the documents attach)
 * option is shown and licensed, each hit gets a "documentExtraColumn" with a link to its process documents.
 */
public class ProcessSearchExtras {

	static final String PREVIEW = "process-search-documents-preview";
	static final String ATTACH = "process-search-documents-attach";
	static final String COLUMN = "documentExtraColumn";

	public void resolve(AdvanceVariableForm[] extras, ArrayList<AdvanceSearchResult> results, String userName) {
		if (extras == null || results == null || results.isEmpty()) {
			return;
		}
		LicenseService licenseService = SpringContext.getBean(LicenseService.class);
		AdvanceVariableForm column = null;
		for (AdvanceVariableForm extra : extras) {
			if (extra != null && "on".equalsIgnoreCase(extra.getActive())
					&& (PREVIEW.equals(extra.getName()) || ATTACH.equals(extra.getName()))
					&& licenseService.hasFeature(extra.getName())
					&& (column == null || PREVIEW.equals(extra.getName()))) {
				column = extra;
			}
		}
		if (column == null) {
			return;
		}
		String label = MessageHelper.getMessage("Dokumenty");
		for (AdvanceSearchResult result : results) {
			String link = "<a href=\"ShowDocuments.do?processId=" + result.getProcessId() + "\">" + label
					+ "</a>";
			AdvanceSearchResult.AdvanceVariable variable = result.new AdvanceVariable(COLUMN, result.getProcessId());
			variable.setDisplayValue(link);
			variable.setViewname(label);
			variable.setPosition(column.getPosition());
			result.getAlVariables().add(variable);
		}
	}
}
