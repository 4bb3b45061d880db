package com.valdador.pwfl.form.web.controller.internal;

import lombok.Data;

/**
 * Name and size (in KB, as the class limit) of a file about to be sent.
 */
@Data
public class FileMetaData {

	private String name;
	private long size;
}
