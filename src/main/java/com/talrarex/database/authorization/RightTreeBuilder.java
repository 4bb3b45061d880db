/*
 * Assembles dot-separated right paths: each chained call on a fresh builder appends one node in
 * call order, and build returns the text. The named nodes are written in lower case, the same
 * names Right.normalize lower-cases, so a built path equals the normalized form of the same path
 * typed in any case.
 */
package com.talrarex.database.authorization;

/**
 * Builds dot paths of the rights tree, e.g.
 * {@code RightTreeBuilder.builder().system().archive().docClasses().custom(5).read().build()} gives
 * "system.archive.docclasses.5.read".
 */
public class RightTreeBuilder {

	/**
	 * Nothing clears it, so one builder yields one path; calling build twice gives the same text,
	 * and nodes added after build extend it.
	 */
	private final StringBuilder path = new StringBuilder();

	private RightTreeBuilder() {
	}

	public static RightTreeBuilder builder() {
		return new RightTreeBuilder();
	}

	/**
	 * A dot goes only between nodes: system() then archive() gives "system.archive".
	 */
	private RightTreeBuilder node(String name) {
		if (path.length() > 0) {
			path.append('.');
		}
		path.append(name);
		return this;
	}

	public RightTreeBuilder system() {
		return node("system");
	}

	public RightTreeBuilder admin() {
		return node("admin");
	}

	public RightTreeBuilder archive() {
		return node("archive");
	}

	public RightTreeBuilder docClasses() {
		return node("docclasses");
	}

	public RightTreeBuilder links() {
		return node("links");
	}

	public RightTreeBuilder reports() {
		return node("reports");
	}

	public RightTreeBuilder workflow() {
		return node("workflow");
	}

	public RightTreeBuilder processes() {
		return node("processes");
	}

	public RightTreeBuilder create() {
		return node("create");
	}

	public RightTreeBuilder view() {
		return node("view");
	}

	public RightTreeBuilder delete() {
		return node("delete");
	}

	public RightTreeBuilder stats() {
		return node("stats");
	}

	public RightTreeBuilder history() {
		return node("history");
	}

	public RightTreeBuilder calendar() {
		return node("calendar");
	}

	public RightTreeBuilder userAccount() {
		return node("useraccount");
	}

	public RightTreeBuilder plugins() {
		return node("plugins");
	}

	public RightTreeBuilder views() {
		return node("views");
	}

	public RightTreeBuilder read() {
		return node("read");
	}

	public RightTreeBuilder modify() {
		return node("modify");
	}

	public RightTreeBuilder release() {
		return node("release");
	}

	public RightTreeBuilder printing() {
		return node("printing");
	}

	public RightTreeBuilder process() {
		return node("process");
	}

	// A node named by the caller: an id of a document class, link, process definition or plugin.
	public RightTreeBuilder custom(Object name) {
		// String.valueOf keeps the given case, so custom parts are not lower-cased; a null name
		// becomes the text "null".
		return node(String.valueOf(name));
	}

	/**
	 * The path so far; with no node added it is empty.
	 */
	public String build() {
		return path.toString();
	}
}
