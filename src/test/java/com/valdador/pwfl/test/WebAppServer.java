package com.valdador.pwfl.test;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web application (src/main/webapp with its web.xml) in this JVM on a free port of 127.0.0.1
 * over the given home. Run as a program, it starts one over the home named as its argument and prints its URL.
 */
public final class WebAppServer {

	private WebAppServer() {
	}

	/** Returns the base URL of the started application. */
	public static String start(Path home) throws Exception {
		System.setProperty("plusworkflow.home", home.toString());
		System.setProperty("spring.profiles.active", "standin-idp");

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/(jstl|taglibs-standard|apache-jstl|struts-taglib|struts-tiles|displaytag|ajaxtags)[^/]*\\.jar$");
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		return "http://127.0.0.1:" + connector.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("started " + start(Paths.get(args[0])));
	}
}
