package com.valdador.pwfl.administration.user;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A view a user may choose as default view: its key (for example "task", "docclass_42"), kind and label.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserViewDataDto {

	private String viewId;
	private String type;
	private String name;
}
