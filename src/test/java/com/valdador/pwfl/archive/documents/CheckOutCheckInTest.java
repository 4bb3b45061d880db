/*
 * Checks the edit cycle of an archived file. Check-out marks the file's version row STATE_EDIT
 * with the user, undo returns it to STATE_READY, and a check-in uploads new content as version 2
 * linked to the original. A second check-in against that newest version is refused, since only a
 * checked-out file may be checked in.
 */
package com.valdador.pwfl.archive.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * File check-out, undo and check-in (CheckOutFile, CheckOutFileUndo, CheckInFileSubmit); a file that is not
 * checked out is not checked in.
 */
class CheckOutCheckInTest extends ArchiveFixture {

	@Test
	void fileIsCheckedOutUndoneAndCheckedInAsANewVersion() throws Exception {
		createDocumentClass(false);
		Long fileId = uploadDocument("K1", "contract.txt", "draft", false);

		get("/CheckOutFile.do?fileId=" + fileId + "&forward=showDocuments");
		// The version row records both the edit state and who checked it out.
		assertEquals(List.of("STATE_EDIT", "admin"), state(fileId));
		get("/CheckOutFileUndo.do?fileId=" + fileId);
		assertEquals("STATE_READY", state(fileId).get(0));

		get("/CheckOutFile.do?fileId=" + fileId + "&forward=showDocuments");
		// The check-in screen reads its file from the part named "theFile".
		upload("/CheckInFileSubmit.do", Map.of("fileId", fileId.toString(), "comment", "signed"), "theFile", "contract.txt",
				"final");
		// The original's version row points at the newest file.
		Long newest = queryLong("select newest_fileid from pm_file_versions where fileid = ?", fileId);
		// The new version names the original as its parent, is number 2, and carries the check-in
		// comment.
		assertEquals(List.of(fileId, 2, "signed"),
				queryRow("select parent_fileid, version, comment from pm_file_versions where fileid = ?", newest));
		assertEquals("final", get("/api/documents/download/" + newest).body());
		// the newest version is no longer checked out
		String refused = upload("/CheckInFileSubmit.do", Map.of("fileId", newest.toString()), "theFile", "contract.txt",
				"x").body();
		// The newest version was never checked out, so the check-in page shows this error instead
		// of storing a file.
		assertTrue(refused.contains(">The file is not checked out for editing<"), refused);
	}

	private static List<Object> state(Long fileId) throws Exception {
		return queryRow("select state, checkout_user from pm_file_versions where fileid = ?", fileId);
	}
}
