/*
 * Builds a read-only view of a process type that pairs its stored name and description with
 * versions from the XPDL translator. Both translations use a key built from the package id and the
 * process definition id.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.process.ProcessType;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ProcessTypeDto {

	private String name;
	private String translatedName;
	private String description;
	private String translatedDescription;
	private String packageId;
	private String processDefId;
	private String abbreviation;
	private String color;

	public static ProcessTypeDto of(ProcessType processType, I18Nxpdl xpdlTranslator) {
		String translatedName = xpdlTranslator
				.getString(XpdlKey.forPackage(processType.getPackageId())
						.forProcess(processType.getProcessDefId())
						.getKey());

		// Same key path as the name, but getKeyDesc selects the description entry instead of the
		// name entry.
		String translatedDescription = xpdlTranslator
				.getString(XpdlKey.forPackage(processType.getPackageId())
						.forProcess(processType.getProcessDefId())
						.getKeyDesc());

		return ProcessTypeDto.builder()
				.name(processType.getName())
				.translatedName(translatedName)
				.description(processType.getDescription())
				.translatedDescription(translatedDescription)
				.packageId(processType.getPackageId())
				.processDefId(processType.getProcessDefId())
				.abbreviation(processType.getTranslatedAbbreviation())
				.color(processType.getIconColor())
				.build();
	}
}
