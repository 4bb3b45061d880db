package com.talrarex.parser.wrapper;

/**
 * The translation key of an XPDL element: xpdl.&lt;package&gt;[.process.&lt;process&gt;][.&lt;element type&gt;.&lt;element&gt;].
 * The key of a package is the prefix of the keys of all its elements. Instances are immutable.
 */
public class XpdlKey {

	private static final String PREFIX = "xpdl.";
	private static final String DESCRIPTION_SUFFIX = ".desc";

	private final String key;

	protected XpdlKey(String key) {
		this.key = key;
	}

	public static XpdlKey forPackage(String packageId) {
		return new XpdlKey(PREFIX + packageId);
	}

	public Process forProcess(String processDefinitionId) {
		return new Process(key + ".process." + processDefinitionId);
	}

	public XpdlKey forActivity(String activityDefinitionId) {
		return append("activity", activityDefinitionId);
	}

	public XpdlKey forDataField(String dataFieldId) {
		return append("datafield", dataFieldId);
	}

	public XpdlKey forParticipant(String participantId) {
		return append("participant", participantId);
	}

	/** The key of the process's name mask. */
	public XpdlKey forProcessNameMask() {
		return new XpdlKey(key + ".namemask");
	}

	private XpdlKey append(String type, String id) {
		return new XpdlKey(key + "." + type + "." + id);
	}

	/** The key of the element's name. */
	public String getKey() {
		return key;
	}

	/** The key of the element's description. */
	public String getKeyDesc() {
		return key + DESCRIPTION_SUFFIX;
	}

	@Override
	public String toString() {
		return key;
	}
}
