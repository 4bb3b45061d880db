package com.valdador.pwfl.indexer.workflow.user.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An indexed user reference (a task assignee): the user's object id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserModel {

	private Long userId;
}
