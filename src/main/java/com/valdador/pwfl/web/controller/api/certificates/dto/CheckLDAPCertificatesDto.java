package com.valdador.pwfl.web.controller.api.certificates.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request to fetch the certificates of the LDAP server of a domain.
 */
@Getter
@Setter
@NoArgsConstructor
public class CheckLDAPCertificatesDto {

	/** The domain id. */
	private Long targetId;
}
