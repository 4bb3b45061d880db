package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the participant mappings list: a process participant of a package mapped to a user.
 */
@Getter
@AllArgsConstructor
public class MapInfo {

	private String m_sPkgId;
	private String m_sProcDefId;
	private String m_sParticipantId;
	private String m_sUserName;
}
