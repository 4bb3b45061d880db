package com.talrarex.CUF.util.extension;

import javax.servlet.http.Part;

/**
 * Helpers for the parts of a multipart request.
 */
public class ServletTools {

	/**
	 * @return whether the part is a plain form field (it carries no file name)
	 */
	public static boolean isFormField(Part part) {
		return part.getSubmittedFileName() == null;
	}

	public static String getFieldName(Part part) {
		return part.getName();
	}
}
