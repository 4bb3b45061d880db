/*
 * Reads and changes archive files across three stores kept in step: pm_files rows, version rows in
 * pm_file_versions that chain the files of one document through parent and newest file, and the
 * per-class index table whose single row per document holds the newest file's id. Index changes,
 * version joins and deletes mix entity changes with native SQL, so each flushes the session before
 * its native statements and refreshes or evicts entities those statements changed. Check-out state
 * lives on the file's version row, storing new files and versions is left to FileSaver, and the
 * actions offered to a user follow the class's read, modify and delete rights.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("fileService")
@Transactional
public class FileServiceImpl implements FileService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private WfFileDao fileDao;

	@Autowired
	private WfFileVersionDao versionDao;

	@Autowired
	private DocumentClassDao docClassDao;

	@Autowired
	private FileFinder fileFinder;

	/**
	 * Lazy: Spring injects a proxy and resolves the real bean on its first call.
	 */
	@Autowired
	@Lazy
	private FileSaver fileSaver;

	/**
	 * Also a lazy proxy; in this class it is used only for executePatterns.
	 */
	@Autowired
	@Lazy
	private DocumentClassService documentClassService;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public WfFile getFile(Long fileId, String... joins) {
		return fileDao.get(fileId, joins);
	}

	@Override
	public void updateFile(WfFile file) {
		fileDao.merge(file);
	}

	@Override
	public WfFileVersion getVersionForFile(Long fileId) {
		// Null both when the file does not exist and when it has no version row.
		WfFile file = fileDao.get(fileId, "version.newestFile", "version.parentFile");
		return file == null ? null : file.getVersion();
	}

	@Override
	public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, Long docClassId) {
		return convertIndexTypes(indexes, docClassId, false);
	}

	@Override
	public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, Long docClassId, boolean skipUnknown) {
		Map<Long, Object> result = new LinkedHashMap<>();
		// A null map gives an empty result without looking up the class; the LinkedHashMap keeps
		// the caller's order.
		if (indexes == null) {
			return result;
		}
		DocumentClass dc = docClassDao.get(docClassId, "indexes");
		if (dc == null) {
			throw new IllegalArgumentException("Nie znaleziono klasy dokumentów o id: " + docClassId);
		}
		Map<Long, IndexType> types = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		for (Map.Entry<Long, Object> entry : indexes.entrySet()) {
			IndexType type = types.get(entry.getKey());
			// Ids that are not indexes of the class are dropped with skipUnknown and refused
			// otherwise.
			if (type == null) {
				if (skipUnknown) {
					continue;
				}
				throw new IllegalArgumentException("Indeks " + entry.getKey() + " nie należy do klasy dokumentów " + dc.getName());
			}
			// Any runtime failure of the conversion becomes an IllegalArgumentException naming the
			// index id and the value.
			try {
				result.put(entry.getKey(), DocumentIndexQueryUtils.toJdbcValue(type, entry.getValue()));
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Niepoprawna wartość indeksu " + entry.getKey() + ": " + entry.getValue(), e);
			}
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<Long, Object> getFileIndexes(Long fileId, Long docClassId) {
		DocumentClass dc = docClassDao.get(docClassId, "indexes");
		Map<Long, Object> result = new LinkedHashMap<>();
		NativeQuery<?> query = getSession().createNativeQuery("select * from " + DocumentClassDao.getIndexTableName(docClassId) + " where fileid = :fileId");
		// The index row holds the newest file's id, so an older version is looked up through its
		// newest file.
		query.setParameter("fileId", newestFileId(fileId));
		query.setResultTransformer(org.hibernate.transform.AliasToEntityMapResultTransformer.INSTANCE);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) query.list();
		// No index row gives an empty map; otherwise only the first row is read.
		if (rows.isEmpty()) {
			return result;
		}
		Map<String, Object> row = rows.get(0);
		// Each of the class's indexes is read by its column name, so indexes without a value still
		// appear, mapped to null.
		for (DocumentClassIndex index : dc.getIndexes()) {
			result.put(index.getId(), row.get(index.getColumnName()));
		}
		return result;
	}

	/** The newest file of the file's version chain (the file whose id the index row holds). */
	private Long newestFileId(Long fileId) {
		WfFileVersion version = getVersionForFile(fileId);
		// Falls back to the id itself when there is no version row or no newest file.
		return version == null || version.getNewestFile() == null ? fileId : version.getNewestFile().getId();
	}

	@Override
	public void changeFileIndexes(Long fileId, Map<Long, Object> indexes) {
		changeFileIndexesWithResult(fileId, indexes, false);
	}

	@Override
	public boolean changeFileIndexesWithResult(Long fileId, Map<Long, Object> indexes, boolean asNewVersionIfPossible) {
		WfFile file = fileDao.get(fileId, "documentClass", "version");
		if (file == null) {
			throw new ServiceException("Nie znaleziono pliku o id: " + fileId);
		}
		Long docClassId = file.getDocumentClass().getId();
		// Unknown index ids are dropped, then the values go through the class's patterns before
		// they are compared or stored.
		Map<Long, Object> values = documentClassService.executePatterns(convertIndexTypes(indexes, docClassId, true));
		Long newestId = newestFileId(fileId);
		// Joining happens only when exactly one other document has all these values, after the
		// file's own row is removed from the matches; with none or two other matches the values
		// are written to the file's own row instead.
		if (asNewVersionIfPossible && !values.isEmpty()) {
			List<WfFile> same = fileFinder.findByIndexes(values, docClassId);
			same.removeIf(other -> other.getId().equals(newestId));
			if (same.size() == 1) {
				joinAsNewVersion(fileDao.get(newestId, "version"), same.get(0), docClassId);
				return true;
			}
		}
		// Nothing left to write, for example when every id was unknown to the class.
		if (values.isEmpty()) {
			return false;
		}
		DocumentClass dc = docClassDao.get(docClassId, "indexes");
		StringBuilder sql = new StringBuilder("update " + DocumentClassDao.getIndexTableName(docClassId) + " set ");
		boolean first = true;
		for (Long indexId : values.keySet()) {
			// One assignment per value: ids 3 and 7 give idx0003 = :val3, idx0007 = :val7.
			sql.append(first ? "" : ", ").append("idx000").append(indexId).append(" = :val").append(indexId);
			first = false;
		}
		sql.append(" where fileid = :fileId");
		Session session = getSession();
		// Entity changes are flushed before the native update runs.
		session.flush();
		NativeQuery<?> query = session.createNativeQuery(sql.toString());
		DocumentIndexQueryUtils.setIdxParams(query, values, DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes()));
		// The update targets the newest file's id, which the document's only index row holds.
		query.setParameter("fileId", newestId);
		query.executeUpdate();
		// False also when the values were written; true reports only a join.
		return false;
	}

	/**
	 * The file's document (its index row and chain) goes away and the file becomes the newest
	 * version of the parent's document.
	 */
	private void joinAsNewVersion(WfFile file, WfFile parent, Long docClassId) {
		Session session = getSession();
		session.flush();
		String table = DocumentClassDao.getIndexTableName(docClassId);
		// The file's own index row goes first because the update below gives the parent's row the
		// file's id, and keeping both would leave two rows for one file.
		session.createNativeQuery("delete from " + table + " where fileid = :fileId").setParameter("fileId", file.getId()).executeUpdate();
		WfFileVersion parentVersion = parent.getVersion();
		// The parent stops being current with a replace date, and the file's row points to it with
		// a number one higher: a parent at 3 gives 4, a parent without a number counts as 1 so the
		// file becomes 2.
		parentVersion.setReplaceDate(new Date());
		WfFileVersion version = file.getVersion();
		version.setParentFile(parent);
		version.setVersion((parentVersion.getVersion() == null ? 1 : parentVersion.getVersion()) + 1);
		version.setNewestFile(file);
		// Writes these entity changes before the native updates below touch the same rows.
		session.flush();
		// The document's index row moves from the parent to the file, and every version row whose
		// newest file was the parent now names the file.
		session.createNativeQuery("update " + table + " set fileid = :newFileId where fileid = :oldFileId")
				.setParameter("newFileId", file.getId()).setParameter("oldFileId", parent.getId()).executeUpdate();
		session.createNativeQuery("update pm_file_versions set newest_fileid = :newFileId where newest_fileid = :oldFileId")
				.setParameter("newFileId", file.getId()).setParameter("oldFileId", parent.getId()).executeUpdate();
		// Reloads the parent's version row, which the native update changed behind the session.
		session.refresh(parentVersion);
	}

	@Override
	public void checkOut(Long fileId, String userName) {
		WfFileVersion version = getVersionForFile(fileId);
		if (version == null) {
			throw new ServiceException("Nie znaleziono pliku o id: " + fileId);
		}
		// Any existing check-out blocks another, even by the same user; state, user and date are
		// kept on the version row.
		if (WfFileVersion.State.STATE_EDIT.toString().equals(version.getState())) {
			throw new ServiceException("Plik jest już pobrany do edycji przez użytkownika " + version.getCheckOutUserName());
		}
		version.setState(WfFileVersion.State.STATE_EDIT.toString());
		version.setCheckOutUserName(userName);
		version.setCheckOutDate(new Date());
		versionDao.update(version);
	}

	@Override
	public void cancelCheckOut(Long fileId) {
		WfFileVersion version = getVersionForFile(fileId);
		if (version == null) {
			throw new ServiceException("Nie znaleziono pliku o id: " + fileId);
		}
		// Resets the row whatever its state and whoever checked it out.
		version.setState(WfFileVersion.State.STATE_READY.toString());
		version.setCheckOutUserName(null);
		version.setCheckOutDate(null);
		versionDao.update(version);
	}

	@Override
	public Long checkIn(DocumentDefinition definition, Long parentFileId, String comment) throws Exception {
		return fileSaver.checkIn(definition, parentFileId, comment);
	}

	@Override
	public void deleteFile(Long fileId) {
		WfFile file = fileDao.get(fileId, "documentClass", "version.parentFile", "version.newestFile");
		if (file == null) {
			throw new ServiceException("Nie znaleziono pliku o id: " + fileId);
		}
		Session session = getSession();
		// Pending entity changes are flushed before the native statements below.
		session.flush();
		Long docClassId = file.getDocumentClass().getId();
		String table = DocumentClassDao.getIndexTableName(docClassId);
		WfFileVersion version = file.getVersion();
		WfFile parent = version == null ? null : version.getParentFile();
		// A file with no version row or no newest file counts as the newest; only the newest file
		// owns the document's index row.
		boolean newest = version == null || version.getNewestFile() == null || version.getNewestFile().getId().equals(fileId);
		if (newest && parent != null) {
			// the previous version becomes the document's file again
			session.createNativeQuery("update " + table + " set fileid = :parentId where fileid = :fileId")
					.setParameter("parentId", parent.getId()).setParameter("fileId", fileId).executeUpdate();
			session.createNativeQuery("update pm_file_versions set newest_fileid = :parentId where newest_fileid = :fileId")
					.setParameter("parentId", parent.getId()).setParameter("fileId", fileId).executeUpdate();
			// Clears the parent's replace date so it reads as current again.
			session.createNativeQuery("update pm_file_versions set replace_date = null where fileid = :parentId")
					.setParameter("parentId", parent.getId()).executeUpdate();
		} else if (newest) {
			session.createNativeQuery("delete from " + table + " where fileid = :fileId").setParameter("fileId", fileId).executeUpdate();
		}
		// a later version that pointed to this one continues from its parent
		session.createNativeQuery("update pm_file_versions set parent_fileid = :parentId where parent_fileid = :fileId")
				.setParameter("parentId", parent == null ? null : parent.getId(), org.hibernate.type.StandardBasicTypes.LONG)
				.setParameter("fileId", fileId).executeUpdate();
		// Rows that refer to the file, its attachments and its version row, are removed before its
		// pm_files row.
		session.createQuery("delete from ActivityDocument ad where ad.file.id = :fileId").setParameter("fileId", fileId).executeUpdate();
		session.createNativeQuery("delete from pm_file_versions where fileid = :fileId").setParameter("fileId", fileId).executeUpdate();
		session.createNativeQuery("delete from pm_files where id = :fileId").setParameter("fileId", fileId).executeUpdate();
		// Detaches the loaded entity so the session does not keep or flush the deleted row.
		session.evict(file);
		// The content on disk is removed only when both path and system file name are set.
		if (file.getPath() != null && file.getSystemFileName() != null) {
			new File(file.getFullPath()).delete();
		}
	}

	@Override
	public void detachFileFromProcess(Long fileId, String processId) {
		// Removes the file's attachments to every process row with that process id, whether tied
		// to a task or not.
		getSession().createQuery("delete from ActivityDocument ad where ad.file.id = :fileId and ad.process.id in"
				+ " (select p.id from ProcessEntity p where p.processId = :processId)")
				.setParameter("fileId", fileId).setParameter("processId", processId).executeUpdate();
	}

	@Override
	public void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId) {
		// A null or empty list has nothing to detach, so no query runs.
		if (fileIds == null || fileIds.isEmpty()) {
			return;
		}
		// Only attachments tied to the matching task are removed; attachments to the process
		// without a task stay.
		getSession().createQuery("delete from ActivityDocument ad where ad.file.id in (:fileIds) and ad.activity.id in"
				+ " (select a.id from ActivityEntity a where a.processId = :processId and a.activityId = :activityId)")
				.setParameterList("fileIds", fileIds).setParameter("processId", processId).setParameter("activityId", activityId)
				.executeUpdate();
	}

	@Override
	public List<FileAction> getFileActions(String userName, WfFile file) {
		List<FileAction> actions = new ArrayList<>();
		// Rights and state are read from the stored file, not the passed object; a file that no
		// longer exists gets no actions.
		WfFile stored = fileDao.get(file.getId(), "documentClass", "version");
		if (stored == null) {
			return actions;
		}
		Long docClassId = stored.getDocumentClass().getId();
		RightTreeBuilder docClass = RightTreeBuilder.builder().system().archive().docClasses().custom(docClassId);
		// Without read right on the class nothing is offered; with it, DOWNLOAD always is.
		if (!Authorization.hasFullOrPartialRight(RightTreeBuilder.builder().system().archive().docClasses().custom(docClassId).read().build(), userName)) {
			return actions;
		}
		actions.add(FileAction.DOWNLOAD);
		// Modify right gives EDIT, plus CHECK_OUT when the file is not checked out, or CHECK_IN
		// and CANCEL_CHECK_OUT only for the user who checked it out; a file checked out by someone
		// else offers neither.
		if (Authorization.hasFullOrPartialRight(docClass.modify().build(), userName)) {
			actions.add(FileAction.EDIT);
			WfFileVersion version = stored.getVersion();
			if (version != null && WfFileVersion.State.STATE_EDIT.toString().equals(version.getState())) {
				if (userName != null && userName.equals(version.getCheckOutUserName())) {
					actions.add(FileAction.CHECK_IN);
					actions.add(FileAction.CANCEL_CHECK_OUT);
				}
			} else {
				actions.add(FileAction.CHECK_OUT);
			}
		}
		// Delete right is checked apart from modify, so a user with read and delete but not modify
		// gets DOWNLOAD and DELETE.
		if (Authorization.hasFullOrPartialRight(RightTreeBuilder.builder().system().archive().docClasses().custom(docClassId).delete().build(), userName)) {
			actions.add(FileAction.DELETE);
		}
		return actions;
	}

	@Override
	public FileSaver getFileSaver() {
		return fileSaver;
	}

	@Override
	public InputStream getFileInputStream(Long fileId) {
		WfFile file = fileDao.get(fileId, "documentClass");
		if (file == null) {
			throw new ServiceException("Nie znaleziono pliku o id: " + fileId);
		}
		InputStream fileStream = null;
		try {
			// Content is read from disk, then uncompressed, then decrypted; on success the caller
			// owns the returned stream and must close it.
			fileStream = new FileInputStream(file.getFullPath());
			InputStream is = ZipArchiverManager.uncompress(fileStream, file);
			return CipherManager.decryptFile(is, file);
		} catch (Exception e) {
			// On failure the raw file stream is closed, a close error is kept as suppressed, and
			// the cause is wrapped in ServiceException.
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException closeException) {
					e.addSuppressed(closeException);
				}
			}
			throw new ServiceException(e);
		}
	}

	@Override
	public boolean validateFileExistsAndHasRightsToIt(String path) {
		if (StringUtils.isBlank(path)) {
			return false;
		}
		File file = new File(path);
		// Checks only that the path is a regular file readable by the running process; blank paths
		// give false.
		return file.isFile() && file.canRead();
	}
}
