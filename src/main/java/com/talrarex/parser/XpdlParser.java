/*
 * Collects every user-facing text of a parsed XPDL package into one map from XpdlKey strings to
 * text. The package comes first, then its data fields and participants, then each process with its
 * own data fields, participants and activities, so the keys of a process always follow those of
 * the package. Names and descriptions go under separate keys: the element key itself and that key
 * plus ".desc". The result is the "current" side that TranslationDiff.resolveTranslationDiff
 * compares with a package's previous texts.
 */
package com.talrarex.parser;

import com.talrarex.parser.wrapper.XpdlKey;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Reads the texts of a package that are shown to users: the names and descriptions of the package,
 * its processes, activities, data fields and participants, by XpdlKey. A missing name falls back to
 * the element's Id; an empty description is left out.
 */
public class XpdlParser {

	public static Map<String, String> parse(Package pack) {
		// LinkedHashMap keeps the order of insertion, so callers iterate package, package
		// elements, then process by process; if two elements produce the same key, the later put
		// overwrites the earlier text in place.
		Map<String, String> texts = new LinkedHashMap<>();
		XpdlKey packageKey = XpdlKey.forPackage(pack.getId());
		put(texts, packageKey, pack.getName(), pack.getPackageHeader().getDescription(), pack.getId());
		for (DataField field : pack.getDataFields().toElements()) {
			put(texts, packageKey.forDataField(field.getId()), field.getName(), field.getDescription(), field.getId());
		}
		for (Participant participant : pack.getParticipants().toElements()) {
			// Participants are passed a null description, so they only ever get a name key and
			// never a ".desc" entry.
			put(texts, packageKey.forParticipant(participant.getId()), participant.getName(), null, participant.getId());
		}
		for (WorkflowProcess process : pack.getWorkflowProcesses().toElements()) {
			XpdlKey processKey = packageKey.forProcess(process.getId());
			put(texts, processKey, process.getName(), process.getProcessHeader().getDescription(), process.getId());
			for (DataField field : process.getDataFields().toElements()) {
				put(texts, processKey.forDataField(field.getId()), field.getName(), field.getDescription(), field.getId());
			}
			for (Participant participant : process.getParticipants().toElements()) {
				put(texts, processKey.forParticipant(participant.getId()), participant.getName(), null, participant.getId());
			}
			for (Activity activity : process.getActivities().toElements()) {
				put(texts, processKey.forActivity(activity.getId()), activity.getName(), activity.getDescription(), activity.getId());
			}
		}
		return texts;
	}

	/**
	 * A null or "" name falls back to the Id, while a name of only spaces is kept; for example
	 * package Id "P1" with no name gives "xpdl.P1" -> "P1". A null or "" description writes no
	 * ".desc" key at all, so that key shows up as removed in a diff.
	 */
	private static void put(Map<String, String> texts, XpdlKey key, String name, String description, String id) {
		texts.put(key.getKey(), StringUtils.defaultIfEmpty(name, id));
		if (StringUtils.isNotEmpty(description)) {
			texts.put(key.getKeyDesc(), description);
		}
	}
}
