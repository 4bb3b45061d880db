package com.valdador.pwfl.operationPanel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An element a user may put on an operation panel: its key ("task", "myview|12"...), the key of its group,
 * its name, level in the tree and the name of its group.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserViewDataDto {

	private String viewId;
	private String parentId;
	private String name;
	private long level;
	private String typeName;
}
