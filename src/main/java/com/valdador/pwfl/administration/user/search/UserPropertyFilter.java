package com.valdador.pwfl.administration.user.search;

/**
 * Properties a user search may filter on, as paths over the aliases that UserFinder.findByFilters joins: the user
 * "u", its groups "g", positions "p", their organizational unit "ou" and roles "r".
 */
public enum UserPropertyFilter {
	USERNAME("u.userName"),
	FIRSTNAME("u.firstName"),
	LASTNAME("u.lastName"),
	EMAIL("u.email"),
	NUMBER("u.number"),
	ACTIVE("u.active"),
	GROUP_NAME("g.name"),
	POSITION_NAME("p.name"),
	POSITION_SYMBOL("p.symbol"),
	ORGANIZATIONALUNIT_NAME("ou.name"),
	ORGANIZATIONALUNIT_SYMBOL("ou.symbol"),
	ROLEID("r.roleId");

	public static final String USER_ALIAS = "u";
	public static final String GROUP_ALIAS = "g";
	public static final String POSITION_ALIAS = "p";
	public static final String ORGANIZATIONAL_UNIT_ALIAS = "ou";
	public static final String ROLE_ALIAS = "r";

	private final String property;

	UserPropertyFilter(String property) {
		this.property = property;
	}

	public String getProperty() {
		return property;
	}
}
