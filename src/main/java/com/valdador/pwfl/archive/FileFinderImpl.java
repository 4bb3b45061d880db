/*
 * Answers file lookups from two stores: the per-class index tables, read with native SQL that
 * yields file ids later loaded one by one through the file DAO, and the ActivityDocument and
 * WfFileVersion mappings, read with HQL. Every method runs in the transaction the class annotation
 * opens, so associations named in joins are initialized while the session is still open.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("fileFinder")
@Transactional
public class FileFinderImpl implements FileFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private WfFileDao fileDao;

	@Autowired
	private DocumentClassDao docClassDao;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public WfFile get(Long id, String... joins) {
		return fileDao.get(id, joins);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId) {
		DocumentClass dc = docClassDao.get(docClassId, "indexes");
		Map<Long, IndexType> types = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		// The always-true 1 = 1 lets each condition start with and; an empty map therefore returns
		// every row of the class's index table.
		StringBuilder sql = new StringBuilder("select d.fileid from " + DocumentClassDao.getIndexTableName(docClassId) + " d where 1 = 1");
		for (Map.Entry<Long, Object> entry : indexes.entrySet()) {
			// Index columns are named idx000 followed by the index id and each non-null value gets
			// a parameter val plus the id, so {5: "abc", 7: null} adds d.idx0005 = :val5 and
			// d.idx0007 is null.
			sql.append(" and d.idx000").append(entry.getKey());
			sql.append(entry.getValue() == null ? " is null" : " = :val" + entry.getKey());
		}
		Session session = getSession();
		// Writes pending entity changes first so the native query sees index rows changed earlier
		// in the same transaction.
		session.flush();
		NativeQuery<?> query = session.createNativeQuery(sql.toString());
		for (Map.Entry<Long, Object> entry : indexes.entrySet()) {
			// Null values were written as is null and have nothing to bind; the others are
			// converted with the type of their index.
			if (entry.getValue() != null) {
				IndexType type = types.get(entry.getKey());
				query.setParameter("val" + entry.getKey(), DocumentIndexQueryUtils.toJdbcValue(type, entry.getValue()),
						DocumentIndexQueryUtils.hibernateType(type));
			}
		}
		query.addScalar("fileid", StandardBasicTypes.LONG);
		List<WfFile> files = new ArrayList<>();
		// Ids whose file row cannot be loaded are skipped, so the list can be shorter than the
		// matching rows.
		for (Long fileId : (List<Long>) query.list()) {
			WfFile file = fileDao.get(fileId);
			if (file != null) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Shared filter: attachments to the process whose task is the given one, plus attachments with
	 * no task, which the left join leaves as null.
	 */
	private static final String ACTIVITY_FILES = "from ActivityDocument ad left join ad.activity a"
			+ " where ad.process.processId = :processId and (a is null or a.activityId = :activityId)";

	@Override
	public List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... joins) {
		List<WfFile> files = getSession().createQuery("select distinct ad.file " + ACTIVITY_FILES, WfFile.class)
				.setParameter("processId", processId).setParameter("activityId", activityId).list();
		// Initializes the requested associations while the session is still open.
		files.forEach(file -> JoinInitializer.initialize(file, joins));
		return files;
	}

	@Override
	public Long getDocumentsFromActivityCount(String processId, String activityId) {
		// Counts distinct file ids under the same filter, so the number matches the size of
		// getDocumentsFromActivity's list.
		return getSession().createQuery("select count(distinct ad.file.id) " + ACTIVITY_FILES, Long.class)
				.setParameter("processId", processId).setParameter("activityId", activityId).uniqueResult();
	}

	@Override
	public List<WfFile> getDocumentsFromProcess(String processId, String... joins) {
		// No task filter here: attachments to the process and to any of its tasks, each file once.
		List<WfFile> files = getSession().createQuery("select distinct ad.file from ActivityDocument ad where ad.process.processId = :processId",
				WfFile.class).setParameter("processId", processId).list();
		files.forEach(file -> JoinInitializer.initialize(file, joins));
		return files;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<WfFile> getAllDocumentsFromDocumentClass(String docClassId) {
		// Text that is not a number throws NumberFormatException.
		Long id = Long.valueOf(docClassId);
		// Rows come in index row id order; ids without a loadable file are dropped as in
		// findByIndexes.
		List<Long> fileIds = getSession().createNativeQuery("select fileid from " + DocumentClassDao.getIndexTableName(id) + " order by id")
				.addScalar("fileid", StandardBasicTypes.LONG).list();
		List<WfFile> files = new ArrayList<>();
		for (Long fileId : fileIds) {
			WfFile file = fileDao.get(fileId);
			if (file != null) {
				files.add(file);
			}
		}
		return files;
	}

	@Override
	public List<WfFileVersion> getAllVersionsForFile(Long fileId) {
		WfFile file = fileDao.get(fileId, "version.newestFile", "documentClass");
		// A missing file or a file without a version row gives an empty list.
		if (file == null || file.getVersion() == null) {
			return new ArrayList<>();
		}
		// A version row without a newest file is taken to belong to the newest file itself; every
		// row pointing at that newest file is returned by version number, with file and class
		// fetched in the same query.
		WfFile newest = file.getVersion().getNewestFile() == null ? file : file.getVersion().getNewestFile();
		return getSession().createQuery("select v from WfFileVersion v join fetch v.file f left join fetch f.documentClass"
				+ " where v.newestFile.id = :newest order by v.version",
				WfFileVersion.class).setParameter("newest", newest.getId()).list();
	}
}
