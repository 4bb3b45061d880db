/*
 * Starts a process and saves a view over it through SearchTestBase helpers. It then calls
 * ExtendedViewEvaluator while a request context is bound to the thread, and checks that the only
 * row is the started process at its "register" activity.
 */
package com.valdador.pwfl.workflow.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.search.SearchTestBase;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Evaluating a saved view: the program's view evaluator (as the search actions call it, for the user of the
 * request) gives the view's rows.
 */
class ViewEvaluatorTest extends SearchTestBase {

	@Test
	void savedViewIsEvaluatedForTheUser() throws Exception {
		String processId = startedProcess();
		long viewId = saveView(processId, "evaluated view", true);
		// The evaluate call takes no user argument, so the user is supplied as the "username"
		// session attribute of a request bound to this thread.
		RequestContextHolder.setRequestAttributes(new SessionOf("admin"));
		try {
			ViewResult result = SpringContext.getBean(ExtendedViewEvaluator.class).evaluate(viewId, 0, 10, null,
					new ArrayList<>(), false);
			// On a wrong count, the evaluator's failure message is shown, which tells an empty
			// result apart from a failed evaluation.
			assertEquals(1, result.getRows().getTotal(), String.valueOf(result.getFailureMessage()));
			ViewResultRow row = result.getRows().getData().get(0);
			assertEquals(processId, row.getProcessId());
			assertEquals("register", row.getActivityDefId());
		} finally {
			// Done in finally so the thread-bound attributes never stay behind for later tests on
			// the same thread.
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/** The session of a request made by the user. */
	private static final class SessionOf implements RequestAttributes {
		/**
		 * A single map stands for the whole session; every scope writes into it.
		 */
		private final Map<String, Object> session = new HashMap<>();

		SessionOf(String userName) {
			session.put("username", userName);
		}

		@Override
		public Object getAttribute(String name, int scope) {
			// Only session-scope lookups are answered; a request-scope lookup gives null even for
			// a name that was set.
			return scope == SCOPE_SESSION ? session.get(name) : null;
		}

		@Override
		public void setAttribute(String name, Object value, int scope) {
			// The scope is ignored, so a request-scope attribute set here also becomes visible as
			// a session attribute.
			session.put(name, value);
		}

		@Override
		public void removeAttribute(String name, int scope) {
			session.remove(name);
		}

		@Override
		public String[] getAttributeNames(int scope) {
			return session.keySet().toArray(new String[0]);
		}

		@Override
		public void registerDestructionCallback(String name, Runnable callback, int scope) {
		}

		@Override
		public Object resolveReference(String key) {
			return null;
		}

		@Override
		public String getSessionId() {
			return "test";
		}

		@Override
		public Object getSessionMutex() {
			// The session map itself serves as the mutex that callers synchronise on.
			return session;
		}
	}
}
