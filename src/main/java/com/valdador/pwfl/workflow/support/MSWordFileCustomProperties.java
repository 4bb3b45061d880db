package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The archive's custom document property of Word (OOXML) files: a served copy carries the id of its
 * archive file, so that an edited copy can be told apart; a stored file never carries it.
 */
public final class MSWordFileCustomProperties {

	private static final Logger log = LoggerFactory.getLogger(MSWordFileCustomProperties.class);

	static final String FILE_ID = "PlusWorkflowFileId";

	private static final List<String> EXTENSIONS = Arrays.asList("docx", "docm", "dotx", "dotm");

	private MSWordFileCustomProperties() {
	}

	/** The content with the file's id set as custom property; other than Word files unchanged. */
	public static InputStream addProperties(InputStream is, WfFile file) throws IOException {
		if (!isWordFile(file)) {
			return is;
		}
		byte[] content = IOUtils.toByteArray(is);
		IOUtils.closeQuietly(is);
		try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(content))) {
			POIXMLProperties.CustomProperties properties = document.getProperties().getCustomProperties();
			remove(properties.getUnderlyingProperties());
			properties.addProperty(FILE_ID, String.valueOf(file.getId()));
			return write(document);
		} catch (Exception e) {
			log.warn("Cannot set the properties of Word file [{}]: {}", file.getFileName(), e.getMessage());
			return new ByteArrayInputStream(content);
		}
	}

	/** The content without the archive's custom property; the bytes stay as they are when it has none. */
	public static InputStream clearProperties(InputStream is, WfFile file) throws IOException {
		if (!isWordFile(file)) {
			return is;
		}
		byte[] content = IOUtils.toByteArray(is);
		IOUtils.closeQuietly(is);
		try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(content))) {
			POIXMLProperties.CustomProperties properties = document.getProperties().getCustomProperties();
			if (!properties.contains(FILE_ID)) {
				return new ByteArrayInputStream(content);
			}
			remove(properties.getUnderlyingProperties());
			return write(document);
		} catch (Exception e) {
			log.warn("Cannot clear the properties of Word file [{}]: {}", file.getFileName(), e.getMessage());
			return new ByteArrayInputStream(content);
		}
	}

	private static boolean isWordFile(WfFile file) {
		return file != null && file.getFileName() != null
				&& EXTENSIONS.contains(FilenameUtils.getExtension(file.getFileName()).toLowerCase());
	}

	private static void remove(CTProperties properties) {
		for (int i = properties.sizeOfPropertyArray() - 1; i >= 0; i--) {
			if (FILE_ID.equals(properties.getPropertyArray(i).getName())) {
				properties.removeProperty(i);
			}
		}
	}

	private static InputStream write(XWPFDocument document) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}
}
