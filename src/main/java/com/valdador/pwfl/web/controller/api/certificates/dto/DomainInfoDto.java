package com.valdador.pwfl.web.controller.api.certificates.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An LDAP domain offered as a source of certificates.
 */
@Getter
@AllArgsConstructor
public class DomainInfoDto {

	private Long id;
	private String name;
}
