/*
 * Dispatches each HTTP method to another servlet class that is chosen from the request URI. The
 * class name is the URI text between the last "/" and the last "." ("/app/GetStartAuthors.do"
 * gives "GetStartAuthors"). It is loaded with PlusClassLoader, and if that fails the name is
 * retried with the extension package prefix. The class must be an HttpServlet. The method of the
 * same name as the incoming one, such as doPost, is then invoked with the request and response.
 * Failures are logged and answered with a 500 when possible.
 */
package com.talrarex.servlet;

import com.talrarex.util.classLoader.PlusClassLoader;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Klasa obslugi servletu zewnetrzynych Bedzie obslugiwal tez stare servlety w postaci com.talrarex.servlet.GetStartAuthors
 */
public class RunCustomServlet extends HttpServlet
{

	private static Logger log = Logger.getLogger(RunCustomServlet.class);
	private static final long serialVersionUID = -1202479706470649963L;

	/**
	 * Passed to executeClassMethod as method names, so each must match the corresponding
	 * HttpServlet method name exactly.
	 */
	public final static String S_METHOD_DO_GET_NAME = "doGet";
	public final static String S_METHOD_DO_POST_NAME = "doPost";
	public final static String S_METHOD_DO_PUT_NAME = "doPut";
	public final static String S_METHOD_DO_DELETE_NAME = "doDelete";
	public final static String S_METHOD_DO_TRACE_NAME = "doTrace";
	public final static String S_METHOD_DO_HEAD_NAME = "doHead";
	public final static String S_METHOD_DO_OPTIONS_NAME = "doOptions";

	/**
	 * Ends with "." so that concatenation yields a fully qualified class name.
	 */
	public final static String S_SERVLET_PACKAGE = "com.talrarex.servlet.extension.";
	
	/**
	 * A URI with no ".", or with its last "." before its last "/", makes substring throw, which
	 * ends in the 500 branch.
	 */
	private void executeServletMethod(HttpServletRequest request, HttpServletResponse response, String sMethodType)
	{
		try
		{
			log.info(request.getParameter("typ"));
			String sRequestURI = request.getRequestURI();
		
			PlusClassLoader plusClassLoader = new PlusClassLoader();
	
			// odbieranie nazwy serwletu (jesli serwlet jest w pakiecie to pobierana byc musi pelna nazwa)
			String sClassNameWithPackage = sRequestURI.substring(sRequestURI.lastIndexOf("/")+1, sRequestURI.lastIndexOf("."));
			log.info("sClassNameWithPackage: " + sClassNameWithPackage);
			try
			{
				// This first load is only a probe, and its result is discarded. A failure switches
				// to the prefixed name.
				plusClassLoader.forName(sClassNameWithPackage);
			}
			catch (ClassNotFoundException cnfe)
			{
				/**
				 * Jesli podany serwlet nie istnieje jako plik class uruchomiony zostanie serwlet z pakietu: "servlet.extension\"
				 * Jesli nie existje rzucony bedzie ClassNotFoundException
				 */
				sClassNameWithPackage = S_SERVLET_PACKAGE.concat(sClassNameWithPackage);
			}
			// only servlets are run
			if (!HttpServlet.class.isAssignableFrom(plusClassLoader.forName(sClassNameWithPackage)))
			{
				// The class loaded just above is either the bare name or the prefixed one. If the
				// prefixed name also fails, its ClassNotFoundException goes to the catch below.
				throw new ClassNotFoundException(sClassNameWithPackage + " is not a servlet");
			}
			
			log.info("RunCustomServlet: " + sClassNameWithPackage + " method: " + sMethodType);
				
			
			// The parameter types match the do* signature, so the target method is resolved as
			// method(HttpServletRequest, HttpServletResponse).
			plusClassLoader.executeClassMethod(
					sClassNameWithPackage, sMethodType,
					new Object[] {request, response},
					new Class[] {HttpServletRequest.class, HttpServletResponse.class}
			);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			try
			{
				// The target servlet may already have written and committed the response, and then
				// no error page can be sent.
				if (!response.isCommitted())
				{
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
			catch (IOException ioe)
			{
				log.error(ioe.getMessage(), ioe);
			}
		}
	}
	
    /**
     * Every override forwards its own constant, so each HTTP method reaches the same-named method
     * on the target class.
     */
    @Override
	protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {   
		executeServletMethod(request, response, S_METHOD_DO_GET_NAME);
    }

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
		executeServletMethod(request, response, S_METHOD_DO_POST_NAME);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		executeServletMethod(request, response, S_METHOD_DO_PUT_NAME);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		executeServletMethod(request, response, S_METHOD_DO_DELETE_NAME);
	}
	
	@Override
	protected void doTrace(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		executeServletMethod(request, response, S_METHOD_DO_TRACE_NAME);
	}

	/**
	 * Overriding HEAD, TRACE and OPTIONS replaces the base class defaults, so these too are
	 * handled by the target class.
	 */
	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		executeServletMethod(request, response, S_METHOD_DO_HEAD_NAME);
	}

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		executeServletMethod(request, response, S_METHOD_DO_OPTIONS_NAME);
	}


}
