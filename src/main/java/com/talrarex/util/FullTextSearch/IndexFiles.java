/*
 * Builds and keeps one Lucene full-text index per document class, stored in that class's index
 * folder. addFile turns the uploaded stream into text through extractText and passes it to
 * addFileOCR, which writes one entry per file keyed by its file id; deleteFile removes that entry
 * again. Each write opens its own IndexWriter through openWriter and closes it at the end of the
 * call, which commits the change right away. IOExceptions are logged and not rethrown, so a failed
 * indexing step does not stop the caller.
 */
package com.talrarex.util.FullTextSearch;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

/**
 * The full-text index of a document class (Lucene, in the class's index folder): one entry a
 * file with its content ("content") and index values ("index").
 */
public class IndexFiles {

	private static final Logger log = Logger.getLogger(IndexFiles.class);

	/**
	 * SearchFiles reads these same field names back, so renaming one breaks lookups on indexes
	 * written before the change.
	 */
	public static final String FIELD_FILE_ID = "fileid";
	public static final String FIELD_DOCUMENT_ID = "documentid";
	public static final String FIELD_DOC_CLASS_ID = "docclassid";
	public static final String FIELD_CONTENT = "content";
	public static final String FIELD_INDEX = "index";

	/** Indexes the text of the content (Office formats through POI, anything else as UTF-8 text). */
	public static void addFile(InputStream is, WfFile file, DocumentClass dc, String documentId, Map<Long, Object> indexes) {
		try {
			// The whole stream is converted to text before any writer opens; if reading it fails,
			// the catch below logs it and nothing is written.
			addFileOCR(dc.getIndexPath(), extractText(is), String.valueOf(file.getId()), documentId, String.valueOf(dc.getId()), indexes);
		} catch (IOException e) {
			log.error("Nie udało się zaindeksować pliku " + file.getId(), e);
		}
	}

	/** Indexes the given text as the content of the file; an entry of the same file is replaced. */
	public static void addFileOCR(String indexPath, String content, String fileId, String documentId, String docClassId, Map<Long, Object> indexes) {
		// A class without an index folder has no full-text index, so the call does nothing.
		if (indexPath == null) {
			return;
		}
		try (IndexWriter writer = openWriter(indexPath)) {
			Document doc = new Document();
			doc.add(new StringField(FIELD_FILE_ID, fileId, Field.Store.YES));
			doc.add(new StringField(FIELD_DOCUMENT_ID, String.valueOf(documentId), Field.Store.YES));
			doc.add(new StringField(FIELD_DOC_CLASS_ID, String.valueOf(docClassId), Field.Store.YES));
			// Null content becomes an empty field, so the entry still exists and can be found by
			// its index values.
			doc.add(new TextField(FIELD_CONTENT, content == null ? "" : content, Field.Store.YES));
			// Non-null index values are joined with spaces in the map's iteration order, e.g. {1:
			// "budget", 2: null, 3: 42} gives "budget 42".
			String indexText = indexes == null ? "" : indexes.values().stream().filter(Objects::nonNull).map(String::valueOf)
					.collect(Collectors.joining(" "));
			doc.add(new TextField(FIELD_INDEX, indexText, Field.Store.YES));
			// updateDocument deletes any entry whose fileid term equals this id and then adds the
			// new one, so indexing a file again replaces its entry instead of duplicating it;
			// StringField keeps the id unanalysed, so the term matches only the exact id.
			writer.updateDocument(new Term(FIELD_FILE_ID, fileId), doc);
		} catch (IOException e) {
			log.error("Nie udało się zaindeksować pliku " + fileId, e);
		}
	}

	/** Removes the file's entry from the index. */
	public static void deleteFile(String indexPath, String fileId) {
		if (indexPath == null) {
			return;
		}
		try (IndexWriter writer = openWriter(indexPath)) {
			writer.deleteDocuments(new Term(FIELD_FILE_ID, fileId));
		} catch (IOException e) {
			log.error("Nie udało się usunąć pliku " + fileId + " z indeksu", e);
		}
	}

	private static IndexWriter openWriter(String indexPath) throws IOException {
		// SearchFiles analyses query words with a StandardAnalyzer too; both sides must analyse
		// alike or query terms miss indexed terms.
		IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
		// CREATE_OR_APPEND makes the first write create the index in an empty folder, and every
		// later write add to it.
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		return new IndexWriter(FSDirectory.open(Paths.get(indexPath)), config);
	}

	/**
	 * The stream is read fully into memory so the bytes can be tried twice: first by POI's
	 * extractor factory, then, if that throws anything, decoded as UTF-8. A binary file that POI
	 * does not read is therefore indexed as whatever its UTF-8 decoding yields.
	 */
	static String extractText(InputStream is) throws IOException {
		byte[] bytes = IOUtils.toByteArray(is);
		try (POITextExtractor extractor = ExtractorFactory.createExtractor(new ByteArrayInputStream(bytes))) {
			return extractor.getText();
		} catch (Exception e) {
			// not an Office document
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}
}
