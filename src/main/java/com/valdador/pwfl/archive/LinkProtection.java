package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The right level ("read", "modify" or "delete") that a user or group (isGroup "true") holds on a
 * document set.
 */
@Getter
@Setter
@NoArgsConstructor
public class LinkProtection {
	private String userName;
	private String isGroup;
	private String rightLevel;
	private String linkId;

	/** The group flag as the protection tables show it. */
	public String getIsGroupVar() {
		return isGroup;
	}
}
