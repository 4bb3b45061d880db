package com.talrarex.database;

/**
 * What a user or group that a search view is shared with may do with it.
 */
public enum UserViewSharePermissionLevel {
	PREVIEW, EDIT
}
