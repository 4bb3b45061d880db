package com.talrarex.util.dcValidator;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

/**
 * A data chooser whose value was not among the values it offered; gives the message for the user.
 */
public class DcValidationError {

	private final String dataChooserId;
	private final String dataChooserName;
	private final String packageId;
	/** Whether the chooser's variable is declared in the package (not in the process). */
	private final boolean packageField;

	public DcValidationError(String dataChooserId, String dataChooserName, String packageId, boolean packageField) {
		this.dataChooserId = dataChooserId;
		this.dataChooserName = dataChooserName;
		this.packageId = packageId;
		this.packageField = packageField;
	}

	/** "Drop-down list "<name>" has an invalid value!" with the chooser's translated name. */
	public String getMessage(String procDefId) {
		I18N i18n = new I18N();
		return i18n.getString("Lista_rozwijana") + " \"" + label(procDefId) + "\" "
				+ i18n.getString("posiada_nieprawidlowa_wartosc") + "!";
	}

	/** As getMessage, naming the table and the row (rowNr from 0, shown from 1) the chooser is in. */
	public String getVariableSetMessage(String procDefId, String variableSetTitle, Integer rowNr) {
		I18N i18n = new I18N();
		return i18n.getString("Lista_rozwijana") + " \"" + label(procDefId) + "\" (" + variableSetTitle + ": "
				+ (rowNr == null ? "" : String.valueOf(rowNr + 1)) + ") " + i18n.getString("posiada_nieprawidlowa_wartosc") + "!";
	}

	public String getDataChooserId() {
		return dataChooserId;
	}

	private String label(String procDefId) {
		String fallback = dataChooserName != null ? dataChooserName : dataChooserId;
		if (packageId == null) {
			return fallback;
		}
		XpdlKey key = XpdlKey.forPackage(packageId);
		if (!packageField && procDefId != null) {
			key = key.forProcess(procDefId);
		}
		return new I18Nxpdl().getStringWithDefault(key.forDataField(dataChooserId).getKey(), fallback);
	}
}
