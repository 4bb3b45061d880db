/*
 * Applet with one button that asks the hosting page's JavaScript for a barcode value and prints it
 * as raw label commands on a printer found by name. In init, page parameters fill the user name
 * and the value passed to the script. setParam can replace that value later, through script calls
 * into the applet. On a click, the handler escapes that value into a JavaScript call and evaluates
 * it through readValue. It then picks the first print service whose name contains the wanted
 * printer name and sends it a byte document.
 */
package com.talrarex.applets;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JApplet;
import javax.swing.JButton;

public class PrintBarcode extends JApplet implements ActionListener{
	
	/**
	 * Set by GetParameters during init, with a fallback default, so it is non-null when
	 * actionPerformed compares it.
	 */
	private String sUserName;
	/**
	 * Argument of the JavaScript lookup; starts from the page parameter and may be replaced by
	 * setParam before each click.
	 */
	private String sParam;
	private JButton printButton = new JButton("Drukuj kod");
	
  public PrintBarcode() throws HeadlessException {
	super();
  }

	public void destroy() {
	  }

	  public String getAppletInfo() {
	    return "This is my default applet created by Eclipse";

	  }
	  
	  /**
	   * Each page parameter falls back to a fixed default when absent, so the fields are never
	   * left null after init.
	   */
	  void GetParameters()
	  {
		  	System.out.println("getParam");
		    String sPrinterName = "";
		    String param = getParameter("userName");
		    if (param != null) 
		    {
		      sUserName = param;
		    }
		    else
		    {
		    	sUserName = "j.doe";
		    }
		    param = getParameter("param");
		    if (param != null) 
		    {
		      sParam = param;
		    }
		    else
		    {
		    	sParam = "TEST";
		    }
		    param = getParameter("printerName");
		    if (param != null) 
		    {
		    	sPrinterName = param;
		    }
		    else
		    {
		    	sPrinterName = "TEST";
		    }
	  }
	  
	  /**
	   * Only the value is kept; the name is just logged. The new value is used by the next button
	   * click.
	   */
	  public void setParam(String sName,String sValue)
	  {
		System.out.println("setParam");

		  System.out.println("setParam:"+sName);
		  System.out.println("setParam:"+sValue);
		  
		  this.sParam = sValue;
	  }
	  
	  /**
	   * Parameters are read before the listener is attached, so sUserName is set before any click
	   * can reach actionPerformed.
	   */
	  public void init() {
		String sUser = System.getProperty("user.name");
		   System.out.println("sUser:"+sUser);
		
		    GetParameters();
		   
		    Container cp = getContentPane();
		    cp.setLayout(new FlowLayout());
		    cp.add(printButton);
		    printButton.addActionListener(this);
		  }
	  
	  // odczytywanie wartości atrybutu z taska
	  public String readValue(String sFunctionName)
	  { 
		  // Evaluates the given JavaScript expression in the page through
		  // netscape.javascript.JSObject, found by reflection so the class is needed only at run
		  // time. Returns the result as a string, or null if the class, its methods or the
		  // evaluation fail.
		  String jscmd = sFunctionName;
		  String jsresult = "";
     	 try 
            {
     		Method getWindowMethod = null;
    		Method evalMethod = null;
    		Object jswin = null;

    		Class jsObjectClass;


    		 jsObjectClass = Class.forName("netscape.javascript.JSObject");

    		Method[] methods = jsObjectClass.getMethods();

    		// Methods are matched by name only; if several share a name, the last one in the array
    		// is kept.
    		for(int i=0;i<methods.length;i++)
    		{	
    		 if(methods[i].getName().compareTo("getWindow")==0)
    		  {
    		     getWindowMethod = methods[i];
    		  }
    		  else if(methods[i].getName().compareTo("eval")==0)
    		  {
    		     evalMethod = methods[i];
    		  }
    		}


    		Object invokeArgs[] = new Object[1];

    		//GET JS WINDOW
    		invokeArgs[0] = this; // param for 'getWindowMethod'
    		// getWindow is static, so the receiver passed to invoke is ignored; the applet itself
    		// is the argument.
    		jswin = getWindowMethod.invoke(jsObjectClass,invokeArgs);

    		//RUN A SIMPLE JAVACRIPT COMMAND
    		invokeArgs[0] = jscmd; // param for 'evalMethod'
    		Object result= evalMethod.invoke(jswin,invokeArgs);

    		if (result instanceof String)
    		{
    		   jsresult = (String)result;  
    		}
    		else
    		{
    		   // A null result makes this line throw, which the generic catch below turns into a
    		   // null return.
    		   jsresult = result.toString();
    		}
     		  }
     		  catch (InvocationTargetException ite)
     		  {
     		    // Errors thrown inside the script call arrive wrapped; the cause is logged and
     		    // null returned, which actionPerformed treats as a reason to do nothing.
     		    System.out.println("readValue:"+ite.getTargetException());
     		    jsresult = null;
     		  }
     		  catch (Exception e)
     		  {
     			 System.out.println("readValue:"+e);
     			 jsresult = null;
     		  }
     		 System.out.println("jsresult:"+jsresult);
     		 return jsresult;
	  }

		public void actionPerformed(ActionEvent evt) {
		      PrintService  psZebra     = null;
		        DocPrintJob   job;
		      
		      // sParam is escaped so quotes or control characters in it stay inside the
		      // single-quoted JavaScript literal, and String.valueOf turns a null field into the
		      // text null. Example: sParam O'Hara gives readValueFromTask('O\'Hara').
		      String jsresult = readValue("readValueFromTask('"+escapeJsString(String.valueOf(sParam))+"')");
		      System.out.println("sText:"+jsresult);
		      if (jsresult == null)
		        return;
		      
		        System.out.println("jsresult:"+jsresult);
		        
		        String sBarcode = jsresult;
		        String zplData = "";
		        String sPrinterName = "";
		        
		        
		        
		        //set printer properies for vanous users
		        String sPropPrinterName = "Zebra  TLP2844";
		        // Names are compared ignoring case; when several checks match, the last assignment
		        // wins, otherwise the default name above stays.
		        if(sUserName.compareToIgnoreCase("j.doe")==0)
		        {
		         sPropPrinterName = "Zebra  TLP2844";
		        }
		        if(sUserName.compareToIgnoreCase("k.smith")==0)
		        {
		         sPropPrinterName = "Zebra  TLP2844";
		        }
		        if(sUserName.compareToIgnoreCase("l.brown")==0)
		        {
		         sPropPrinterName = "Zebra  TLP2844";
		        }
		        
		        
		        try {
		             PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		             // Only the counts of both lookups are logged; the loop below searches the
		             // services from PrintServiceLookup.
		             PrintService[] services2 =  PrinterJob.lookupPrintServices();
		             System.out.println("services2.length:"+services2.length);
		             System.out.println("services.length:"+services.length);
		             for (int i = 0; i < services.length; i++) 
		             {
		                 PrintServiceAttribute attr = services[i].getAttribute(PrinterName.class);
		                 sPrinterName = ((PrinterName)attr).getValue();
		                 System.out.println("sPrinterName:"+sPrinterName+"<->"+"sPropPrinterName:"+sPropPrinterName);
		                 
		                 // Substring match, so any service name containing the wanted name
		                 // qualifies, and the first match in lookup order is used. A service
		                 // without a PrinterName attribute makes the cast above throw, ending in
		                 // the outer catch.
		                 if (sPrinterName.indexOf(sPropPrinterName) >= 0)
		                {
		                  psZebra = services[i];
		                  break;
		                }
		             }
		             if (psZebra == null) {
		               System.out.println("Zebra printer is not found.");
		               return;
		             } else
		             {
		               System.out.println("Zebra printer is found.: " + sPrinterName);
		             }
		             
		            job = psZebra.createPrintJob();
		            if (job == null)
		        	    System.out.println("Job null");

		            /* Prepare etiquette label ZPL commands. */
		              zplData = "\nN\nQ350,40\n"+
		                     "B40,100,0,1A,2,1,100,B,\"" + sBarcode + "\"\n" +
		                     "P1\n";
		            // getBytes uses the platform default charset to turn the command text into the
		            // bytes sent to the printer.
		            byte aczplData[] = zplData.getBytes();
		            
		            System.out.println("WYDRYK:"+zplData);
		            // AUTOSENSE leaves it to the print service to decide how to handle the raw
		            // bytes; no attributes are passed.
		            DocFlavor docFlavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
		            Doc doc = new SimpleDoc(aczplData, docFlavor, null);
		            if (job == null)
		        	    System.out.println("doc null");
		            try {
		            // Failures here are only logged, and the completion message below is printed
		            // either way.
		            job.print(doc, null);
		            } catch (Exception ex) 
		            {
		            	
		            	System.out.println(ex.getLocalizedMessage());
		            }
		            
		            System.out.println("WYDRYK OK:");
		 
		        }
		        catch (Exception ex) 
		        {
		         ex.printStackTrace();
		        }
	    }

	  
	  private static String escapeJsString(String s) {
		  StringBuffer sb = new StringBuffer(s.length());
		  for (int i = 0; i < s.length(); i++) {
			  char c = s.charAt(i);
			  if (c == '\\' || c == '\'' || c == '"') {
				  sb.append('\\').append(c);
			  } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
				  String hex = Integer.toHexString(c);
				  sb.append("\\u");
				  // Pads the hex digits with leading zeros to exactly four; every escaped
				  // character is below 0x10000, so the hex never exceeds four digits.
				  for (int j = hex.length(); j < 4; j++) {
					  sb.append('0');
				  }
				  sb.append(hex);
			  } else {
				  sb.append(c);
			  }
		  }
		  return sb.toString();
	  }

	  public void start() {
	  }

	  public void stop() {
	  }

	}
