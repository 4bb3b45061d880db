/*
 * Finds the documents of a process or an activity by combining files already stored, read through
 * FileFinder inside a Hibernate transaction, with ActivityDocumentDo entries held in the current
 * shark transaction. Each public method first narrows the shark entries to the target process and
 * activities. It then runs a TransactionTemplate on the Hibernate manager to load the stored
 * files, append any file referenced only by a kept entry, and convert the result with the
 * inherited convertFilesToDocuments.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service("sharkDocumentFinder")
public class SharkDocumentFinderImpl extends DocumentFinderImpl {
	
	@Autowired
	private QueryExecutor qe;
	
	@Autowired
	private DocumentClassIndexFinder dcis;
	
	@Autowired
	private FileFinder fileFinder;
	
	
	@Autowired
	private InternalSharkTransactionManager txManager;
	
	@Autowired
	HibernateTransactionManager htm;
	
	@SharkTransactional
	public List<WfDocument> getDocumentsFromActivity(final String processId, final String activityId, final String... joins){
		
		List<ActivityDocumentDo> docs = txManager.getSharkTransaction().getEntities(ActivityDocumentDo.class);

		List<ActivityDocumentDo> toRemove = new ArrayList<>();
		for (ActivityDocumentDo adDo : docs) {
			// An entry is kept only when its process matches and its activity id is blank or equal
			// to activityId, so a blank activity id belongs to every activity of the process.
			// Example: for activity A2 of P1, entries (P1, A2) and (P1, blank) stay, while (P1,
			// A1) and (P2, A2) are removed.
			if (!adDo.getProcessId().equals(processId) || (StringUtils.isNotBlank(adDo.getActivityId()) && !adDo.getActivityId().equals(activityId))) {				
				toRemove.add(adDo);
			}
		}
	
		// Removal is deferred until after the loop because removing inside the for-each would
		// throw ConcurrentModificationException; the list returned by getEntities is changed in
		// place.
		docs.removeAll(toRemove);
				
		TransactionTemplate tt = new TransactionTemplate(htm);
		return tt.execute(new TransactionCallback<List<WfDocument>>() {
			@Override
			public List<WfDocument> doInTransaction(TransactionStatus status) {
				List<WfFile> files  = fileFinder.getDocumentsFromActivity(processId, activityId, joins);
				mergeFiles(files, docs);
				return convertFilesToDocuments(files, joins);
			}
		});
	}
	
	@SharkTransactional
	public List<WfDocument> getDocumentsFromProcess(final String processId, final String... joins){
		
		List<Activity> acts = FinderFactory.getActivityFinder().findOpenedActivities(processId);
		
		// With no opened activity the last activity is used; if there is none either, every entry
		// of this process in the shark transaction is merged.
		if(acts.isEmpty()) {
			Activity act = FinderFactory.getActivityFinder().findLastActivity(processId);
			if(act != null) {
				acts = Arrays.asList(act);
			}
		}
		
		
		List<ActivityDocumentDo> docs = txManager.getSharkTransaction().getEntities(ActivityDocumentDo.class);

		List<ActivityDocumentDo> toRemove = new ArrayList<>();
		if(acts.isEmpty()) {
			for (ActivityDocumentDo adDo : docs) {
				if (!adDo.getProcessId().equals(processId)) {
					toRemove.add(adDo);
				}
			}
			docs.removeAll(toRemove);
		}
		if(!acts.isEmpty()) {
			
			for (ActivityDocumentDo adDo : docs) {
				boolean ok = false;
				for(Activity act : acts) {
					// An entry is kept when it matches any chosen activity: the same process id as
					// that activity and a blank or equal activity id. Example: with opened A1 and
					// A3, entries for A1, A3 or blank stay, and an entry for A2 is removed.
					if (adDo.getProcessId().equals(act.getProcessId()) && (StringUtils.isBlank(adDo.getActivityId()) || adDo.getActivityId().equals(act.getActivityId()))) {				
						ok = true;
						break;
					}
				}
			
				if(!ok) {
					toRemove.add(adDo);
				}
			}
			
			docs.removeAll(toRemove);
		}	
		
		
		TransactionTemplate tt = new TransactionTemplate(htm);
		return tt.execute(new TransactionCallback<List<WfDocument>>() {
			@Override
			public List<WfDocument> doInTransaction(TransactionStatus status) {
		
				List<WfFile> files  = fileFinder.getDocumentsFromProcess(processId, joins);
				
				mergeFiles(files, docs);
				
				return convertFilesToDocuments(files, joins);
			}
		});
	}


	// Adds files from the current shark transaction that are not yet in the list
	private void mergeFiles(List<WfFile> files, List<ActivityDocumentDo> docs) {
		// The ids of the stored files and of each file fetched below go into this set, so a file
		// referenced by several entries is fetched and added once. Example: stored ids 1 and 2
		// with entries for files 2, 3, 3 give files 1, 2, 3 after a single fetch.
		Set<Long> fileIds = new HashSet<>();
		
		for(WfFile file : files) {
			fileIds.add(file.getId());
		}
		
		for(ActivityDocumentDo add : docs) {
			if(!fileIds.contains(add.getFileId())) {
				WfFile file = fileFinder.get(add.getFileId());
				files.add(file);
				fileIds.add(file.getId());
			}
		}
		
	}
	
	
}
