/*
 * Wraps archived file streams in ZIP compression on the way in and removes it on the way out. The
 * compressed flag that compress writes on the WfFile is what uncompress checks, so a stream is
 * unzipped only when compress marked its file.
 */
package com.valdador.pwfl.workflow.archiver;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipArchiverManager {
    
    private final static Logger log = LoggerFactory.getLogger(ZipArchiverManager.class);
    
    /**
     * When the document class asks for compression, the caller gets a new level-9 ZIP stream and
     * the given stream is closed here. Otherwise the same stream comes back unchanged; the file's
     * flag is set in both cases.
     */
    public static InputStream compress(InputStream is, DocumentClass dc, WfFile file) throws IOException {
        if(dc.isCompressing()) {
            log.debug("Compress file {}",file.getId());
            ZipArchiver za = ArchiverFactory.getZipArchiver(ArchiverFactory.ZIP_TYPE.SIMPLE_ZIP, ZipArchiver.LEVEL._9);
            InputStream compressedIs = za.getCompressed(is);
            file.setCompressed(true);
            IOUtils.closeQuietly(is); //close old IS
            return compressedIs;
        } else {
            file.setCompressed(false);
            return is;
        }
    }
    
    public static InputStream uncompress(InputStream is, WfFile file) throws IOException {
        if(file.isCompressed()) {
            ZipUnarchiver zu = new ZipUnarchiver();
            InputStream uncompressedIs = zu.getUncompressed(is);
            IOUtils.closeQuietly(is); //close old IS
            return uncompressedIs;
        } else {
            return is;
        }
    }
}
