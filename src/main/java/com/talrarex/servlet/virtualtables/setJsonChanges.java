package com.talrarex.servlet.virtualtables;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talrarex.database.virtualtables.ModifiedJSON;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.virtualtables.MyIdExistsException;
import com.talrarex.util.virtualtables.ObslugaZmian;
import com.talrarex.util.virtualtables.ObslugaZmianKolumny;
import com.talrarex.util.virtualtables.ObslugaZmianTabele;
import com.talrarex.util.virtualtables.ObslugaZmianWartosci;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

public class setJsonChanges extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(setJsonChanges.class);
	
	//Type informuje, dla którego grida
	//plugin wprowadza zmiany
	//Powiązane z tą wartością są nast. parametry
	protected String type;
	//TableId
	protected String tableId;
	//deleted contain list of ids od deleted records
	protected String[] deleted;
	//modified - lista "hashtable", z odpowiednio
	//zmapowanymi kluczami i wartościami
	//dla danych z jsona
	protected ArrayList<Hashtable<String,String>> modified;
	
	protected ObslugaZmian modifiedProcessor;
	
	protected int numberOfModified = 0;
	protected int numberOfDeleted = 0;
	
	String userId;
	public void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException 
	{
		
    }
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	IOException
	{
		userId = String.valueOf(request.getSession().getAttribute("username"));
		
		response.setContentType("text/html");
		
		// type
		type = request.getParameter("type");
		// json string
		String jsonString = request.getParameter("jsonString");
		log.info("zaczynam parsowanie json stringa ze zmianami: " +
				jsonString);
		
		if(parseJsonString(jsonString))
		{
			log.info("zaczynam wprowadzać zmiany");
			String summary = processRequestedChanges(
					type, tableId, deleted, modified);
			response.getWriter().write(summary);
		}
		else
		{
			response.getWriter().write("{result : PW.t('porazka'), " +
					"msg : PW.t('bad_json_changes')}");
			log.error("zly JSONString ze zmianami");
		}
			
	}
	
	/**
	 * Za każdym razem po wykonaniu się dowonolnych zmian
	 * wysyłana jest wiadomość o ich poprawnym zakończeniu
	 *	- jako JSON odbierany przez widok
	 * @return podsumowanie zmian lub null dla nieznanego typu
	 */
	private String getSummaryString()
	{
		String message = 
			createChangesDoneMessage(type, numberOfModified, numberOfDeleted);
		if(StringUtils.isEmpty(message))
			return null;
		return "{result : PW.t('uwaga'), msg : '" + message + "'}";
	}
	
	/**
	 * Metoda tworzaca wysylana jako odpowiedz wiadomosc o poprawnym 
	 * zakonczeniu wprowadzania zmian
	 * 
	 * @return String - message
	 */
	public String createChangesDoneMessage(String type, 
			Integer modificated, 
			Integer deleted)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<b>");
		
		if(type.compareTo("tablesGrid") == 0)
			builder.append(MessageHelper.getMessage("zapisanoTabele"));
		else if(type.compareTo("columnsGrid") == 0)
			builder.append(MessageHelper.getMessage("zapisanoKolumny"));
		else if(type.compareTo("valuesGrid") == 0)
			builder.append(MessageHelper.getMessage("zapisanoWartosci"));
		else
			return null;
		builder.append("</b></br>");

		builder.append("<table>");
		
		builder.append("<tr><td align=\"right\">");
		builder.append(MessageHelper.getMessage("zmodyfikowanychRekordow"));
		builder.append(": </td><td>");
		builder.append(modificated);
		builder.append("</td></tr>");
		
		builder.append("<tr><td align=\"right\">");
		builder.append(MessageHelper.getMessage("usunietychRekordow"));
		builder.append(": </td><td>");
		builder.append(deleted);
		builder.append("</td></tr>");
		
		builder.append("</table>");
		
		return builder.toString();
	}
	
	/**
	 * Z otrzymanego JSON stringa wypelnia zmienne obiektu
	 * 
	 * 
	 *     Przykładowy JSON string
	 * 	{"type":"columnsGrid",
	 *	"tableId":null,
	 *	"deleted":[],
	 *	"modified":[{"columnName":"123456789012345678901234567890","columnLabel":"test","directoryName":"que",
	 *	"length":"0","columnDescription":"desc","type":"BIGINT","id":""}]}
*
	 * @param jsonString
	 * @return boolean
	 */
	public boolean parseJsonString(String jsonString)
	{
		Gson gson = GsonFactory.getGson();
		ModifiedJSON mJsonData = null;
		
		try{
			mJsonData = gson.fromJson(jsonString, ModifiedJSON.class);
		}catch(JsonParseException jpe)
		{
			badJsonError(jsonString);
			log.error(jpe.getMessage(), jpe);
			return false;
		}
		type = mJsonData.getType();
		tableId = mJsonData.getTableId();
		deleted = mJsonData.getDeleted();
		parseModified(mJsonData.getModified());
		
		return true;
		
	}
	
	/**
	 * Wykonuje zmiany wybrane w obiekcie
	 * - usuwa i modyfikuje poszczególne rekordy
	 * 
	 * Przy aktualizacji korzysta z dynamicznego obiektu 
	 * klasy zgodnej z otrzymanym typem zmian
	 * do którego, w miarę parsowania, dodawane są wartości
	 * 
	 */
	protected String processRequestedChanges(String type, String tableId,
			final String[] del, final ArrayList<Hashtable<String, String>> modified)
	{
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) (session) -> {
			if(type.compareTo("tablesGrid") == 0)
			{
				numberOfDeleted = VTable.delete(del);
				modifiedProcessor = new ObslugaZmianTabele(modified, tableId, userId);
			}
			
			//usuwamy wszystkie zaznaczone kolumny
			//i przypisujemy odpowiedni modifiedProcessor
			if(type.compareTo("columnsGrid") == 0)
			{
				numberOfDeleted = VColumn.delete(tableId, del);
				modifiedProcessor = new ObslugaZmianKolumny(modified, tableId, userId);
			}
			
			if(type.compareTo("valuesGrid") == 0)
			{
				numberOfDeleted = VRecord.delete(tableId, del);
				modifiedProcessor = new ObslugaZmianWartosci(modified, tableId, userId);
			}
			return;
		});
			
		
		return (String) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) (session) -> {
			String result = null;
			//wykonujemy przypisany obiekt klasy obslugi zmian
			try{
				numberOfModified = modifiedProcessor.process();
				result = getSummaryString();
			}catch(MyIdExistsException miee)
			{
				result = "{result : PW.t('porazka'), msg : PW.t('zduplikowany') + '"
						+ StringEscapeUtils.escapeEcmaScript(String.valueOf(miee.objectId)) + "'}";
			}catch(HibernateException he)
			{
				log.info(he.getMessage(), he);
				result = "{result : PW.t('porazka'), msg : PW.t('bladBazy')}";
			}
			return result;
		});

	}
	
	/**
	 * Usuwa kolejno wskazane kolumny tabeli
	 * @param del
	 */
	protected void processDeletedColumns(final String[] del)
	{
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) (session) -> {
			for(int i = 0; i < del.length; i++)
			{
				VColumn.delete(tableId, del[i]);
				numberOfDeleted++;
			}
		});
		
	}
	 
	/**
	 * Wypełnia tablicę modified
	 * 
	 * Otrzymanie danych rekordów ma postać obiektu Json. Konieczna
	 * jest w związku z tym ich odpowiednia interpretacja
	 * i umieszczenie w odpowiednich zmiennych
	 * tej klasy
	 */
	private void parseModified(List<Map<String, String>> list)
	{
		modified = new ArrayList<Hashtable<String,String>>();
		
		Hashtable<String,String> hashtable = null;
		int ile = list.size();
		
		for(int i = 0; i < ile; i++)
		{
			hashtable = new Hashtable<String,String>(list.get(i));
			modified.add(hashtable);
		}
	}
	
	protected void badJsonError(String jsonString)
	{
		String str = "otrzymano zły format w JsonStringu danych zmodyfikowanych:";
		str = str + "\n";
		str = str + "\t" + jsonString;
		log.error(str);
	}

	public String getType()
	{
		return type;
	}

	public String getTableId()
	{
		return tableId;
	}
	
	public String[] getDeleted()
	{
		return deleted;
	}

	public ArrayList<Hashtable<String,String>> getModified()
	{
		return modified;
	}
}
