/*
 * Runs queries against the per-class Lucene indexes that IndexFiles writes and turns the hits into
 * results. Search queries several index folders at once and returns Dokumenty rows whose scores
 * are scaled to the best hit. searchTop queries the content of one class and returns a
 * TopDocuments with scores by file id and the searched words; callers pass that to map to score
 * their document list and to highlightBestFragments to attach snippets. buildQuery and analyze
 * turn the phrase into terms with the analyzer used at indexing, while words and fragments cut
 * snippets by plain lower-case substring search.
 */
package com.talrarex.util.FullTextSearch;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.FullTextSearch.meta.SearchMeta;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Searches the full-text indexes that IndexFiles writes (one Lucene index a document class, in the
 * class's index folder; fields "content" and "index"). A phrase in quotes is searched as a phrase,
 * otherwise every word must occur; a word ending with * matches as a prefix.
 */
public class SearchFiles {

	/**
	 * Search reads at most this many hits from each folder, so its result can hold that many per
	 * directory.
	 */
	private static final int MAX_HITS = 1000;
	/**
	 * Each fragment spans this many characters on either side of a match; at most MAX_FRAGMENTS
	 * fragments are kept for one text.
	 */
	private static final int FRAGMENT_RADIUS = 80;
	private static final int MAX_FRAGMENTS = 3;

	/** The files of one class found by content, with their scores, best first. */
	public static class TopDocuments {

		/**
		 * Shared result for a class without an index or a phrase without words; its collections
		 * are immutable, and map on it sets every score to 0.
		 */
		public static final TopDocuments EMPTY = new TopDocuments(Collections.emptyMap(), Collections.emptyList());

		/**
		 * Keyed by file id in hit order (searchTop fills a LinkedHashMap), so getDocumentsFileIds
		 * lists the best file first.
		 */
		private final Map<Long, Float> scores;
		/**
		 * Lower-cased words of the phrase, used by highlightBestFragments to find snippets.
		 */
		private final List<String> words;

		TopDocuments(Map<Long, Float> scores, List<String> words) {
			this.scores = scores;
			this.words = words;
		}

		public Long[] getDocumentsFileIds() {
			return scores.keySet().toArray(new Long[0]);
		}

		/** Gives each document the score of its file. */
		public void map(List<ExtendedDocumentData> documents) {
			for (ExtendedDocumentData document : documents) {
				// A document whose file was not among the hits gets 0 rather than null.
				Float score = scores.get(document.getLFileId());
				document.setIndexScore(score == null ? 0f : score);
			}
		}
	}

	/**
	 * Searches the field ("content" or "index") of the indexes in the folders; scores are relative to
	 * the best hit. Content is the whole text with meta.isShowContent(), else its matching fragments.
	 */
	public static List<Dokumenty> Search(List<String> directories, String field, SearchMeta meta) throws IOException {
		List<Dokumenty> result = new ArrayList<>();
		List<String> words = words(meta.getPhrase());
		float maxScore = 0f;
		Query query = buildQuery(field, meta.getPhrase());
		// A phrase without words returns an empty list before any folder is opened.
		if (query == null) {
			return result;
		}
		for (String directory : directories) {
			// listFiles gives null for a path that is not a directory; such folders and empty ones
			// are skipped, since opening a reader on a folder with no index throws.
			File[] files = new File(directory).listFiles();
			if (files == null || files.length == 0) {
				continue;
			}
			try (IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(directory)))) {
				IndexSearcher searcher = new IndexSearcher(reader);
				TopDocs top = searcher.search(query, MAX_HITS);
				for (ScoreDoc hit : top.scoreDocs) {
					Document doc = searcher.doc(hit.doc);
					Dokumenty found = new Dokumenty();
					found.setType_id(doc.get(IndexFiles.FIELD_DOC_CLASS_ID));
					found.setDocument_id(doc.get(IndexFiles.FIELD_DOCUMENT_ID));
					found.setFile_id(doc.get(IndexFiles.FIELD_FILE_ID));
					found.setScore(hit.score);
					// The stored text of the searched field is used, so a search on "index" shows
					// index values rather than content; a missing field becomes "".
					String text = StringUtils.defaultString(doc.get(field));
					found.setContent(meta.isShowContent() ? text : fragments(text, words));
					// maxScore is tracked across all folders, so scores from different classes are
					// scaled against one best hit.
					maxScore = Math.max(maxScore, hit.score);
					result.add(found);
				}
			}
		}
		for (Dokumenty found : result) {
			// Example: raw scores 4.0, 2.0 and 1.0 become 1.0, 0.5 and 0.25; if no hit scored
			// above 0, every score becomes 0 and no division by zero happens.
			found.setScore(maxScore > 0 ? found.getScore() / maxScore : 0f);
		}
		return result;
	}

	/** The files of the class whose content matches the phrase, at most limit of them. */
	public static TopDocuments searchTop(Long docClassId, String phrase, int limit) throws IOException {
		String indexPath = indexPath(docClassId);
		if (indexPath == null) {
			return TopDocuments.EMPTY;
		}
		Query query = buildQuery(IndexFiles.FIELD_CONTENT, phrase);
		if (query == null) {
			return TopDocuments.EMPTY;
		}
		Map<Long, Float> scores = new LinkedHashMap<>();
		try (IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// Lucene requires at least one requested hit, so a limit of 0 or less still asks for
			// one.
			TopDocs top = searcher.search(query, Math.max(limit, 1));
			for (ScoreDoc hit : top.scoreDocs) {
				String fileId = searcher.doc(hit.doc).get(IndexFiles.FIELD_FILE_ID);
				// Missing or non-numeric file ids are skipped; putIfAbsent keeps the first, and
				// therefore highest, score when a file id occurs twice.
				if (StringUtils.isNumeric(fileId)) {
					scores.putIfAbsent(Long.valueOf(fileId), hit.score);
				}
			}
		}
		return new TopDocuments(scores, words(phrase));
	}

	/** Sets on each document the fragments of its file's content that match the searched words. */
	public static void highlightBestFragments(Long docClassId, TopDocuments topDocuments, List<ExtendedDocumentData> documents)
			throws IOException {
		String indexPath = indexPath(docClassId);
		// Without an index or searched words there is nothing to highlight, and every document
		// keeps the fragments it already had.
		if (indexPath == null || topDocuments.words.isEmpty()) {
			return;
		}
		try (IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			for (ExtendedDocumentData document : documents) {
				// Looks up the file's entry by exact id; IndexFiles replaces entries by that same
				// term, so there is at most one to find.
				TopDocs top = searcher.search(new TermQuery(new Term(IndexFiles.FIELD_FILE_ID, String.valueOf(document.getLFileId()))), 1);
				if (top.scoreDocs.length > 0) {
					String content = searcher.doc(top.scoreDocs[0].doc).get(IndexFiles.FIELD_CONTENT);
					// Documents whose file has no index entry are left unchanged.
					document.setBestFragments(fragments(StringUtils.defaultString(content), topDocuments.words));
				}
			}
		}
	}

	/**
	 * Resolves the class through the Spring context on every call and returns its folder only when
	 * the path is set, is a directory and holds at least one file; callers treat null as "no
	 * index" and return early.
	 */
	private static String indexPath(Long docClassId) {
		DocumentClass dc = SpringContext.getBean(DocumentClassService.class).get(docClassId);
		if (dc == null || StringUtils.isBlank(dc.getIndexPath()) || !new File(dc.getIndexPath()).isDirectory()) {
			return null;
		}
		File[] files = new File(dc.getIndexPath()).listFiles();
		return files == null || files.length == 0 ? null : dc.getIndexPath();
	}

	/** The query of the phrase on the field; null when the phrase has no words. */
	static Query buildQuery(String field, String phrase) throws IOException {
		String text = StringUtils.trimToEmpty(phrase);
		// A quoted phrase becomes a PhraseQuery, e.g. "annual report" is analysed to annual and
		// report, which must then appear next to each other in that order. A lone quote has length
		// 1, so it falls to the word branch, turns into a space and yields no query.
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			List<String> tokens = analyze(field, text.substring(1, text.length() - 1));
			if (tokens.isEmpty()) {
				return null;
			}
			PhraseQuery.Builder builder = new PhraseQuery.Builder();
			tokens.forEach(token -> builder.add(new Term(field, token)));
			return builder.build();
		}
		BooleanQuery.Builder builder = new BooleanQuery.Builder();
		boolean any = false;
		// Stray quotes become spaces, and every word separated by whitespace is required (MUST),
		// e.g. rep* budget gives a prefix query on rep AND a term query on budget.
		for (String word : StringUtils.split(text.replace("\"", " "))) {
			// Prefix words skip the analyzer and are only lower-cased, so the prefix is compared
			// with indexed terms as typed. A bare "*" has length 1, goes to analyze, yields no
			// token and adds nothing.
			if (word.endsWith("*") && word.length() > 1) {
				builder.add(new PrefixQuery(new Term(field, word.substring(0, word.length() - 1).toLowerCase(Locale.ROOT))),
						BooleanClause.Occur.MUST);
				any = true;
				continue;
			}
			// One word can yield several tokens, for example when it contains a hyphen, and each
			// token becomes its own required clause.
			for (String token : analyze(field, word)) {
				builder.add(new TermQuery(new Term(field, token)), BooleanClause.Occur.MUST);
				any = true;
			}
		}
		// null when no clause was added; every caller treats that as "nothing to search".
		return any ? builder.build() : null;
	}

	private static List<String> analyze(String field, String text) throws IOException {
		List<String> tokens = new ArrayList<>();
		// Uses a StandardAnalyzer like IndexFiles, so query tokens match indexed ones; reset, the
		// incrementToken loop and end follow the TokenStream contract, and skipping reset makes
		// the stream throw.
		try (Analyzer analyzer = new StandardAnalyzer(); TokenStream stream = analyzer.tokenStream(field, text)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			stream.reset();
			while (stream.incrementToken()) {
				tokens.add(term.toString());
			}
			stream.end();
		}
		return tokens;
	}

	/** The searched words, lower case, without quotes and wildcards. */
	private static List<String> words(String phrase) {
		List<String> words = new ArrayList<>();
		// Unlike buildQuery this does no analysis: the phrase is only split on whitespace and
		// lower-cased, e.g. "Budget" rep* gives [budget, rep].
		for (String word : StringUtils.split(StringUtils.defaultString(phrase).replace("\"", " ").replace("*", " "))) {
			words.add(word.toLowerCase(Locale.ROOT));
		}
		return words;
	}

	/** Up to three pieces of the text around the words, joined with " ... ". */
	static String fragments(String text, List<String> words) {
		// Matches are searched in a lower-cased copy, and their positions are used to cut the
		// original text.
		String lower = text.toLowerCase(Locale.ROOT);
		List<String> fragments = new ArrayList<>();
		// End of the last fragment cut, or -1 before the first. It is not reset between words, so
		// for every later word, any match before that point is skipped.
		int covered = -1;
		for (String word : words) {
			int from = 0;
			int at;
			// The limit counts fragments across all words; from moves past each match, so every
			// loop ends. Example with radius 80: "budget" at 100 cuts 20..186, so a match at 150
			// is skipped and one at 300 starts a new fragment.
			while (fragments.size() < MAX_FRAGMENTS && (at = lower.indexOf(word, from)) >= 0) {
				from = at + word.length();
				if (at < covered) {
					continue;
				}
				int start = Math.max(0, at - FRAGMENT_RADIUS);
				int end = Math.min(text.length(), at + word.length() + FRAGMENT_RADIUS);
				// Runs of whitespace, line breaks included, collapse to single spaces so each
				// snippet reads as one line.
				fragments.add(text.substring(start, end).replaceAll("\\s+", " ").trim());
				covered = end;
			}
		}
		// Gives "" when no word occurs in the text.
		return String.join(" ... ", fragments);
	}
}
