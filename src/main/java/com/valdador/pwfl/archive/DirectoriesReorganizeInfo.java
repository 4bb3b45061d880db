/*
 * Tallies a batch run over files: it holds the last file id set, counts each reported success and
 * keeps failed ids in the order they are added. The failed-id list is returned as is, not copied,
 * so callers can change it.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;

public class DirectoriesReorganizeInfo {
    private Long lastFileId;
    private long movedSuccessfully = 0;
    private List<Long> failedIds = new ArrayList<>();

    public Long getLastFileId() {
        return lastFileId;
    }

    public long getMovedSuccessfully() {
        return movedSuccessfully;
    }

    public List<Long> getFailedIds() {
        return failedIds;
    }

    public void setLastFileId(Long id) {
        lastFileId = id;
    }

    public void addTransferSuccessful() {
        movedSuccessfully += 1;
    }

    public void addTransferFailed(long id) {
        failedIds.add(id);
    }
}
