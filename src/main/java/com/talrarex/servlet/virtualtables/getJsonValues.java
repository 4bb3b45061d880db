/*
 * Answers GET requests with a JSON object whose "values" array holds the records of the table
 * named by the tableId request parameter. The array body comes from RecordHelper.getJsonValues,
 * read inside a TransactionWrapper Hibernate transaction. A missing parameter or a table that
 * VTManager does not know gives an empty array. POST requests get no body.
 */
package com.talrarex.servlet.virtualtables;

import com.talrarex.util.virtualtables.RecordHelper;
import com.talrarex.util.virtualtables.VTManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateRunnable;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Servlet do zwracania ExtJSowemu gridowi obiektu JSON z wartościami ze zbioru rekordów
 * dla konkretnej tabeli.
 */
public class getJsonValues extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger( getJsonValues.class);
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html");
        String tableId = request.getParameter("tableId");
        // The builder is opened with the wrapper so that every path can close it with "]}";
        // without a tableId the reply is { "values" : []}.
        final StringBuilder jsonValues = new StringBuilder("{ \"values\" : [");

        if(tableId != null )
        {
            TransactionWrapper.get().doInHibernateTransaction( new HibernateRunnable(){
        
            @Override
              public void run(Session session) {
                // The existence check runs inside the same transaction as the load that follows.
                if( VTManager.exists(tableId) )
                {
                    jsonValues.append(getJsonValuesString( tableId ));
                }
                else log.info("próba pobrania wartości dla nieistniejącej tabeli o id: " + tableId );
            }
            });
            
        }
        jsonValues.append("]}");
        PrintWriter out = response.getWriter();
        out.println(jsonValues);
        log.info("wysłano informację o wartościach dla tabeli o id: " + tableId);
    }

    /**
     * Loads a RecordHelper for the table and returns its getJsonValues text, which doGet inserts
     * between the array brackets as it stands.
     */
    public String getJsonValuesString(final String tableId){
      return (String)TransactionWrapper.get().doInHibernateTransaction( new HibernateCallable(){
          
          @Override
              public Object call(Session session) {
           RecordHelper vtr = new RecordHelper(tableId);
           vtr.load(); 
           return vtr.getJsonValues();
         }
        });
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
		    throws ServletException, IOException {

    }

}
