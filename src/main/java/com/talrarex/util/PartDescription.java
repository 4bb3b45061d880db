package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A part found for a searched task: its name (the part code with its equivalents) and its descriptions.
 */
@Getter
@Setter
public class PartDescription {

	private String m_sName;
	private String m_sDescription;
	private String m_sGermanDescription;
}
