/*
 * Maps file names to MIME types through one shared MimetypesFileTypeMap. A static initializer
 * fills the map once, at class load, with text, HTML, XML, PDF, RTF, common image, office
 * document, notebook and OpenDocument entries. Each addMimeTypes call takes one line in mime.types
 * format: a type followed by its extensions, separated by spaces. resolve lowercases the name and
 * asks the map, which looks only at the text after the last dot and falls back to its default type
 * when nothing matches.
 */
package com.talrarex.util;

import javax.activation.MimetypesFileTypeMap;

public class MimeTypeResolver {
    
    
    /**
     * Public and shared by all callers, so entries that any code adds through it affect every
     * later resolve call.
     */
    public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP;
    
    /**
     * Runs once, before the class is first used, so the map is complete before resolve can be
     * called.
     */
    static
    {
        
        // The no-argument constructor also loads the mime.types files that javax.activation looks
        // for; entries added in code are searched before those files, so the lines below take
        // priority.
        MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();
        
        
        // Upper-case extensions are registered beside the lower-case ones; since resolve
        // lowercases its input, only code calling the map directly can reach the upper-case
        // entries.
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("text/plain txt text TXT");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("text/html htm HTM html HTML");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/xhtml+xml xml XML");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/pdf pdf PDF");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/rtf rtf RTF");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/jpeg jpg JPG");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/png png PNG");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/tiff tif tiff TIF TIFF");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/gif gif GIF");
        
        
        /** Microsoft MIME types */
        
        
        /** Microsoft - Word */
        // Word Document
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/msword doc DOC");
        
        // Several extensions may share one MIME type, so doc and dot both resolve to
        // application/msword.
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/msword dot DOT");
        
        // Office Open XML formats get a separate vnd.openxmlformats type for each document and
        // template kind, so docx and dotx resolve to different types.
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openxmlformats-officedocument.wordprocessingml.document docx DOCX");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openxmlformats-officedocument.wordprocessingml.template dotx DOTX");
        
        // Macro-enabled variants use their own vnd.ms types, so a docm can be told from a docx by
        // its type alone.
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-word.document.macroEnabled.12 docm DOCM");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-word.template.macroEnabled.12 dotm DOTM");
        
        
        /** Microsoft -  Excel */
        // Excel Workbook
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel xls XLS");
        
        // Excel Template
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel xlt XLT");
        
        // Excel Add-In
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel xla XLA");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet xlsx XLSX");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openxmlformats-officedocument.spreadsheetml.template xltx XLTX");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel.sheet.macroEnabled.12 xlsm XLSM");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel.template.macroEnabled.12 xltm XLTM");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel.addin.macroEnabled.12 xlam XLAM");
        
        // The binary workbook format is macro-enabled as well and has its own type, distinct from
        // xlsm.
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-excel.sheet.binary.macroEnabled.12 xlsb XLSB");
        
        
        /** Microsoft - Powerpoint */
        // Powerpoint Presentation
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint ppt PPT");
        
        // Powerpoint Template
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint pot POT");
        
        // Powerpoint Show
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint pps PPS");
        
        // Powerpoint Add-In
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint ppa PPA");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openxmlformats-officedocument.presentationml.presentation pptx PPTX");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openxmlformats-officedocument.presentationml.template potx POTX");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openxmlformats-officedocument.presentationml.slideshow ppsx PPSX");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint.addin.macroEnabled.12 ppam PPAM");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint.presentation.macroEnabled.12 pptm PPTM");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint.template.macroEnabled.12 potm POTM");
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.ms-powerpoint.slideshow.macroEnabled.12 ppsm PPSM");
        
        
        /** Microsoft - OneNote */
        // MIME type and file types for Microsoft OneNote documents.
        
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onetoc ONETOC");
        
        // Table of Contents file
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onetoc2 ONETOC2");
        
        // Temporary files
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onetmp ONETMP");
        
        // Package
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/onenote onepkg ONEPKG");
        
        
        /** Open Office MIME */
        /** OpenDocument Text */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.text odt ODT");
        // Template, web and master text documents each get a distinct OpenDocument type, separate
        // from plain odt.
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.text-template ott OTT");
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.text-web oth OTH");
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.text-master odm ODM");
        
        /** OpenDocument Graphics */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.graphics odg ODG");
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.graphics-template otg OTG");
        
        /** OpenDocument Presentation */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.presentation odp ODP");
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.presentation-template otp OTP");
        
        /** OpenDocument Spreadsheet */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.spreadsheet ods ODS");
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.spreadsheet-template ots OTS");
        
        /** OpenDocument Chart */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.chart odc ODC");
        
        /** OpenDocument Formula */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.formula odf ODF");
        
        /** OpenDocument Database */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.database odb ODB");
        
        /** OpenDocument Image */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.oasis.opendocument.image odi ODI");
        
        /** OpenOffice.org extension */
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("application/vnd.openofficeorg.extension oxt OXT");
    }
    
    
    
    /**
     * Throws NullPointerException on a null name, because toLowerCase is called on it before any
     * lookup.
     */
    public static String resolve(String fileName) {
        
        // For example, "Report.PDF" becomes "report.pdf"; the map takes the part after the last
        // dot, "pdf", and returns application/pdf. A name with no dot, or with an unlisted
        // extension such as "notes.xyz", gets the map's default, application/octet-stream.
        return MIMETYPES_FILE_TYPE_MAP.getContentType(fileName.toLowerCase());
    }
}
