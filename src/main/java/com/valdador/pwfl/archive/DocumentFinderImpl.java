/*
 * Reads documents with native SQL against the per-class index tables through the current Hibernate
 * session. Filtered searches turn each IndexFilter into an SQL condition with named parameters,
 * count the matches, then fetch a sorted page joined to the file and version tables. Each row
 * becomes a WfDocument with its file loaded and one IndexInfo per class index. Process and
 * activity lookups start from files found by FileFinder and map them back to documents, using the
 * newest file of a version for older files.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Documents read with SQL from the index tables through the current Hibernate session.
 */
@Service("documentFinder")
@Transactional
public class DocumentFinderImpl implements DocumentFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private DocumentClassDao docClassDao;

	@Autowired
	private WfFileDao fileDao;

	@Autowired
	private FileFinder fileFinder;

	protected Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		return findOne(documentClassId, "d.id = :id", "id", documentId);
	}

	@Override
	public WfDocument findByFileId(Long fileId, Long documentClassId) {
		return findOne(documentClassId, "d.fileid = :fileId", "fileId", fileId);
	}

	/**
	 * Returns null for an unknown class or a null value; with no paging, the first row in d.id
	 * order is taken.
	 */
	private WfDocument findOne(Long documentClassId, String where, String param, Long value) {
		DocumentClass dc = docClassDao.get(documentClassId, "indexes");
		if (dc == null || value == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<>();
		params.put(param, value);
		List<WfDocument> docs = query(dc, where, params, null, null, null);
		return docs.isEmpty() ? null : docs.get(0);
	}

	@Override
	public WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilters) {
		// Asking for two rows is enough to tell a single match from several; zero or two matches
		// give null.
		List<WfDocument> docs = findByIndexes(documentClassId, indexFilters, null, 0, 2).getData();
		return docs.size() == 1 ? docs.get(0) : null;
	}

	@Override
	public CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters,
			Integer start, Integer limit, String... joins) {
		DocumentClass dc = docClassDao.get(documentClassId, "indexes");
		if (dc == null) {
			return new CountedResult<>(0L, new ArrayList<>());
		}
		Map<Long, IndexType> types = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		Map<String, Object> params = new HashMap<>();
		// Starting from 1 = 1 lets every filter be appended with and, and an empty filter list
		// matches all rows.
		StringBuilder where = new StringBuilder("1 = 1");
		if (indexFilters != null) {
			// Each filter writes its condition against alias d, adds its parameters to params and
			// receives the class's index types.
			for (IndexFilter filter : indexFilters) {
				where.append(" and ").append(filter.toSql("d", params, types));
			}
		}
		// The count uses the same conditions without paging, so total counts all matches while the
		// list holds only the page.
		long total = count(dc, where.toString(), params);
		List<WfDocument> docs = query(dc, where.toString(), params, sorters, start, limit, joins);
		return new CountedResult<>(total, docs);
	}

	@Override
	public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start,
			Integer limit, String... joins) {
		return findByIndexes(documentClassId, toFilters(indexes), sorters, start, limit, joins);
	}

	private static List<IndexFilter> toFilters(Map<Long, Object> indexes) {
		List<IndexFilter> filters = new ArrayList<>();
		if (indexes != null) {
			indexes.forEach((id, value) -> filters.add(new SimpleIndexFilter(id, value)));
		}
		return filters;
	}

	@Override
	public CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<IndexFilter> indexFilters,
			List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		String right = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).read().build();
		// Without the read right on the class the user gets an empty result with a count of 0, not
		// an error.
		if (!Authorization.hasFullOrPartialRight(right, username)) {
			return new CountedResult<>(0L, new ArrayList<>());
		}
		return findByIndexes(documentClassId, indexFilters, sorters, start, limit, joins);
	}

	@Override
	public CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, Map<Long, Object> indexes,
			List<Sorter> sorters, Integer start, Integer limit, String... joins) {
		return findByIndexesForUser(username, documentClassId, toFilters(indexes), sorters, start, limit, joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins) {
		return convertFilesToDocuments(fileFinder.getDocumentsFromActivity(processId, activityId, joins), joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromProcess(String processId, String... joins) {
		return convertFilesToDocuments(fileFinder.getDocumentsFromProcess(processId, joins), joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins) {
		List<WfDocument> result = new ArrayList<>();
		for (WfDocument doc : getDocumentsFromProcess(processId, joins)) {
			DocumentClass dc = docClassDao.get(doc.getDocumentClassId());
			// The class is loaded for each document and its name compared exactly.
			if (dc != null && dc.getName().equals(docClassName)) {
				result.add(doc);
			}
		}
		return result;
	}

	@Override
	public List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins) {
		Map<Long, WfDocument> docs = new LinkedHashMap<>();
		for (Activity activity : FinderFactory.getActivityFinder().findOpenedActivities(processId)) {
			for (WfDocument doc : getDocumentsFromActivity(processId, activity.getActivityId(), joins)) {
				// A file found in several opened activities is kept once, from the first activity
				// that lists it.
				docs.putIfAbsent(doc.getFile().getId(), doc);
			}
		}
		return new ArrayList<>(docs.values());
	}

	@Override
	public List<WfDocument> findExpiredDocuments() {
		List<WfDocument> result = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		// One current time serves every class, and each class is searched in its own table.
		params.put("now", new Date());
		for (DocumentClass dc : docClassDao.getAll("indexes")) {
			result.addAll(query(dc, "d.expiretion_date < :now", params, null, null, null));
		}
		return result;
	}

	/** The documents of the files (a file of an older version gives its document too); files without one are left out. */
	protected List<WfDocument> convertFilesToDocuments(List<WfFile> files, String... joins) {
		List<WfDocument> docs = new ArrayList<>();
		for (WfFile file : files) {
			if (file == null || file.getDocumentClass() == null) {
				continue;
			}
			Long docClassId = file.getDocumentClass().getId();
			// A file with no row of its own may be an older version; then the row of its version's
			// newest file is used. Example: older file 10 with newest file 12 gets the index
			// values of file 12's row but keeps file 10.
			WfDocument doc = findByFileId(file.getId(), docClassId);
			if (doc == null) {
				WfFile stored = fileDao.get(file.getId(), "version.newestFile");
				if (stored != null && stored.getVersion() != null && stored.getVersion().getNewestFile() != null) {
					doc = findByFileId(stored.getVersion().getNewestFile().getId(), docClassId);
				}
				if (doc != null) {
					// the document as it was in this version's file
					doc.setFile(file);
				}
			}
			if (doc != null) {
				// The requested associations are initialised on the document's file, including a
				// file set above.
				JoinInitializer.initialize(doc.getFile(), joins);
				docs.add(doc);
			}
		}
		return docs;
	}

	private long count(DocumentClass dc, String where, Map<String, Object> params) {
		NativeQuery<?> query = getSession().createNativeQuery("select count(*) from " + DocumentClassDao.getIndexTableName(dc.getId())
				+ " d where " + where);
		params.forEach(query::setParameter);
		// count(*) is read through Number because the driver decides its numeric type.
		return ((Number) query.uniqueResult()).longValue();
	}

	@SuppressWarnings("unchecked")
	private List<WfDocument> query(DocumentClass dc, String where, Map<String, Object> params, List<Sorter> sorters, Integer start,
			Integer limit, String... joins) {
		Session session = getSession();
		// Flushing first makes pending entity changes visible to the native SQL.
		session.flush();
		StringBuilder sql = new StringBuilder("select d.* from " + DocumentClassDao.getIndexTableName(dc.getId())
				+ " d join pm_files f on f.id = d.fileid join pm_file_versions v on v.fileid = f.id where " + where);
		sql.append(orderBy(dc, sorters));
		NativeQuery<?> query = session.createNativeQuery(sql.toString());
		params.forEach(query::setParameter);
		// A null or non-positive start reads from the first row; a null or non-positive limit, or
		// Integer.MAX_VALUE, sets no maximum.
		if (start != null && start > 0) {
			query.setFirstResult(start);
		}
		if (limit != null && limit > 0 && limit < Integer.MAX_VALUE) {
			query.setMaxResults(limit);
		}
		query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
		List<WfDocument> docs = new ArrayList<>();
		for (Map<String, Object> row : (List<Map<String, Object>>) query.list()) {
			docs.add(toDocument(dc, row, joins));
		}
		return docs;
	}

	/** Sort keys: an index column (idx000<id>), a column of the index table, or file_date, org_name, version. */
	private static String orderBy(DocumentClass dc, List<Sorter> sorters) {
		List<String> parts = new ArrayList<>();
		if (sorters != null) {
			for (Sorter sorter : sorters) {
				String column = sortColumn(dc, sorter.getProperty());
				if (column != null) {
					parts.add(column + (sorter.getDirection() == SortDirection.DESC ? " desc" : " asc"));
				}
			}
		}
		// d.id asc always comes last, so rows with equal sort values keep a fixed order across
		// pages; example: property 5 with DESC gives order by d.idx0005 desc, d.id asc.
		parts.add("d.id asc");
		return " order by " + String.join(", ", parts);
	}

	private static String sortColumn(DocumentClass dc, String property) {
		if (StringUtils.isBlank(property)) {
			return null;
		}
		for (DocumentClassIndex index : dc.getIndexes()) {
			// An index matches by its column name, ignoring case, or by its id as text; a property
			// that names no index and no known column is left out of the sort.
			if (index.getColumnName().equalsIgnoreCase(property) || String.valueOf(index.getId()).equals(property)) {
				return "d." + index.getColumnName();
			}
		}
		switch (property) {
			case "id":
				return "d.id";
			case "fileDate":
			case "file_date":
				return "f.file_date";
			case "fileName":
			case "org_name":
				return "f.org_name";
			case "version":
				return "v.version";
			default:
				return null;
		}
	}

	private WfDocument toDocument(DocumentClass dc, Map<String, Object> row, String... joins) {
		WfDocument doc = new WfDocument();
		// Ids are read through Number because the driver decides the numeric type of bigint
		// columns.
		doc.setId(((Number) row.get("id")).longValue());
		doc.setDocumentClassId(dc.getId());
		// Each row loads its file separately with the requested joins.
		WfFile file = fileDao.get(((Number) row.get("fileid")).longValue(), joins);
		doc.setFile(file);
		for (DocumentClassIndex index : dc.getIndexes()) {
			// Every index of the class gets an IndexInfo, with a null value where the column is
			// empty.
			doc.getIndexes().add(new IndexInfo(index.getId(), index.getName(), row.get(index.getColumnName()), index.getType()));
		}
		return doc;
	}
}
