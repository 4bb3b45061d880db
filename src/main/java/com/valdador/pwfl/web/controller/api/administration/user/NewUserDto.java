package com.valdador.pwfl.web.controller.api.administration.user;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A user to create, posted as JSON. A domain user (domainId set) and a user who sets the password himself
 * (waitingForPasswordAssign) get no password.
 */
@Getter
@Setter
public class NewUserDto {

	private String username;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	private String number;
	private String language;
	private Long domainId;
	private boolean waitingForPasswordAssign;
	private boolean onlySsoLogin;
	private List<Long> groupIds = new ArrayList<>();
	private List<Long> positionIds = new ArrayList<>();
}
