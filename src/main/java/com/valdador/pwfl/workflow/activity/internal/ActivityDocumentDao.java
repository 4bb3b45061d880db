/*
 * Runs Hibernate queries over ActivityDocument, the link of a file to a process and optionally to
 * one activity of it; an attachment with no activity belongs to the whole process. Lookups go by
 * file, by process and activity, or by file together with an activity or with a process.
 * findByActivity also passes each result to the inherited initialize with the requested join
 * paths. saveRow stores an ActivityDocumentDo through the same session.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityDocument;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Queries of the attachments of files to processes and activities.
 */
@Repository
public class ActivityDocumentDao extends HibernateEditableDao<ActivityDocument, Long> {

	public List<ActivityDocument> findByFile(Long fileId) {
		return getSession().createQuery("from ActivityDocument ad where ad.file.id = :fileId", ActivityDocument.class)
				.setParameter("fileId", fileId).list();
	}

	/** The attachments of the activity and those of the whole process; with no activity id all of the process. */
	public List<ActivityDocument> findByActivity(String processId, String activityId, String... joins) {
		List<ActivityDocument> documents;
		// A blank activity id (null, empty or whitespace) returns every attachment of the process,
		// whether bound to an activity or not, oldest date first.
		if (StringUtils.isBlank(activityId)) {
			documents = getSession().createQuery("from ActivityDocument ad where ad.process.processId = :processId order by ad.date",
					ActivityDocument.class).setParameter("processId", processId).list();
		} else {
			// The left join keeps process-wide attachments (a is null) next to those of the named
			// activity; attachments of other activities of the process drop out.
			documents = getSession().createQuery("select ad from ActivityDocument ad left join ad.activity a"
					+ " where ad.process.processId = :processId and (a is null or a.activityId = :activityId) order by ad.date",
					ActivityDocument.class).setParameter("processId", processId).setParameter("activityId", activityId).list();
		}
		documents.forEach(document -> initialize(document, joins));
		return documents;
	}

	public ActivityDocument findByFileAndActivity(Long fileId, String activityId) {
		// The same file can be attached to the activity more than once; ordering by id with one
		// result returns the earliest, and null when there is none.
		return getSession().createQuery("select ad from ActivityDocument ad join ad.activity a"
				+ " where ad.file.id = :fileId and a.activityId = :activityId order by ad.id", ActivityDocument.class)
				.setParameter("fileId", fileId).setParameter("activityId", activityId).setMaxResults(1).uniqueResult();
	}

	public ActivityDocument findProcessOnly(Long fileId, String processId) {
		// Same rule for the process-wide attachment of the file: activity is null, lowest id wins,
		// null if absent.
		return getSession().createQuery("from ActivityDocument ad where ad.file.id = :fileId"
				+ " and ad.process.processId = :processId and ad.activity is null order by ad.id", ActivityDocument.class)
				.setParameter("fileId", fileId).setParameter("processId", processId).setMaxResults(1).uniqueResult();
	}

	/** File id, version id and user id of each attachment to the given activities of the process. */
	public List<Object[]> findIdsByActivities(String processId, List<String> activityIds) {
		// Each row is {file id, version id, user objectId}, ordered by attachment id; the inner
		// join leaves process-wide attachments out.
		return getSession().createQuery("select ad.file.id, ad.version.id, ad.user.objectId from ActivityDocument ad join ad.activity a"
				+ " where ad.process.processId = :processId and a.activityId in (:activityIds) order by ad.id", Object[].class)
				.setParameter("processId", processId).setParameterList("activityIds", activityIds).list();
	}

	public void saveRow(ActivityDocumentDo row) {
		getSession().save(row);
	}
}
