/*
 * Immutable transfer form of a view share protection row that converts to and from
 * UserSearchViewProtectionTable. Outside the package it is built only through the builder, because
 * the all-args constructor is package-private.
 */
package com.valdador.pwfl.web.dto.workflow.view;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserViewSharePermissionLevel;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * UserViewShare PermissionLevel DTO with entity
 * 
 */
@Builder
@Value
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "viewId", "shareUserId", "isGroup", "permissionLevel"})))
public class ViewProtectionDto {
	Long id;
	Long viewId;
	String shareUserId;
	String isGroup;
	// Holds a UserViewSharePermissionLevel constant name: fromEntity writes it with name() and
	// toEntity parses it back.
	String permissionLevel;

	// Creates a fresh entity on each call and copies every field as it stands, nulls included.
	public UserSearchViewProtectionTable toEntity() {
		UserSearchViewProtectionTable userSearchViewProtectionTable = new UserSearchViewProtectionTable();
		userSearchViewProtectionTable.setId(id);
		userSearchViewProtectionTable.setViewId(viewId);
		userSearchViewProtectionTable.setShareUserId(shareUserId);
		userSearchViewProtectionTable.setIsGroup(isGroup);
		// valueOf throws IllegalArgumentException for a string that matches no constant, and
		// NullPointerException for null.
		userSearchViewProtectionTable.setPermissionLevel(UserViewSharePermissionLevel.valueOf(permissionLevel));
		return userSearchViewProtectionTable;
	}

	public static ViewProtectionDto fromEntity(UserSearchViewProtectionTable userSearchViewProtectionTable) {
		// The entity's permission level must be non-null, since name() is called on it.
		return ViewProtectionDto.builder()
				.id(userSearchViewProtectionTable.getId())
				.isGroup(userSearchViewProtectionTable.getIsGroup())
				.viewId(userSearchViewProtectionTable.getViewId())
				.shareUserId(userSearchViewProtectionTable.getShareUserId())
				.permissionLevel(userSearchViewProtectionTable.getPermissionLevel().name())
				.build();
	}
}
