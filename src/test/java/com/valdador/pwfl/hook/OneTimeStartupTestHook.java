package com.valdador.pwfl.hook;

import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.annotation.OneTime;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test data for a one-time start-up hook, found by the program's component scan on the test class path.
 */
@Hook
@OneTime(OneTimeStartupTestHook.KEY)
public class OneTimeStartupTestHook implements PlusworkflowStartupHook {

	static final String KEY = "test-one-time-startup-hook";
	static final AtomicInteger runs = new AtomicInteger();

	@Override
	public void startup() {
		runs.incrementAndGet();
	}
}
