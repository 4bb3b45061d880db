/*
 * Strips every "name=value" entry with a given name from the stored parameter strings of audit
 * records, as a scheduled task that cannot be cancelled. removeParamsByName runs doRemove inside
 * one Spring transaction. doRemove counts the candidate audits, scrolls through them forward-only
 * and rewrites each parameter string with a regular expression. It flushes and clears the
 * Hibernate session after every 1000 processed audits. The worker thread writes the progress field
 * and getProgress reads it.
 */
package com.valdador.pwfl.audit.scheduledTasks;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.Oracle10g;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class AuditParamRemover extends AbstractAdvancedTask {

	private QueryExecutor queryExecutor;
	/**
	 * Written by the task thread in doRemove and read through getProgress, possibly from another
	 * thread, so volatile makes each write visible to readers.
	 */
	private volatile double progress = 0; 

	public AuditParamRemover() {
		queryExecutor = ComponentFactory.getQueryExecutor();
	}

	@AdvancedTask(
		name = "AUDIT_SCHEDULED_TASK_REMOVE_PARAMS", 
		description = "AUDIT_SCHEDULED_TASK_REMOVE_PARAMS_DESCR", 
		cancelable = false,
		translator = AdvancedTask.Translator.I18N)
	public void removeParamsByName(
			@TaskParam(name = "AUDIT_SCHEDULED_TASK_PARAM_REMOVE_PARAMS",
				description = "AUDIT_SCHEDULED_TASK_PARAM_REMOVE_PARAMS_DESCR") final String name) {
		inTransaction(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				doRemove(name);
			}
		});
	}

	protected void doRemove(String name) {
		// matches the "name=value" entry together with its trailing separator
		String regexp = "(?:^|(?<=@AUDIT_PARAM@))" + Pattern.quote(name) + "=[^.]*?@AUDIT_PARAM@";
		DetachedCriteria criteria = DetachedCriteria.forClass(Audit.class).setProjection(null)
				.setResultTransformer(Criteria.ROOT_ENTITY);
		// On Oracle10g no LIKE filter is added, so every audit is counted and scanned. On other
		// databases only rows whose auditParams contain the name as a substring are read.
		if (!(NativeDatabase.getImplementation() instanceof Oracle10g)) {
			criteria.add(Restrictions.like("auditParams", "%" + name + "%"));
		}

		Session session = queryExecutor.getSession();
		long started = System.currentTimeMillis();
		taskLog.info("Task started...");
		// Counted from the same criteria as the scroll, so total matches the rows visited. When
		// total is 0 the loop body never runs, so progress is never divided by zero.
		long total = (Long) criteria.getExecutableCriteria(session).setProjection(Projections.rowCount())
				.uniqueResult();
		taskLog.info("Total audits to process: " + total);
		// A forward-only scroll with fetch size 1000 and the second-level cache ignored streams
		// the rows instead of loading them all at once.
		ScrollableResults results = criteria.getExecutableCriteria(session).setFetchSize(1000)
				.setCacheMode(CacheMode.IGNORE).setProjection(null).setResultTransformer(Criteria.ROOT_ENTITY)
				.scroll(ScrollMode.FORWARD_ONLY);
		int count = 0;
		int batchSize = 1000;
		try {
		while (results.next()) {
			Audit audit = (Audit) results.get(0);
			// count grows for each audit with non-empty parameters, whether or not it changed.
			// Audits with empty parameters are skipped, so progress can end below 1.
			if (audit != null && !StringUtils.isEmpty(audit.getAuditParams())) {
				String newAuditParams = audit.getAuditParams().replaceAll(regexp, "");
				if (!newAuditParams.equals(audit.getAuditParams())) {
					audit.setAuditParams(newAuditParams);
				}
				count++;

				// After each 1000 counted audits, flush writes the pending updates and clear
				// detaches the processed entities, which bounds session memory. Updates after the
				// last full batch are written when the transaction commits.
				if (count % batchSize == 0) {
					taskLog.info("Flushing changes after " + count + "/" + total + " audits...");
					session.flush();
					session.clear();

					// Thread.interrupted clears the interrupt flag and is only checked at batch
					// boundaries. The exception leaves the TransactionTemplate, which rolls back
					// the whole transaction, including the batches already flushed.
					if (Thread.interrupted()) {
						throw new RuntimeException("Task canceled");
					}
				}
				progress = (double)count / (double)total;
			}
		}
		} finally {
			// Closes the database cursor even when processing throws.
			results.close();
		}
		long elapsed = System.currentTimeMillis() - started;
		taskLog.info("Done in " + elapsed + " [ms]");
	}

	/**
	 * A new TransactionTemplate is built on each call. execute commits when the callback returns
	 * normally and rolls back on a runtime exception.
	 */
	private void inTransaction(TransactionCallbackWithoutResult callback) {
		TransactionTemplate tx = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		tx.execute(callback);
	}

	@Override
	public Double getProgress() {
		return progress;
	}
}
