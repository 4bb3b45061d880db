package com.valdador.pwfl.web.controller.api.administration.user;

import lombok.Getter;
import lombok.Setter;

/**
 * The changed data of a user, posted as JSON. A blank password keeps the old one; deletePassword removes it.
 */
@Getter
@Setter
public class ChangeUserDto {

	private String username;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	private String number;
	private Long domainId;
	private boolean onlySsoLogin;
	private Boolean deletePassword = false;
}
