package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.internal.ActivityDocumentDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.standin.Tx;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The attachments of archive files to processes and their activities.
 */
@Service
@Transactional
public class ActivityDocumentService {

	@Autowired
	private ActivityDocumentDao dao;

	public void save(ActivityDocument document) {
		dao.save(document);
	}

	public void update(ActivityDocument document) {
		dao.update(document);
	}

	/** Every attachment of the file. */
	public List<ActivityDocument> getActivityDocuments(Long fileId) {
		return dao.findByFile(fileId);
	}

	/** The files attached to the activity or to its whole process (all of the process when activityId is blank). */
	public List<ActivityDocument> getActivityDocuments(String processId, String activityId, String... joins) {
		return dao.findByActivity(processId, activityId, joins);
	}

	/** The attachment of the file to the activity, or null. */
	public ActivityDocument getActivityDocument(Long fileId, String activityId) {
		return dao.findByFileAndActivity(fileId, activityId);
	}

	/** The attachment of the file to the process itself (no activity), or null. */
	public ActivityDocument getOnlyProcessDocument(Long fileId, String processId) {
		return dao.findProcessOnly(fileId, processId);
	}

	/**
	 * Attaches to the activity just created in the engine transaction st every file attached to one of the
	 * previous activities (stored ones and those queued in st). The activity is not committed yet, so the
	 * attachments are queued on st and saved when it commits.
	 */
	public void rewriteProcessDocuments(String processId, String activityId, List<String> previousActivityIds, SharkTransaction st) {
		if (previousActivityIds == null || previousActivityIds.isEmpty()) {
			return;
		}
		Set<Long> fileIds = new LinkedHashSet<>();
		List<ActivityDocumentDo> copies = new ArrayList<>();
		Date now = new Date();
		for (Object[] row : dao.findIdsByActivities(processId, previousActivityIds)) {
			if (fileIds.add((Long) row[0])) {
				copies.add(new ActivityDocumentDo(processId, activityId, (Long) row[2], (Long) row[0], (Long) row[1], now, false));
			}
		}
		if (st instanceof ExtendedSharkTransaction) {
			for (ActivityDocumentDo queued : ((ExtendedSharkTransaction) st).getEntities(ActivityDocumentDo.class)) {
				if (processId.equals(queued.getProcessId()) && previousActivityIds.contains(queued.getActivityId())
						&& fileIds.add(queued.getFileId())) {
					copies.add(new ActivityDocumentDo(processId, activityId, queued.getUserId(), queued.getFileId(),
							queued.getFileVersionId(), now, false));
				}
			}
		}
		if (copies.isEmpty()) {
			return;
		}
		Long[] objectIds = findActivityObjectIds(st, activityId);
		for (ActivityDocumentDo copy : copies) {
			copy.setActId(objectIds[0]);
			copy.setProcId(objectIds[1]);
			if (st instanceof ExtendedSharkTransaction) {
				((ExtendedSharkTransaction) st).addEntity(copy);
			} else {
				dao.saveRow(copy);
			}
		}
	}

	/** Object ids of the activity and its process, read in the engine transaction that sees the new activity. */
	private Long[] findActivityObjectIds(SharkTransaction st, String activityId) {
		try {
			Connection connection = ((Tx) st).connection();
			try (PreparedStatement statement = connection.prepareStatement("SELECT objectid, process FROM activities WHERE id = ?")) {
				statement.setString(1, activityId);
				try (ResultSet result = statement.executeQuery()) {
					if (!result.next()) {
						throw new ServiceException("Activity [" + activityId + "] can not be found.");
					}
					return new Long[] { result.getLong(1), result.getLong(2) };
				}
			}
		} catch (SQLException e) {
			throw new ServiceException(e);
		}
	}
}
