package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

/**
 * The display settings a user (or, globally, a user or group given by resourceName/isGroup) saves; posted as JSON.
 */
@Getter
@Setter
public class UserViewConfForm implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String language;
	private String pageSize;
	private String notifs;
	private String emails;
	private String viewAvatar;
	private String taskAvatar;
	private String template;
	private String compactTemplate;
	private String defaultView;
	private String defaultViewName;
	private String resourceName;
	private String isGroup;
	private boolean globalChange;
}
