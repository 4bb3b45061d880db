package com.talrarex.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A class with a servlet's doGet that is no servlet: the custom-servlet dispatcher must not run it. */
public class PlainHandler {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().print("ran");
	}
}
