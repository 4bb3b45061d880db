/*
 * Imports rows into a table from an uploaded .txt or .xls file and answers with a short result
 * string that has success and msg keys. doPost checks that the request is multipart and passes its
 * parts to doFileUpload. doFileUpload reads the tableId and clear form fields, picks the format
 * from the file name's extension, and hands the file stream to importFromTxt or importFromXls.
 * Both importers match header fields against the table's columns with rozpoznajKolumny, turn the
 * remaining rows into Record objects, optionally clear old values, and then call saveRecords, each
 * step inside a TransactionWrapper Hibernate transaction. userId, tableId, czyTxt and czyXls are
 * instance fields written early in a request and read later by the importers.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.CUF.util.extension.ServletTools;
import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.talrarex.util.virtualtables.MyJXLException;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.RecordHelper;
import com.talrarex.util.virtualtables.TablesImporter;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateRunnable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * The limit covers the whole multipart request, file and form fields together, and the container
 * applies it when getParts is called.
 */
@MultipartConfig(
    maxRequestSize = 1_200_000    // maksymalnie 1 200 kB
)
public class fileUpload extends HttpServlet {

    /**
     * Filled from the session in doPost and passed to RecordHelper.saveRecord for every stored
     * record.
     */
    protected String userId;
    /**
     * Set from the tableId form field and read by both importers and by saveRecords; doFileUpload
     * never resets it, so a request without that field keeps the value left by an earlier one.
     */
    protected String tableId;
    protected List<Part> parts;
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(fileUpload.class);
    /**
     * Both flags are set by czyZleRozszerzenie as a side effect and reset to false at the start of
     * each doFileUpload; they choose the importer.
     */
    private boolean czyTxt; //czy dokument tekstowy
    private boolean czyXls; //czy dokument Excela
    /**
     * Used to decode form field values when the part's Content-Type names no supported charset.
     */
    private static final String DEFAULT_CHARSET="ISO-8859-1"; //Jesli nie ma podanego zadnego w naglowku

    /**
     * Default Constructor
     */
    public fileUpload() {
	super();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
	    super.init(config);
        tableId = null;
        parts = null;
    }

    /**
     * GET requests get an empty response; uploads come only through doPost.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
		    throws ServletException, IOException {
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
		    throws ServletException, IOException {
        // pobieranie danych z sesji
	    userId = "" + request.getSession().getAttribute("username");

        // A non-multipart request is only logged, and nothing is written to the response.
        if (!isMultipartContent(request)) {
            String msg = "Próba wysłania niepoprawnej treści do servletu.\n ";
            msg += "\tpowinno być 'multipart/form-data.";
            log.error(msg);
            return;
        }
        
        parts = null;
        // getParts returns a Collection, which is cast to List here.
        parts = (List<Part>) request.getParts();
        
        String jsonResult;
        try {
            jsonResult = doFileUpload(parts);
        } catch (MyJXLException e) {
            log.error("nie znaleziono żadnej odpowiadającej kolumny w pliku", e);
            jsonResult  = "{success : false, msg : PW.t('brak_odpow_kolumny') }";
        } catch( IllegalArgumentException e){
            log.error("Dokument zawierał niedozwolone znaki", e);
            jsonResult  = "{success : false, msg : PW.t('niedozwolone_znaki') }";
        }
        // The result is sent as text/html on a single line, so the client reads it from the
        // response body.
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println(jsonResult);
        log.info("wysłano odpowiedź: " + jsonResult);
    }

    /**
     * Walks the parts once, collecting the form fields and the file stream, then runs one importer
     * after the loop. If no file part with an accepted extension arrives, neither flag is set and
     * null is returned.
     */
    private String doFileUpload(List<Part> items) throws MyJXLException {
        // clear becomes true whenever a field named clear is present, whatever its value.
        boolean clear = false;
        String result = null;
        czyTxt = false;
        czyXls = false;
        InputStream uploadedStream = null;
        
        try {
            for (Part part : items) {
                if (ServletTools.isFormField(part)) {
                    /*
                     * Content-Type pola nie zawsze zawiera charset=..,
                     * wtedy używany jest domyślny charset.
                     */
                    if ("tableId".equals(ServletTools.getFieldName(part))) {
                        // The raw bytes are decoded with the charset from the part's Content-Type.
                        // For example, "text/plain; charset=UTF-8" decodes as UTF-8, and no
                        // charset falls back to ISO-8859-1.
                        tableId = new String(IOUtils.toByteArray(part.getInputStream()), 
                                getCharsetFromContentTypeString(part.getContentType()));
                    }
                    if ("clear".equals(ServletTools.getFieldName(part))) {
                        clear = true;
                    }
                } else {
                    // A rejected name returns at once, so parts after it are never read.
                    if (czyZleRozszerzenie(part.getSubmittedFileName())) {
                        result = badFilExtensionJSON();
                        log.error("próba importu z pliku o nazwie: " + part.getName());
                        return result;
                    }
                    try {
                        // If several file parts are sent, each one replaces uploadedStream, so
                        // only the last is imported.
                        uploadedStream = part.getInputStream();
                    } catch (IOException e) {
                        // After an IOException, uploadedStream keeps its earlier value, possibly
                        // null, and the loop continues.
                        log.error("problemy z przetwarzaniem przeslanego pliku: " + part.getName());
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // If files with both extensions were sent, both flags are true and the text importer
            // wins.
            if (czyTxt) {
                result = importFromTxt(tableId,uploadedStream,clear);
            } else if (czyXls) {
                result = importFromXls(tableId,uploadedStream,clear);
            }
        } catch (Exception e) {
            log.error("problemy z przetwarzaniem pliku uploadowanego", e);
            result  = "{success : false, msg : PW.t('problemy_z_przetw') }";
        } finally {
            // The stream is closed only after the importer returns, so each importer must read it
            // fully inside its call.
            IOUtils.closeQuietly(uploadedStream);
        }
        return result;
    }

    /**
     * The first line is the header of ';'-separated column ids, and TablesImporter.getRecords
     * parses the remaining lines against the matched columns. An empty file or a header with no
     * known column raises MyJXLException, which the catch below turns into the failure message.
     */
    public String importFromTxt(final String tableId, final InputStream uploadedStream, final boolean clear) throws MyJXLException{
		return (String) TransactionWrapper.get().doInHibernateTransaction( new HibernateCallable(){
        
        @Override
		 public Object call(Session session) {
			 
		
        	// Without an explicit charset, InputStreamReader decodes with the platform default
        	// charset.
        	BufferedReader br = new BufferedReader(new InputStreamReader(uploadedStream));
		  
        	String line   = null;
		  
        	ArrayList<Column> columns;
		  
        	String result;
        	ArrayList<Record> records = null;
		  
        	try {
		    	  
        		line = br.readLine();
        		if (line == null) {
        			throw new MyJXLException("pusty plik!");
        		}

        		// sprawdzenie czy w pliku znajdują się kolumny odpowiadające
        		// istniejacym w tabeli
        		columns = rozpoznajKolumny(line, tableId);

        		// brak kolumn
        		if (columns.size() <= 0) {
        			log.error("powinna być jakaś kolumna w pliku tekstowym!");
        			throw new MyJXLException("nie znaleziono żadnej odpowiadającej kolumny!");
        		}

        		log.info("kolumn: " + columns.size());

        		// Per-column and per-record details are written only when debug logging is
        		// enabled.
        		if (log.isDebugEnabled()) {
        			for (Column c : columns) {
        				log.info("kolumna " + c.getId() + "nazwa: " + c.getName());
        			}
        		}
        		TablesImporter tti = new TablesImporter();
        		records = tti.getRecords(br, columns);
        		if (log.isDebugEnabled()) {
        			log.info("mamy rekordów: " + records.size());
        			for (Record r : records) {
        				log.info(r.toJsonString());
        			}
        		}
				// jeśli zaznaczono usuwanie starych wartości
				if (clear) {
					VTable.clearTableValues(tableId);
				}
        		// zapisywanie rekordów
        		result = saveRecords(records, tableId);
		    	  
        	} catch (IOException | MyJXLException e) {
        		log.error("problemy z przetwarzaniem pliku uploadowanego", e);
        		log.error(e.getMessage(), e);
        		result  = "{success : false, msg : PW.t('problemy_z_przetw') }";
        	}
		  
        	return result;
         }
		});
    }

    /**
     * Reads the first sheet of the workbook through the jxl library. Row 0 holds column ids, and
     * later rows hold values in the same column order. The workbook is closed in finally on every
     * path where it was opened.
     */
    private String importFromXls(final String tableId, final InputStream uploadedStream, final boolean clear) throws MyJXLException{
		return (String) TransactionWrapper.get().doInHibernateTransaction( new HibernateCallable(){
        
        @Override
		 public Object call(Session session) {
			 
        	ArrayList<Column> columns = null;
        	Workbook workbook = null;
        	String result = null;
        	ArrayList<Record> records;
		  
        	Sheet sheet = null;
        	try {
				workbook = Workbook.getWorkbook(uploadedStream);
				sheet = workbook.getSheet(0);

				// sprawdzenie czy w pliku znajdują się kolumny odpowiadające
				// istniejacym w tabeli
				columns = rozpoznajKolumny(sheet, tableId);

				// brak odpowiednich kolumn
				if (columns.isEmpty() || columns.get(0) == null) {
					log.error("powinna być jakaś kolumna w arkuszu Excela!");
					throw new MyJXLException(
							"nie znaleziono żadnej odpowiadającej kolumny!");
				}
				
				log.info("próba wczytania rekordów do tabeli: " + tableId);
				records = readRecordsFromSheet(sheet, columns);

				// jeśli zaznaczono usuwanie starych wartości
				if (clear) {
					VTable.clearTableValues(tableId);
				}
				// zapisywanie rekordów
				result = saveRecords(records, tableId);

				
			} catch (BiffException e) {
				log.error("czytanie pliku BIFF? nie powinno mieć miejsca..", e);
				result =  "{success : false , msg: PW.t('problemy_z_przetw') }";
			} catch (IOException | MyJXLException e) {
				log.error("błąd w czytaniu pliku xls", e);
				result =  "{success : false , msg: PW.t('problemy_z_przetw') }";
			} finally {
				// workbook is null when getWorkbook itself threw.
				if (workbook != null) {
					workbook.close();
				}
			}
            
            return result ;
         }
		});
    }

    /**
     * Sheet column j maps to columns.get(j), and row 0 is skipped as the header. Each later row i
     * becomes a Record numbered i, so a sheet with 4 rows yields records 1, 2 and 3. An empty
     * column list returns null.
     */
    private ArrayList<Record> readRecordsFromSheet(Sheet sheet, ArrayList<Column> columns) {
        int ileKolumn =  columns.size();
        if( ileKolumn  <= 0 ){
            return null;
        }
        ArrayList<Record> records = new ArrayList<Record>();
        int ile= sheet.getRows();
        for( int i = 1; i < ile; i++){
            Record rec = new Record(i );
            for( int j = 0; j < ileKolumn; j++){
                String value = sheet.getCell( j, i).getContents();
                Column c = columns.get( j );
                // A null entry comes from a header id with no matching column, so that whole sheet
                // column is skipped.
                if( c == null ){
                    log.error("wystąpiła pusta kolumna. indeks kolumny: " + j);
                }else{
                    log.info("ustawiam wartość: " + value + " w kolumnie: " + c.getId() );
                    rec.setValue(c.getId(), value, c.getType().getId());
                }
            }
            records.add(rec);
        }
        return records;
    }

    /**
     * Reads header cells of row 0 from left to right and stops at the first empty one. Every id is
     * looked up and added even when the lookup gives null, so list positions stay equal to sheet
     * column indices. For example, headers "a", "b", "", "c" yield two entries, and "c" is
     * ignored.
     */
    private ArrayList<Column> rozpoznajKolumny(final Sheet sheet, final String tableId) {
        
        return (ArrayList<Column>)TransactionWrapper.get().doInHibernateTransaction( new HibernateCallable(){
				
               @Override
        		 public Object call(Session session) {
                    int ile = sheet.getColumns();
			
			// Zero columns is only logged; the loop then does not run and an empty list is
			// returned.
			if( ile <= 0 ){
				log.error("J Excel API mowi, że w arkuszu jest 0 kolumn! ilosc kolumn: " +
					sheet.getColumns());
			}
			ArrayList<Column> cols   = new ArrayList<Column>();
			for( int i = 0; i < ile; i++){
				String columnId  = sheet.getCell( i, 0).getContents();
				if( 0 == columnId.compareTo("")){
					return cols; //pusta kolumna kończy rozpoznawanie w Excelu 
				}
			cols.add(VColumn.getColumn(tableId, columnId));
			}
               return cols;
               }
        		 
        });

    }

    /**
     * Reads the Table entity to learn its current row count and appends every non-empty record
     * after it, then stores the new count. For example, with getRows() = 10 and three records of
     * which one is empty, records land at rows 10 and 11 and rows becomes 12. A missing table
     * throws HibernateException out of run.
     */
    private String saveRecords(final ArrayList<Record> records, final String tableId) {
        /* Rekordy pobrane z pliku zostają sprawdzone i dodane do bazy danych */
        TransactionWrapper.get().doInHibernateTransaction( new HibernateRunnable(){
        
        @Override
            public void run(Session session) {
            RecordHelper rh = new RecordHelper( tableId);
            rh.load();
				    Table table = session.get(Table.class, tableId );
            if(table == null)
            {
            log.error("nie istnieje tabela: " + tableId);
            throw new HibernateException("nie istnieje tabela: " + tableId, new Exception());
            }
            int rowNo = table.getRows();
            for(Record rec : records ){
                // Empty records are skipped and do not use up a row number.
                if(!rec.isEmpty()){
                    rh.saveRecord(rowNo, rec, userId);
                    rowNo++;
                }
            }
            
            table.setRows( rowNo );
            session.update(table);
         }
      });
            // The success string is returned once the transaction call comes back, with no check
            // of how many records were saved.
            return "{success : true, msg: PW.t('udalo_sie') }";
    }

    /**
     * Splits the header line on ';' and looks up each field as a column id. Unlike the sheet
     * version, unknown ids are dropped, so "id;name;xyz" with xyz unknown gives just the id and
     * name columns. A trailing ';' leaves an empty last field, which is also looked up.
     */
    private ArrayList<Column> rozpoznajKolumny(final String line, final String tableId) {
      
        return (ArrayList<Column>)TransactionWrapper.get().doInHibernateTransaction( new HibernateCallable(){
          
          @Override
              public Object call(Session session) {
        		  char separator = ';';// separator w plikach
				// tekstowych
				ArrayList<Column> columns = new ArrayList<Column>();
				String rest = line;
				int index;
				String value;
				Column c;
				// Each pass takes the text before the next ';' and keeps the rest for the next
				// pass.
				while ((index = rest.indexOf(separator)) >= 0) {
					value = rest.substring(0, index);
					rest = rest.substring(index + 1);
					c = VColumn.getColumn(tableId, value);
				    if (c != null) {
				   	    columns.add(c);
				    }
				}// end of loop
				  // The text after the last separator, or the whole line if there is none, is the
				  // final field.
				  c = VColumn.getColumn(tableId, rest);
				  if (c != null) {
					  columns.add(c);
				  }

				  return columns;
              
              }
          });

        }
    
    
    private String badFilExtensionJSON() {
        return "{success : false, msg : PW.t('zle_rozsz_pliku')}";
    }

    /**
     * Returns true for a file name that must be rejected: null, shorter than 4 characters, or not
     * ending in .txt or .xls in any letter case. For example, "DATA.XLS" is accepted and sets
     * czyXls, while "data.xlsx" is rejected because its last four characters are "xlsx".
     */
    private boolean czyZleRozszerzenie(String name) {
        if (name == null || name.length() < 4) {
            return true;
        }
        String extension = name.substring(name.length() - 4);
        if ( 0 ==  extension.compareToIgnoreCase(".txt")) {
            czyTxt =  true;
            return false;
        } else if ( 0 == extension.compareToIgnoreCase(".xls")) {
            czyXls = true;
            return false;
        }
        return true;
    }

    /**
     * The check ignores case and accepts any multipart subtype; for example, "Multipart/Form-Data;
     * boundary=x" passes.
     */
    private boolean isMultipartContent(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (contentType == null) {
            return false;
        }
        return contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/");
    }

    /**
     * Takes the run of letters, digits and hyphens after "charset=", ignoring case, and returns it
     * when the JVM supports it. For example, "text/plain; charset=utf-8" gives "utf-8". A null
     * Content-Type, no match or an unsupported name returns DEFAULT_CHARSET.
     */
    private static String getCharsetFromContentTypeString(String contentType) {
        if( contentType != null ){            
            String pattern = "charset=([a-z\\d\\-]*)";    
            Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(contentType);
            if ( matcher.find() ){
                // name in capturing group 1 
                String charset = matcher.group(1);
                if( Charset.isSupported(charset) ){
                    return charset;
                }
            }
        }
        return DEFAULT_CHARSET;
    }
}
