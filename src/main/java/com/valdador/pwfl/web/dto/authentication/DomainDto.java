package com.valdador.pwfl.web.dto.authentication;

import com.valdador.pwfl.administration.user.Domain;

import lombok.Getter;

/**
 * A login domain offered on the login screen; the built-in domain has a name and no id.
 */
@Getter
public class DomainDto {

	private final Long id;
	private final String name;

	public DomainDto(String name) {
		this.id = null;
		this.name = name;
	}

	public DomainDto(Domain domain) {
		this.id = domain.getId();
		this.name = domain.getDomainName();
	}
}
