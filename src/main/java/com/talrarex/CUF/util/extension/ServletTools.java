package com.talrarex.CUF.util.extension;

import javax.servlet.http.Part;

/**
 * Helpers for the parts of a multipart request.
 */
public class ServletTools {

	private ServletTools() {
	}

	// A part without a file name is an ordinary form field
	public static boolean isFormField(Part part) {
		return part.getSubmittedFileName() == null;
	}

	public static String getFieldName(Part part) {
		return part.getName();
	}
}
