/*
 * Produces a JavaScript snippet for the table named by tableId. The snippet holds
 * Ext.grid.CheckColumn plugins for columns whose type id contains "Boolean", plus the functions
 * getValuesDataStore and getValuesColumnModel. doGet builds it in one Hibernate transaction by
 * concatenating the plugin definitions, the plugin registration code, the data store function and
 * the column model function. An empty or unknown tableId gives stub functions returning
 * emptyColumnModel and emptyDataStore. A missing tableId is only logged, and the body stays empty.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.util.virtualtables.RecordHelper;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateRunnable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/** 
 * Servlet zwracający skrypt JavaScript do generowania EXT JS GRID w javascript.
 */
public class getValuesJavaScript extends HttpServlet {
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger( getValuesJavaScript.class);

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/javascript");
        String tableId = request.getParameter("tableId");
        // The writer is fetched before the transaction so the anonymous runnable can print the
        // finished script through it.
        final PrintWriter out = response.getWriter();
        if( tableId == null ){
            String msg = "próba pobrania informacji o kolumnach. potrzebny parametr: tableId";
            log.error( msg );
        }else{
          TransactionWrapper.get().doInHibernateTransaction( new HibernateRunnable(){
        
          @Override
              public void run(Session session) {
              
              String javascript;
              // The empty-string test runs before VTManager.exists, so "" never reaches the
              // lookup.
              if( tableId.compareTo("") != 0 && VTManager.exists(tableId)) {
                  RecordHelper vtr = new RecordHelper( tableId );
                  vtr.load();
                  // Order matters: the checkcolumn variables must be declared before
                  // addCheckColumnPlugins' code pushes them into the grid.
                  javascript = createCheckColumnPlugins( tableId, vtr);
                  javascript += addCheckColumnPlugins( tableId );
                  javascript += createDataStoreJavaScript( tableId, vtr);
                  javascript += createColumnModelJavaScript( tableId, vtr);
              }
              else
              {
                  // pusta lub nieistniejąca tabela - puste model kolumn i data store
                  javascript = "function getValuesColumnModel(){return emptyColumnModel;}\n";
                  javascript += "function getValuesDataStore(){return emptyDataStore;}\n";
              }
              out.println( javascript );
              
              }
          });
        }
    }

    /**
     * For each column whose type id contains "Boolean", declares a variable named checkcolumn_
     * plus the column id. The column name goes through escapeJsString, while the id is inserted as
     * it stands. For example, a column with id 7 and name "Paid" yields var checkcolumn_7 with
     * header 'Paid' and dataIndex '7'.
     */
    public String createCheckColumnPlugins( final String tableId, final RecordHelper vtr){
        
        return (String)TransactionWrapper.get().doInHibernateTransaction( new HibernateCallable(){
               
               @Override
        		 public Object call(Session session) {
        String result =  "";
        ArrayList<Column> columns = VColumn.getColumns( tableId );
        for(int i = 0; i < columns.size(); i++){
            String colTypeId = columns.get(i).getType().getId();
            if(colTypeId.contains("Boolean")){
                result += "var checkcolumn_"+columns.get(i).getId()+" =new Ext.grid.CheckColumn({\n";
                result += "\theader : '"+escapeJsString(columns.get(i).getName())+"',\n";
                result += "\tdataIndex : '"+ columns.get(i).getId() + "',\n";
                result += "\teditor : {xtype: 'checkbox'},\n";
                result += "\twidth : 55\n";
                result += "});\n";
            }
        }
        log.info("utworzono checkcolumn plugin :\n" + result);
        return result;
        
        }
          });


    }
    
 
    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': case '>': case '&': case '\u2028': case '\u2029':
                    sb.append(String.format("\\u%04x", (int) ch)); break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same "Boolean" filter as createCheckColumnPlugins, so each variable it names was
     * declared there. For each one it pushes the plugin onto the component with id valuesGrid and
     * calls its init with that grid, which needs the grid to exist when the script runs.
     */
    private String addCheckColumnPlugins( final String tableId){
       return (String)TransactionWrapper.get().doInHibernateTransaction( new HibernateCallable(){
               
               @Override
        		 public Object call(Session session) {
        String result =  "";
        ArrayList<Column> columns = VColumn.getColumns( tableId );
        for(int i = 0; i < columns.size(); i++){
            String colTypeId = columns.get(i).getType().getId();
            if(colTypeId.contains("Boolean")){
                result += "Ext.getCmp('valuesGrid').plugins.push(checkcolumn_"+columns.get(i).getId()+");\n";
                result += "\ncheckcolumn_"+columns.get(i).getId()+".init(Ext.getCmp('valuesGrid'));\n";
            }
        }
        log.info("dodano checkcolumn plugin\n" );
        return result;
               }
       });
    }

    /** 
     *  Zwraca Stringa zawierającego w JavaScripcie funkcji odpowiedzialną za wygenerowanie modelu kolumn
	 *  dla obiektu EXT.grid.GridPanel
     */
    private String createColumnModelJavaScript( String tableId, RecordHelper vtr) {
        // The defaults block makes every column sortable; the column entries themselves come from
        // RecordHelper.getJsonColumnsForColumnModel.
        String result =  "\nfunction getValuesColumnModel(){\n";
        result += "\tvar valuesColumnModel = new Ext.grid.ColumnModel( {\n";
        result += "\t\tdefaults : {\n";

        result += "\t\t// becouse columns are not sortable by default\n";
        result += "\t\t\tsortable : true\n";
        result += "\t\t},\n";
        result += "\t\tcolumns : [\n";

        log.info("zaczynam generowanie modelu kolumn dla tabeli o id: " + tableId );
        result += vtr.getJsonColumnsForColumnModel();
        
        result += "]\n";
        result += "\t});\n";
        result += "\treturn valuesColumnModel;\n";
        result += "};\n\n";
        log.info("wygenerowano columnModel dla tabeli o id: " + tableId );
        return result; 
    }
    

    /**
     * Builds a JsonStore that loads by GET from the getJsonValues servlet. Its root 'values'
     * matches the key that servlet writes, and records are keyed by their 'id' property. The field
     * list comes from RecordHelper.getJsonFieldsForDataStore.
     */
    private String createDataStoreJavaScript( String tableId, final RecordHelper vtr) {
  
  log.info("zaczynam generowanie data store'a dla wartosci");
        String result = "function getValuesDataStore(){\n";
        result += "\tvaluesDataStore = new Ext.data.JsonStore( {\n";
        result += "\t\tproxy: new Ext.data.HttpProxy({\n";
        result += "\t\t\tmethod: 'GET',\n";
        result += "\t\t\turl: 'com.talrarex.servlet.virtualtables.getJsonValues.customServlet',\n";
        result += "\t\t\ttimeout: 300000\n";
        result += "\t\t}),\n";
        // The base parameter tableId starts empty here; the store sends no table id unless the
        // page sets this value before loading.
        result += "\t\t\tbaseParams: {tableId: ''},\n";
        result += "\t\tdeletedRecords : new Array(0),\n";
        result += "\t\troot : 'values',\n";
        result += "\t\tidProperty : 'id',\n";
        result += "\t\tfields : [\n";
        result += "\t\t\t" + vtr.getJsonFieldsForDataStore();
        result += "]\n";
        result += "\t\t\t});\n";
        result += "\treturn valuesDataStore;\n";
        result += "};\n";

        log.info("wygenerowano data store'a dla wartosci");

        return result;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
		    throws ServletException, IOException {
    }
}
