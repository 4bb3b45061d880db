/*
 * Stores uploaded documents for a document class and links them to workflow processes. Saving
 * validates the input, runs the bytes through property clearing, encryption and compression,
 * writes them to a uniquely named file in the class directory, and then records the file in one of
 * two ways: as a new version of the single existing file with matching index values, or as a new
 * document with its own row in the per-class index table and an optional full-text entry.
 * Attachment to a process takes one of two paths. When a shark transaction is active, it queues
 * ActivityDocumentDo entities on that transaction; otherwise it saves ActivityDocument records
 * through the injected services. Versioning repoints the index row and version records from the
 * old newest file to the new one, and moves existing attachments across as well.
 */
package com.valdador.pwfl.archive;

import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectIdException;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.exception.IllegalExpirationTypeException;
import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Transactional
@Provides(FileSaver.class)
public class FileSaverImpl implements FileSaver {

    private static final Logger log = LoggerFactory.getLogger(FileSaverImpl.class);

    /**
     * Chooses between the shark-transaction and Hibernate attachment paths, and gives access to
     * entities already queued on an active shark transaction.
     */
    @Autowired
    private InternalSharkTransactionManager txManager;
    @Autowired
    private WfFileVersionDao fvDao;
    /**
     * Supplies the Hibernate session used for the native SQL against the per-class index tables
     * and the pm_file_versions table.
     */
    @Autowired
    private QueryExecutor queryExecutor;
    @Autowired
    private FileService fs;
    @Autowired
    private FileFinder ff;
    @Autowired
    private DocumentClassService dcs;
    @Autowired
    private WfFileDao fDao;
    @Autowired
    private ProcessService ps;
    @Autowired
    private ActivityService as;
    @Autowired
    private UserService us;
    @Autowired
    private ActivityDocumentService ads;
    /**
     * Used only on the Hibernate attachment path; the shark path gets its finder from
     * FinderFactory instead.
     */
    @Autowired
    private ActivityFinder af;
    @Resource(name = "sharkActivityFinder")
    private ActivityFinder saf;

    /**
     * The flow is fixed: validate, convert the indexes, write to disc, then decide between a new
     * version and a new document. The file is always on disc before that decision, so both
     * branches have a path and size to record.
     */
    private AddFileResultMeta saveFileWithMeta(DocumentDefinition definition) throws Exception {
        // Only streams created here are closed in the finally block; the definition's own input
        // stream is left to the caller.
        InputStream cleanIs = null, transformed = null;
        ByteArrayOutputStream baos = null;
        try {
            /* Gather informations with definition about document: */
            Long docClassId = definition.getDocumentClassId();
            // The document class must be loaded before validate, because the size check reads its
            // maximum file size.
            DocumentClass dc = dcs.get(docClassId, "indexes");

            String fileName = definition.getFileName();
            log.debug("Saving file [{}] in document class [{}]", fileName, dc.getName());

            InputStream is = definition.getInputStream();
            // Runs before the stream is read, so the size check sees the untouched stream's
            // available() count.
            validate(definition, dc); // If error occure - exception would be throw. 

            Map<Long, Object> indexes = definition.getIndexes();
            String uploaderUserName = definition.getUserName();
            boolean saveAsNewVersion = definition.isSaveAsNewVersion();

            // Index values are first converted to the class's index types, and the class patterns
            // then run on the converted map. The resulting map is used both for the parent search
            // and for the index row.
            indexes = fs.convertIndexTypes(indexes, docClassId, true);
            indexes = dcs.executePatterns(indexes);
            log.debug("File indecies - {}", getIndeciesInfo(indexes));

            // The size starts as the stream's available() count. saveFileOnDisc replaces it with
            // the length of the file actually written.
            WfFile file
                    = buildWfFile(fileName, definition.getDescription(), dc, uploaderUserName, is.available());

            // For indexing classes, the whole upload is buffered in memory so it can be read
            // twice. One copy goes through the transforms to disc. The other, cleanIs, stays
            // untransformed for the full-text index.
            if (dc.isIndexing()) {
                baos = new ByteArrayOutputStream();
                IOUtils.copy(is, baos);
                is = new ByteArrayInputStream(baos.toByteArray());
                cleanIs = new ByteArrayInputStream(baos.toByteArray());
            }

            transformed = makeAdditionalTransforms(is, dc, file);
            saveFileOnDisc(transformed, dc, fileName, file);

            /* File has been saved on disc, try to save it as new version: */
            if (saveAsNewVersion) {
                log.debug("Trying to save document as new version");
                // With an empty index map there is nothing to match a parent on, so the file
                // always becomes a new document.
                if (indexes.size() > 0) {
                    boolean exactIndexesCheck = definition.getExactIndexesCheck();

                    List<WfFile> filesWithSameIndexes;
                    // The exact check passes null values through as search criteria. Otherwise
                    // nulls are dropped from a copy of the map, so only the indexes that are set
                    // constrain the search; for example {1:"A", 2:null} is searched as {1:"A"}.
                    // Copying keeps the original map intact for saveFileIndexes.
                    if (exactIndexesCheck) {
                        filesWithSameIndexes = ff.findByIndexes(indexes, dc.getId());
                    } else {
                        final Map<Long, Object> indexesToSearch = new HashMap<>(indexes);
                        indexesToSearch.values().removeIf(Objects::isNull);
                        filesWithSameIndexes = ff.findByIndexes(indexesToSearch, dc.getId());
                    }

                    // Exactly one match is required. This branch returns without inserting an
                    // index row or a full-text entry, because createNewVersion repoints the
                    // parent's existing index row to the new file.
                    if (filesWithSameIndexes.size() == 1) {
                        WfFile parentFile = filesWithSameIndexes.get(0);
                        log.debug("Found exact one file [id = {}] with same indecies. Creating new version of document.", parentFile.getId());
                        createNewVersion(file, parentFile, uploaderUserName, null);
                        updateAttachedFileToProcess(file.getId(), parentFile.getId(), uploaderUserName);
                        log.debug("File has been added as new version of document.");
                        return AddFileResultMeta.builder().file(file).savedAsNewVersion(true).build(); // SUCCESS
                    } else if (filesWithSameIndexes.size() == 0) {
                        log.debug("No file has been found with same indecies.");
                    } else {
                        // With two or more matches the parent is ambiguous, so the code only logs
                        // the ids and falls through to adding a new document.
                        String fileIds = filesWithSameIndexes.stream().map(sameFile -> String.valueOf(sameFile.getId())).collect(Collectors.joining(", "));
                        log.debug("Found {} files with same indexes. Id of found files: {}. Cannot add as new version of document.", filesWithSameIndexes.size(), fileIds);
                    }
                } else {
                    log.debug("Cannot find parent document because no indecies was specified.");
                }
            }

            /* If the file was not added as new version then:
                - set file version as base of new document
                - and adding document.
             */
            log.debug("Adding file as new document.");

            // A new document gets a version record that points at itself, created with the
            // uploader name.
            file.setVersion(new WfFileVersion(file, file.getUploader()));
            fDao.save(file);

            // The generated index-row id serves as the document id in the full-text index.
            Long documentId = saveFileIndexes(file.getId(), indexes);

            // cleanIs is null when the class does not index, but in that case
            // saveFullTextSearchIndex does nothing.
            saveFullTextSearchIndex(file, dc, documentId, definition, cleanIs, indexes);

            log.debug("File has been added as new document.");
            return AddFileResultMeta.builder().file(file).savedAsNewVersion(false).build(); // SUCCESS
        } finally {
            IOUtils.closeQuietly(transformed);
            IOUtils.closeQuietly(cleanIs);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Formats each entry as "key: value" and joins them with " | ". For example, {3:"X", 5:7}
     * becomes "3: X | 5: 7", in the map's iteration order.
     */
    private String getIndeciesInfo(Map<Long, Object> indecies) {
        List<String> indexes = new ArrayList<>();
        indecies.forEach((key, value) -> {
            indexes.add(key + ": " + value);
        });

        return StringUtils.collectionToDelimitedString(indexes, " | ");
    }

    /**
     * Acts only for indexing classes. Non-blank OCR text is indexed instead of reading the stream.
     * After either branch, a per-class sequence is advanced.
     */
    private void saveFullTextSearchIndex(WfFile file, DocumentClass dc, Long documentId, DocumentDefinition definition, InputStream is, Map<Long, Object> documentIdxs) {
        if (dc.isIndexing()) {
            log.debug("Execute indexing the file");
            if (org.apache.commons.lang.StringUtils.isBlank(definition.getOCRContent())) {
                setFullIndexSearch(is, file, dc, documentId, documentIdxs);
            } else {
                setFullIndexSearchWithOCR(file.getId(), documentId, dc, definition.getOCRContent(), documentIdxs);
            }
            // The sequence name ends with the class id; for class 12 it is
            // "ssequencer_indexedfiles_12". The returned value is ignored, so only the increment
            // matters.
            SequenceUtils.nextValue("ssequencer_indexedfiles_" + dc.getId());
        }
    }

    /**
     * The file id, document id and class id are all passed to the index as strings.
     */
    private void setFullIndexSearchWithOCR(Long fileId, Long documentId, DocumentClass dc, String OCRContent, Map<Long, Object> documentIdxs) {
        String sDocClassId = dc.getId().toString();
        IndexFiles.addFileOCR(dc.getIndexPath(), OCRContent, String.valueOf(fileId), String.valueOf(documentId), sDocClassId, documentIdxs);
    }

    private void setFullIndexSearch(InputStream is, WfFile file, DocumentClass dc, Long documentId, Map<Long, Object> documentIdxs) {
        IndexFiles.addFile(is, file, dc, String.valueOf(documentId), documentIdxs);
    }

    /**
     * The checks run in order and the first failure throws: missing stream, size over the class
     * limit, blank user name, and finally a user name that does not resolve to a user. The stream
     * check must come first because the size check calls available() on it.
     */
    private void validate(DocumentDefinition definition, DocumentClass dc) {
        if (definition.getInputStream() == null) {
            throw new IllegalArgumentException("Nie podano strumienia danych");
        }
        if (fileSizeLimitExceeded(dc, definition.getInputStream())) {
            throw new FileSizeLimitExceededException("Max. file size (" + (dc.getMaxFileSize() / 1024) + " MB) exceeded");
        }
        if (org.apache.commons.lang.StringUtils.isBlank(definition.getUserName())) {
            throw new IllegalArgumentException("Nie podano użytkownika dodającego dokument");
        }
        if (us.getUser(definition.getUserName()) == null) {
            throw new IllegalArgumentException("Podany użytkownik nie istnieje w systemie: " + definition.getUserName());
        }
    }

    /**
     * A null limit means no limit. Otherwise the size is the available() byte count in whole
     * kilobytes, using integer division. With a limit of 1, 2047 bytes gives 1 and passes, while
     * 2048 gives 2 and fails. An IOException is wrapped in ServiceException.
     */
    private boolean fileSizeLimitExceeded(DocumentClass dc, InputStream is) {
        try {
            if (dc.getMaxFileSize() == null) {
                return false;
            } else {
                int size = is.available() / 1024;
                int maxSize = dc.getMaxFileSize().intValue();
                return size > maxSize;
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Closes the parent's version record by setting its replace date, pointing its newest file at
     * the new one and marking it ready. It then gives the new file a version record numbered one
     * above the parent's, so parent version 3 yields version 4. The comment is null when this is
     * called from the upload path.
     */
    private void createNewVersion(WfFile newFile, WfFile parentFile, String checkOutUser, String comment) {
        WfFileVersion parentFileVersion = parentFile.getVersion();
        Date currentDate = new Date();
        parentFileVersion.setReplaceDate(currentDate);
        parentFileVersion.setNewestFile(newFile);
        parentFileVersion.setState(WfFileVersion.State.STATE_READY.toString());

        WfFileVersion fileVersion = new WfFileVersion();
        fileVersion.setFile(newFile);
        fileVersion.setNewestFile(newFile);
        fileVersion.setParentFile(parentFile);
        fileVersion.setCheckInDate(currentDate);
        fileVersion.setVersion(parentFileVersion.getVersion() + 1);
        fileVersion.setState(WfFileVersion.State.STATE_READY.toString());
        fileVersion.setComment(comment);

        // The parent record is updated before the new file is saved. changeNewestFileVersion runs
        // last because it needs the new file's id and its session flush.
        fvDao.update(parentFileVersion);
        newFile.setVersion(fileVersion);
        fDao.save(newFile);

        changeNewestFileVersion(parentFile.getId(), newFile.getId(), newFile.getDocumentClass().getId());
    }

    /**
     * Records where the bytes landed: the directory with a trailing separator, the generated
     * system name, and the length of the written file. That length is taken after the transforms,
     * so it is the stored size, not the upload size. A blank original name is replaced by the
     * generated one.
     */
    private File saveFileOnDisc(InputStream is, DocumentClass dc, String fileName, WfFile file) throws IOException, Exception {
        File f = saveFileOnDisc(is, dc, fileName);

        boolean nameDefined = true;
        if (org.apache.commons.lang.StringUtils.isBlank(fileName)) {
            nameDefined = false;
        }

        file.setPath(f.getParentFile().getAbsolutePath() + File.separator);
        file.setSystemFileName(f.getName());

        if (!nameDefined) {
            file.setFileName(f.getName());
        }
        file.setSize(f.length());
        return f;
    }

    /**
     * The temp-file suffix is the extension, or the whole name when there is none, with ".zip"
     * appended for compressing classes. For example, "report.pdf" in a compressing class becomes
     * "IMG<unique>.pdf.zip". createTempFile guarantees a name that does not collide within the
     * directory.
     */
    private File saveFileOnDisc(InputStream is, DocumentClass dc, String fileName) throws IOException, Exception {

        String ext = FilenameUtils.getExtension(fileName);
        if (org.apache.commons.lang.StringUtils.isBlank(ext)) {
            ext = fileName;
        }

        String docClassDir = dcs.getFullPathForDocClass(dc.getId());

        if (dc.isCompressing()) {
            ext += ".zip";
        }

        File directory = new File(docClassDir);
        // The exists() check comes first, so an existing directory is accepted and mkdirs()
        // failing is reported only when the directory really is absent.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new ServiceException("Nie udało się utworzyć katalogu " + docClassDir);
        }

        File f = File.createTempFile("IMG", "." + ext, directory);

        // The output stream is closed in finally even if the copy throws.
        FileOutputStream fos = new FileOutputStream(f);
        try {
            IOUtils.copy(is, fos);
        } finally {
            fos.close();
        }

        log.debug("File has been saved on disc under the path [{}] ", f.getAbsolutePath());

        return f;
    }

    /**
     * Builds the unsaved entity with the current date as its file date. The size passed in is
     * provisional until the file is written to disc.
     */
    private WfFile buildWfFile(String fileName, String description, DocumentClass dc, String userName, int size) {
        String desc = readDescription(description, dc.getName());
        WfFile file = new WfFile();
        file.setFileDate(new Date());
        file.setDocumentClass(dc);
        file.setDescription(desc);
        file.setUploader(userName);
        file.setFileName(fileName);
        file.setSize(size);
        return file;
    }

    /**
     * A null or empty description falls back to the document class name.
     */
    private String readDescription(String sDescr, String docClassName) {
        if (!StringUtils.isEmpty(sDescr)) {
            return sDescr;
        }
        return docClassName;
    }

    /**
     * Reloads the file with its document class and inserts one row into that class's index table.
     * The table name is built from the class id, so class 7 uses pm_idx0007. The file id, the
     * class expiration date and each index value are bound as parameters, and each value is typed
     * by its IndexType. Returns the new row's id.
     */
    private long saveFileIndexes(long fileId, Map<Long, Object> indexes) throws ParseException, IllegalExpirationTypeException {
        WfFile file = fs.getFile(fileId, "documentClass");

        DocumentClass dc = file.getDocumentClass();
        Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
        String insert = buildInsertIdxQuery(indexes, fileId, dc);

        String query = "insert into pm_idx000" + dc.getId() + " " + insert;
        log.debug(query);

        Session hs = queryExecutor.getSession();
        SQLQuery sql = hs.createSQLQuery(query);

        sql.setParameter("fileId", fileId);
        sql.setParameter("expiration_date", dc.getExpirationDate(), StandardBasicTypes.TIMESTAMP);
        DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);

        sql.executeUpdate();

        return getIdxId(fileId, dc.getId());
    }

    /**
     * uniqueResult expects at most one index row per file id and returns null when there is none.
     */
    private Long getIdxId(long fileId, long dcId) {
        String query = "select id from pm_idx000" + dcId + " where fileid=:fileId";

        Session hs = queryExecutor.getSession();
        SQLQuery sql = hs.createSQLQuery(query);

        sql.setParameter("fileId", fileId);
        sql.addScalar("id", StandardBasicTypes.LONG);
        return (Long) sql.uniqueResult();
    }

    /**
     * flush() must come first so pending Hibernate changes, such as the new file row and version
     * updates, reach the database before this native SQL. Then the index row and every version
     * record whose newest file is the old id are moved to the new id. Example: files 10 and 11
     * have newest 11; adding 12 sets both to 12, and the index row for 11 becomes 12.
     */
    private void changeNewestFileVersion(long oldNewestFileId, long newestFileId, Long docClassId) {

        Session hs = queryExecutor.getSession();
        hs.flush();

        String q = "update pm_idx000" + docClassId + " set fileid=:newFileId where fileid=:oldFileId ";

        SQLQuery sql = hs.createSQLQuery(q);
        sql.setParameter("newFileId", newestFileId);
        sql.setParameter("oldFileId", oldNewestFileId);
        sql.executeUpdate();

        q = "update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId ";

        sql = hs.createSQLQuery(q);
        sql.setParameter("newFileId", newestFileId);
        sql.setParameter("oldFileId", oldNewestFileId);
        sql.executeUpdate();
    }

    /**
     * Builds matching column and placeholder lists, then trims the final comma from each. For keys
     * {3, 5} the result is "(fileid,expiretion_date,idx0003,idx0005) values (:fileId,
     * :expiration_date,:val3,:val5)". With an empty map, only the two fixed columns remain.
     */
    private String buildInsertIdxQuery(Map<Long, Object> idx, Long fileId, DocumentClass dc)
            throws ParseException, IllegalExpirationTypeException {

        String cols = "fileid,expiretion_date,";
        String values = ":fileId, :expiration_date,";

        for (Long key : idx.keySet()) {
            cols += "idx000" + key + ",";
            values += ":val" + key + ",";
        }

        cols = cols.substring(0, cols.length() - 1);
        values = values.substring(0, values.length() - 1);

        return " (" + cols + ") values (" + values + ") ";
    }

    private void attachFileToProcess(WfFile file, User user, String processId, String activityId, boolean acceptClosed) {
        log.debug("Adding file [{}] to process [{}] and activity [{}].", file.getId(), processId, activityId);
        // An active shark transaction takes precedence, so attachments are queued on it rather
        // than saved through the Hibernate services.
        if (!txManager.isSharkTransactionActive()) {
            attachFileInHibernateTransaction(file, user, processId, activityId, acceptClosed);
        } else {
            ExtendedSharkTransaction tx = txManager.getSharkTransaction();
            attachFileInSharkTransaction(file, user, processId, activityId, acceptClosed, tx);
        }
    }

    /**
     * Mirrors the Hibernate path, but looks up services through ServiceFactory and queues entities
     * on tx. Any failure, including a missing process, is rethrown as ServiceException carrying
     * both ids.
     */
    private void attachFileInSharkTransaction(WfFile file, User user, String processId, String activityId, boolean acceptClosed, ExtendedSharkTransaction tx) {
        try {
            ProcessService processService = ServiceFactory.getProcessService();
            Process process = processService.getProcess(processId);
            checkProcess(process, processId);

            // With no activity id, a closed process is attached at process level only when
            // acceptClosed is set; otherwise the file goes to the open activities. With an
            // activity id, the file goes to that activity and each activity returned by
            // findNextActivities.
            if (org.apache.commons.lang.StringUtils.isBlank(activityId)) {
                ProcessState state = process.getState();
                /* Jesli akceptujemy zamkniety proces i jest on zamkniety - dolacz do procesu, w przeciwnym razie do otwartych zadan: */
                if (acceptClosed && !ProcessState.isOpen(state)) {
                    attachFileToProcess(file, user, process, processId, tx);
                } else {
                    attachFileToOpenedActivities(file, user, process, processId, tx);
                }
            } else {
                attachFileToActivity(file, user, processId, activityId, tx);

                /* Automatycznie dodaj do nastepnych zadan */
                ActivityFinder activityFinder = FinderFactory.getActivityFinder();
                for (Activity nextActivity : activityFinder.findNextActivities(processId, activityId)) {
                    attachFileToActivity(file, user, processId, nextActivity.getActivityId(), tx);
                }
            }
        } catch (Exception e) {
            throw new ServiceException("File can't be attached to process [" + processId + "] activity [" + activityId + "]. ", e);
        }
    }

    /**
     * Fetches the process again on every call and throws ServiceException when either the process
     * or the activity is missing. The queued entity carries both the string ids and the object
     * ids.
     */
    private void attachFileToActivity(WfFile file, User user, String processId, String activityId, ExtendedSharkTransaction tx)
            throws ObjectIdException, DatabaseManagerException, ServiceException {
        ProcessService processService = ServiceFactory.getProcessService();
        Process process = processService.getProcess(processId);

        if (process == null) {
            throw new ServiceException("The process [" + processId + "] can not be found.");
        }

        ActivityService activityService = ServiceFactory.getActivityService();
        Activity activity = activityService.getActivity(processId, activityId);

        if (activity == null) {
            throw new ServiceException("Activity [" + activityId + "] from process [" + processId + "] can not be found.");
        }

        ActivityDocumentDo add = buildActivityDocumentDo(processId, activityId, user, file);
        add.setProcId(process.getObjectId());
        add.setActId(activity.getObjectId());
        tx.addEntity(add);

    }

    /**
     * The activity id is null for process-level attachments. The file must already have its
     * version set, because the version id is read from it.
     */
    private ActivityDocumentDo buildActivityDocumentDo(String processId, String activityId, User user, WfFile file) throws ObjectIdException, DatabaseManagerException {
        return new ActivityDocumentDo(processId, activityId, user.getObjectId(), file.getId(), file.getVersion().getId(), new Date(), true);
    }

    /**
     * When no activities are open, a single process-level record is queued instead. The Hibernate
     * counterpart throws in that case.
     */
    private void attachFileToOpenedActivities(WfFile file, User user, Process process, String processId, ExtendedSharkTransaction tx) throws ObjectIdException, DatabaseManagerException, ServiceException {
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        List<Activity> opened = activityFinder.findOpenedActivities(processId);
        if (opened.isEmpty()) {
            ActivityDocumentDo add = buildActivityDocumentDo(processId, null, user, file);
            add.setProcId(process.getObjectId());
            tx.addEntity(add);
        } else {
            for (Activity activity : opened) {
                ActivityDocumentDo add = buildActivityDocumentDo(processId, activity.getActivityId(), user, file);
                add.setProcId(process.getObjectId());
                add.setActId(activity.getObjectId());
                tx.addEntity(add);
            }
        }
    }

    private void attachFileToProcess(WfFile file, User user, Process process, String processId, ExtendedSharkTransaction tx) throws ObjectIdException, DatabaseManagerException {
        ActivityDocumentDo add = buildActivityDocumentDo(processId, null, user, file);
        add.setProcId(process.getObjectId());
        tx.addEntity(add);
    }

    /**
     * Uses the same rules as the shark path with the injected services. Unlike the shark path, it
     * does not wrap failures, so a missing process or activity surfaces as a RuntimeException.
     */
    private void attachFileInHibernateTransaction(WfFile file, User user, String processId, String activityId, boolean acceptClosed) {
        Process process = ps.getProcess(processId);
        checkProcess(process, processId);

        if (org.apache.commons.lang.StringUtils.isBlank(activityId)) {
            ProcessState state = process.getState();
            /* Jesli akceptujemy zamkniety proces i jest on zamkniety - dolacz do procesu, w przeciwnym razie do otwartych zadan: */
            if (acceptClosed && !ProcessState.isOpen(state)) {
                attachFileToProcess(file, user, process);
            } else {
                attachFileToOpenedActivies(file, user, process);
            }
        } else {
            attachFileToActivity(file, user, process, activityId);

            /* Automatycznie dodaj do nastepnych zadan */
            for (Activity nextActivity : af.findNextActivities(processId, activityId)) {
                attachFileToActivity(file, user, process, nextActivity.getActivityId());
            }
        }
    }

    /**
     * A missing activity throws RuntimeException with the activity id.
     */
    private void attachFileToActivity(WfFile file, User user, Process process, String activityId) {
        Activity activity = as.getActivity(process.getProcessId(), activityId);
        if (activity == null) {
            throw new RuntimeException("Nie znaleziono zadania: " + activityId);
        }
        ActivityDocument ad = buildActivityDocument(activity, process, file, user);
        ads.save(ad);
    }

    /**
     * The casts require the activity and process to be ActivityEntity and ProcessEntity; anything
     * else fails with ClassCastException. A null activity marks a process-level attachment, and
     * every record is flagged as added here.
     */
    private ActivityDocument buildActivityDocument(Activity activity, Process process, WfFile file, User user) {
        ActivityDocument ad = new ActivityDocument();
        ad.setActivity((ActivityEntity) activity);
        ad.setProcess((ProcessEntity) process);
        ad.setDate(new Date());
        ad.setFile(file);
        ad.setVersion(file.getVersion());
        ad.setUser(user);
        ad.setAddedHere(true);
        return ad;
    }

    /**
     * Unlike the shark counterpart, having no open activities is an error rather than a reason to
     * fall back to process level.
     */
    private void attachFileToOpenedActivies(WfFile file, User user, Process process) {
        List<Activity> opened = af.findOpenedActivities(process.getProcessId());
        if (opened.isEmpty()) {
            throw new RuntimeException("Nie znaleziono zadań dla procesu: " + process.getProcessId());
        }

        for (Activity activity : opened) {
            ActivityDocument ad = buildActivityDocument(activity, process, file, user);
            ads.save(ad);
        }
    }

    private void attachFileToProcess(WfFile file, User user, Process process) {
        ActivityDocument document = buildActivityDocument(null, process, file, user);
        ads.save(document);
    }

    private void checkProcess(Process process, String processId) {
        if (process == null) {
            throw new RuntimeException("Nie znaleziono procesu: " + processId);
        }
    }

    /**
     * Defaults acceptClosed to false, so a closed process with no activity id goes down the
     * open-activities path.
     */
    @Transactional
    public WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId) {
        return attachFileToProcess(fileId, userName, processId, activityId, false);
    }

    @Override
    @Transactional
    public WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId, boolean acceptClosed) {
        WfFile file = fs.getFile(fileId);
        User user = us.getUser(userName);
        attachFileToProcess(file, user, processId, activityId, acceptClosed);
        return file;
    }

    @Override
    @Transactional
    public WfFile updateAttachedFileToProcess(Long fileId, Long parentFileId, String userName) {
        List<ActivityDocument> adocs = ads.getActivityDocuments(parentFileId);
        // The version association is loaded because every attachment record copies it.
        WfFile file = fs.getFile(fileId, "version");
        User user = us.getUser(userName);
        for (ActivityDocument ad : adocs) {
            ad.setFile(file);
            ad.setUser(user);
            ad.setVersion(file.getVersion());
            ads.update(ad);
        }
        updateDocumentsExistingInSharkTransaction(file, parentFileId);

        return file;
    }

    /**
     * Does nothing without an active shark transaction. File ids are compared with equals, so
     * boxed Long values match by value.
     */
    private void updateDocumentsExistingInSharkTransaction(WfFile file, Long parentFileId) {
        if (txManager.isSharkTransactionActive()) {
            ExtendedSharkTransaction est = txManager.getSharkTransaction();
            List<ActivityDocumentDo> list = est.getEntities(ActivityDocumentDo.class);
            for (ActivityDocumentDo add : list) {
                if (add.getFileId().equals(parentFileId)) {
                    add.setFileId(file.getId());
                    add.setFileVersionId(file.getVersion().getId());
                }
            }
        }
    }

    /**
     * Returns only the file, dropping the flag that says whether it became a new version.
     */
    @Override
    @Transactional
    public WfFile addFile(DocumentDefinition definition) {
        return addFileWithMetaResult(definition).getFile();
    }

    @Override
    @Transactional
    public AddFileResultMeta addFileWithMetaResult(DocumentDefinition definition) {
        try {
            AddFileResultMeta result = saveFileWithMeta(definition);

            WfFile file = result.getFile();
            User user = us.getUser(definition.getUserName());
            String processId = definition.getProcessId();
            String activityId = definition.getActivityId();
            boolean attachToClosedActivities = definition.isAttachToClosedActivities();

            if (org.apache.commons.lang.StringUtils.isNotBlank(processId)) {
                attachFileToProcess(file, user, processId, activityId, attachToClosedActivities);
            }
            return result;
        } catch (Exception e) {
            log.error("Błąd podczas dodawania dokumentu", e);
            throw new ServiceException(e);
        }
    }

    @Override
    @Transactional
    public Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws IOException, Exception {
        InputStream cleanIs = null;
        InputStream transformed = null;
        ByteArrayOutputStream baos = null;
        try {
            WfFile parentFile = getNewestParentFile(parentFileId);
            DocumentClass dc = parentFile.getDocumentClass();
            validate(fileDefinition, dc);

            String fileName = fileDefinition.getFileName();
            String description = fileDefinition.getDescription();
            String userName = fileDefinition.getUserName();
            InputStream is = fileDefinition.getInputStream();

            WfFile file = buildWfFile(fileName, description, dc, userName, is.available());

            if (dc.isIndexing()) {
                baos = new ByteArrayOutputStream();
                IOUtils.copy(is, baos);
                is = new ByteArrayInputStream(baos.toByteArray());
                cleanIs = new ByteArrayInputStream(baos.toByteArray());
            }

            transformed = makeAdditionalTransforms(is, dc, file);
            saveFileOnDisc(transformed, dc, fileName, file);

            // Saved first so the file has an id before createNewVersion attaches its version
            // record and saves it again.
            fDao.save(file);

            createNewVersion(file, parentFile, userName, comment);
            // Clears the check-out using the id the caller passed, not the resolved newest file's
            // id.
            undoCheckOutParentFile(parentFileId);
            updateAttachedFileToProcess(file.getId(), parentFile.getId(), userName);

            DocumentService ds = ServiceFactory.getDocumentService();
            // The document is found by the new file id because changeNewestFileVersion already
            // moved the index row to it.
            WfDocument document = ds.getDocument(file.getId());

            saveFullTextSearchIndex(file, dc, document.getId(), fileDefinition, cleanIs, null);
            return file.getId();
        } finally {
            IOUtils.closeQuietly(cleanIs);
            IOUtils.closeQuietly(transformed);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Sets the state to ready on every version record whose file id is the given one. The state
     * text is concatenated into the SQL, and the id is bound as a parameter.
     */
    private void undoCheckOutParentFile(Long parentFileId) {
        Session hs = queryExecutor.getSession();

        String q = "update pm_file_versions set state='" + WfFileVersion.State.STATE_READY.toString() + "' where fileid=:parentFileId ";

        SQLQuery sql = hs.createSQLQuery(q);
        sql.setParameter("parentFileId", parentFileId);

        sql.executeUpdate();
    }

    /**
     * Loads the file with its class and version, throws FileNotFoundException when it is absent,
     * and returns the newest file recorded on its version. For example, an id of 10 whose version
     * names newest file 12 yields file 12.
     */
    private WfFile getNewestParentFile(Long fileId) throws FileNotFoundException {
        WfFile parentFile = fDao.get(fileId, "documentClass", "version");
        if (parentFile == null) {
            throw new FileNotFoundException("Parent file does not exist.");
        }
        return parentFile.getVersion().getNewestFile();
    }

    /**
     * Each step consumes the previous step's output in a fixed order: clear Word custom
     * properties, encrypt, then compress. That order puts the compressed form last, which matches
     * the ".zip" suffix added in saveFileOnDisc.
     */
    private InputStream makeAdditionalTransforms(InputStream is, DocumentClass dc, WfFile file)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        is = MSWordFileCustomProperties.clearProperties(is, file);
        is = CipherManager.encryptFile(is, dc, file);
        is = ZipArchiverManager.compress(is, dc, file);
        return is;
    }

}
