/*
 * Declares the operations of a remote release service as a java.rmi.Remote interface. It covers
 * logging in with or without a domain, and reading package, domain, task, process and archive
 * metadata. It also covers saving index values and documents into an archive, creating processes,
 * and a set of testing methods that drive a process step by step. Some operations take a login and
 * password on every call. The archive class queries, the partial uploads and the testing methods
 * after testingCreateProcess identify the caller by a sessionId instead.
 */
package com.talrarex.services;

import java.rmi.Remote;

public interface IReleaseService extends Remote {
  
    public boolean LoginInSystem(String login, String password);
    
    public boolean LoginInSystemWithDomain(String login, String password, 
            String domain);
    
    public String GetPackageId(String osName);
    
    public String [] GetAllDomains();
    
    public String [] GetTasksForUser(String loginAndIndexes);
        
    public String [] GetTaskDefsForUser(String loginAndIndexes, 
            String procDefName);
    
    public String [] GetProcessDefsForUser(String loginAndIndexes);
    
    /**
     * The return type is a class nested in the implementing class ReleaseServiceImpl, so any user
     * of this interface also depends on that implementation class.
     */
    public ReleaseServiceImpl.ElementData [] GetTaskDef(String packageId, String processDefId, 
            String taskDefinitionId);

	public String [] GetIndexesMetaData();

    public String [] GetArchiveDocClass(String sessionId);
    
    public String [] GetArchiveDocClassIndecies(String sessionId, 
            String archiveDocClass);
    
    /**
     * Overloaded by the five-argument form below, which takes a docId and a boolean iscode instead
     * of a processId; Java picks the overload by argument count.
     */
    public int SaveIndeciesInArchive(String login, String password, 
            String processId, String [] indexes);
    
    public int SaveIndeciesInArchiveVersion(String login, String password, 
            String docId, String [] indexes, String version);
    
    public int SaveIndeciesInArchive(String login, String password, 
            String docId, String [] indexes, boolean iscode);
    
    /**
     * The OCR variants add a version and overwrite flag here, and in SaveIndeciesInArchiveOCR
     * iscode is a String rather than the boolean used by the non-OCR overload.
     */
    public int SaveIndeciesInArchiveOCRVersion(String login, String password,
            String processId, String [] indexes, String version, 
            boolean overwrite);
    
    public int SaveIndeciesInArchiveOCR(String login, String password, 
            String processId, String [] indexes, String iscode);
    
    /**
     * Metoda pozwala dodać do archiwum dokument z perspektywy
     * danego wątku (tzn. Dokument który będzie dodany jest do wątku (processID) 
     * wybranego).
     * @param login
     * @param password
     * @param archiveDocClassName
     * @param filename
     * @param fileextension
     * @param gmcId
     * @param processId
     * @param documentData
     */
    public int SaveDocumentInArchive(
            String login, 
            String password, 
            String archiveDocClassName, 
            String filename, 
            String fileextension, 
            String gmcId, 
            String processId,
            byte [] documentData);
    
    /**
     * Same parameters as SaveDocumentInArchive up to gmcId; after that, processId is replaced by
     * executeOCR and the content is a short array instead of a byte array.
     */
    public int SaveDocumentInArchiveShort(
            String login,
            String password,
            String archiveDocClassName,
            String filename,
            String fileextension,
            String gmcId,
            String executeOCR,
            short [] documentData);
    
	/**
	 * Here the content is passed as a String, and executeOCR comes after the content rather than
	 * before it as in SaveDocumentInArchiveShort.
	 */
	public int SaveDocumentInArchiveBase64(
	        String login, 
            String password, 
            String archiveDocClassName,
            String filename, 
            String fileextension,
            String gmcId,
            String documentData,
            String executeOCR);
	
	/**
	 * The three part methods identify the upload only by sessionId, but their parameter order
	 * differs: the Base64 variant takes the data first, while the short and byte variants take
	 * sessionId first.
	 */
	public int SaveDocumentInArchiveBase64Part(String partBytes, String sessionId);
	
	public int SaveDocumentInArchiveShortPart(String sessionId, short [] partBytes);
	
	public int SaveDocumentInArchivePart(String sessionId, byte [] partBytes);
	
    /**
     * The two CreateProcess overloads differ only by the trailing boolean isStart.
     */
    public int CreateProcess(String login, String password, 
            String processName, String [] data);
    
    public int CreateProcess(String login, String password, 
            String processName, String [] data, boolean isStart);
    
    /**
     * Every testing method returns a String except testingAcceptActivity, which returns an int.
     */
    public String testingCreateProcess(String login, String password,
            String procDefId, String[] data );
    
    public String testingGetActivityID(String sessionId, String processId, 
            String activityDefId);

    public int testingAcceptActivity(String sessionId, String processId, 
            String activityId, String activityAction, String additionalParam, String [] param);

    public String testingGetConditions(String sessionId, String activityId, 
            String procId );

    public String testingGetActivityState(String sessionId, String processId, 
            String activityId, String stateJSON);
    
    public String testingGetProcessState(String sessionId, String processId, 
            String processDefId);

}
