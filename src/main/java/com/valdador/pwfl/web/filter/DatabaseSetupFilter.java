/*
 * Blocks normal use of the application while an embedded database is present and first-run setup
 * is not recorded. Until then, every request is forwarded to the database configuration page.
 * InitDatabaseController provides the two POST endpoints that finish setup: keep the embedded
 * database, or store a tested standalone connection in the file-based database config. Both
 * endpoints write the SETUP_COMPLETED key that the filter checks. After that, the filter passes
 * requests through. DatabaseValidation reports the outcome of the standalone choice.
 */
package com.valdador.pwfl.web.filter;

import com.google.common.base.Preconditions;
import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.strategy.file.FileBasedDatabaseProperties;
import com.valdador.pwfl.config.properties.PropertiesStore;
import com.valdador.pwfl.core.RestartService;
import com.valdador.pwfl.database.support.DatabaseTester;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public class DatabaseSetupFilter implements Filter {

	private static final String SETUP_COMPLETED = "embedded_db_setup_completed";
	private PropertiesStore propertiesStore;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Resolved lazily on the first request, not in init.
		if (propertiesStore == null) {
			propertiesStore = SpringContext.getBean(PropertiesStore.class);
		}
		// Forwarding replaces the chain, so no other handler sees the request until the marker key
		// exists.
		if (PlusWorkflowListener.embeddedDatabase.isPresent() && !propertiesStore.contains(SETUP_COMPLETED)) {
			request.getRequestDispatcher("/DatabaseConfig.do").forward(request, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
	public void destroy() {}

	@Controller
	@RequiredArgsConstructor(onConstructor = @__(@Autowired))
	@RequestMapping(value = "init/database", method = RequestMethod.POST)
	public static class InitDatabaseController {

		private final Config config;
		private final RestartService restartService;
		private final PropertiesStore propertiesStore;

		@ResponseBody
		@RequestMapping("embedded")
		public void useEmbedded() {
			// Each checkState throws IllegalStateException when there is no embedded database or
			// setup is already recorded, so either endpoint succeeds at most once.
			Preconditions.checkState(PlusWorkflowListener.embeddedDatabase.isPresent());
			Preconditions.checkState(!propertiesStore.contains(SETUP_COMPLETED));
			markSetupCompleted();
		}

		@ResponseBody
		@RequestMapping("standalone")
		public DatabaseValidation useStandalone(@RequestBody DatabaseConfig.Connection connection) {
			Preconditions.checkState(PlusWorkflowListener.embeddedDatabase.isPresent());
			Preconditions.checkState(!propertiesStore.contains(SETUP_COMPLETED));
			// An unreachable connection returns invalid (false, false) and leaves both the
			// configuration and the marker untouched.
			if (!DatabaseTester.testDatabaseConnection(connection)) {
				return DatabaseValidation.invalid();
			}
			DatabaseProperties properties = config.getDatabaseProperties();
			// Only file-based database properties can be rewritten here; any other kind fails with
			// IllegalStateException.
			Preconditions.checkState(properties instanceof FileBasedDatabaseProperties);
			FileBasedDatabaseProperties fileBasedDatabaseProperties = (FileBasedDatabaseProperties) properties;
			fileBasedDatabaseProperties.updateConfig(config -> config.withConnection(connection));
			// The marker is set only after the new connection has been written.
			markSetupCompleted();

			// Both outcomes count as success; restarting only tells the client whether an
			// asynchronous restart was started.
			if (restartService.isRestartSupported()) {
				restartService.restartAsync();
				return DatabaseValidation.restarting();
			} else {
				return DatabaseValidation.notRestarting();
			}
		}

		private void markSetupCompleted() {
			// The filter checks only whether the key exists, so its value does not matter.
			// deleteQuietly does not throw when the bundled mark file is absent.
			propertiesStore.set(SETUP_COMPLETED, "true");
			FileUtils.deleteQuietly(config.getHomeDirectory().path(PlusWorkflowListener.BUNDLED_MARK).toFile());
		}
	}

	/**
	 * Lombok makes the fields final with getters; the factories cover the three outcomes as
	 * (success, restarting).
	 */
	@Value
	public static class DatabaseValidation {
		boolean success;
		boolean restarting;

		public static DatabaseValidation invalid() {
			return new DatabaseValidation(false, false);
		}

		public static DatabaseValidation restarting() {
			return new DatabaseValidation(true, true);
		}

		public static DatabaseValidation notRestarting() {
			return new DatabaseValidation(true, false);
		}
	}
}
