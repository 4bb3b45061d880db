package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

/**
 * The piece of user information that a process variable holds; when a task changes hands the variable gets the
 * same piece of the new user.
 */
public enum UserInfoType {
	LOGIN,
	FIRST_NAME,
	LAST_NAME,
	FULL_NAME,
	EMAIL,
	NUMBER
}
