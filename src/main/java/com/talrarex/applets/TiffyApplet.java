/*
 * Applet that shows one image inside a bevelled panel and exposes zoom, image loading, annotation
 * and thumbnail calls that forward to that panel. init reads the file name and options, then
 * builds the panel either from the raw name or from a URL relative to the page. stop asks the
 * server to delete the temporary file by name, and destroy releases the panel.
 */
package com.talrarex.applets;

import ach.BevelPanel;
import ach.ImagePanel;
import ach.OkBox;
import ach.file.ParamUtil;
import ach.image.ImageInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public
class TiffyApplet extends Applet {
    ImagePanel
	imagePanel;
    /**
     * Default file name and empty options, replaced in GetParameters only when the page supplies
     * them.
     */
    private
    String 
	m_Filename = "IMG41987.tif", m_Options = "";
    
    private final String PARAM_Filename = "Filename";
    private final String PARAM_Options = "Options";  
    
  /**
   * Absent parameters keep the field defaults.
   */
  void  GetParameters()
  {
    String param = getParameter(PARAM_Filename);
    if (param != null) 
    {
      m_Filename = param;
    }
    param = getParameter(PARAM_Options);
    if (param != null) 
    {
      m_Options = param;
    }
  }
  
  public
    void    
    init()
    {
      System.err.println("init1");
           GetParameters();
	setBackground(Color.lightGray);
	setLayout(new BorderLayout());
	
	System.err.println("init m_Filename:" + m_Filename);
	// Called after the parameters are read and before the panel is created.
	ParamUtil.retrieveCodeBase(this);
	
	System.err.println("init2 m_Filename:" + m_Filename);
	try 
	{
	    System.out.print("applet m_Filename:" + m_Filename);
		// A name containing ';' goes to the ImagePanel constructor as text; any other name is
		// resolved against the page address, so a.tif on a page in /docs/ becomes /docs/a.tif.
		if(m_Filename.indexOf(';') >= 0)
		{
			System.out.print("applet m_Filename2:" + m_Filename);
	    		imagePanel = new 
				ImagePanel(this, m_Filename, m_Options, true);
		}	
		else
		{
	    		URL url = new URL(getDocumentBase(), m_Filename);
	    		imagePanel = new 
				ImagePanel(this, url, m_Options, true);
		}	
	    imagePanel.fitInWindow();
	    BevelPanel bPanel = new BevelPanel(2);
	    bPanel.add(imagePanel);
	    add("Center", bPanel);
	} 
	catch (MalformedURLException mue) 
	{
	    // If the URL is malformed, a label replaces the viewer and imagePanel stays null, so the
	    // forwarding methods below would then throw.
	    add(new Label("Can not access image URL \"" 
			+ m_Filename + "\""));
	}
    }
    
    public
    void
    destroy() 
    {
	if (imagePanel != null) 
	{
	    try 
	    {
		// Any failure during cleanup is swallowed so destroy always finishes.
		imagePanel.cleanUp();
	    }
	    catch (Throwable throwable) 
	    {
	    }
	}
	if (System.getProperty("java.version").equals("1.1.5")) 
	{
		try 
		{
	    		// The pause runs only when the runtime version string is exactly 1.1.5.
	    		Thread.sleep(2000);
		}
		catch (InterruptedException e) 
		{
		}
	}
    }


    
    public
    void
    start() 
    {
	// Shows the current OkBox again only when one exists.
	if (OkBox.currentOkBox != null)
	    OkBox.showCurrentOkBox();
    }


    
    public
    void
    stop() 
    {
		URL url;
		InputStream in = null;
    try {
	
	    // The leading slash makes the path absolute, so it replaces the page's path and keeps only
	    // its host; the file name is URL-encoded with the platform default encoding.
	    url = new URL(getDocumentBase(), "/PlusWorkflow/"+"DeleteTempFile.do" +
              "?file="+URLEncoder.encode(m_Filename));
 
    URLConnection con = url.openConnection();
    // Caching is off so every stop sends a new request.
    con.setUseCaches(false);

    in = con.getInputStream();

    // Constructing the stream reads the serialization header from the response; a reply without
    // one raises an IOException, which is printed.
    ObjectInputStream s = new ObjectInputStream(in);

    } catch (MalformedURLException e) {
      e.printStackTrace();

    } catch (IOException e) {
      e.printStackTrace();

    } finally {
      // The response stream is closed whatever happened; close errors are ignored.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }		
	if (OkBox.currentOkBox != null)
	    OkBox.currentOkBox.cleanUp();
	// the image panel stays for a later start; destroy releases it
	System.gc();
    }

    
    public
    void
    zoomIn() 
    {
	imagePanel.zoomIn();
    }
    
    
    
    public
    void
    zoomOut() 
    {
	imagePanel.zoomOut();
    }
    
    
    public
    void
    zoomTo(double zoomFactor) 
    {
	imagePanel.zoom(zoomFactor);
    }
    
    
    public
    void
    loadImage(String name) 
    {
	ImageInfo imgInfo = new ImageInfo();
	imgInfo.imgName = name;
	try 
	{
	    imgInfo.imgURL = 
		new URL(getDocumentBase(), name);
	} 
	catch (MalformedURLException mue) 
	{
	    System.err.println(mue.toString());
	}
       	// A malformed name leaves imgURL unassigned here, but the image info is still passed to
       	// the panel.
       	imagePanel.loadImage(imgInfo);
    }


    /**
    * Sets the current annotations display.
    *
    *	@param		s	String containing the annotations
    */

    public
    void
    setAnnotations(String s) 
    {
	imagePanel.setAnnotations(s);
    }

    
    /**
    * Returns the current annotations as a String.
    *
    *	@param		resetModifiedState  if true, mark annotations as having
    *                               not been modified
    *
    *	@return		String containing the annotations
    */

    public
    String
    getAnnotations(boolean resetModifiedState)
    {
	return imagePanel.getAnnotations(resetModifiedState);
    }


    
    public
    void
    toggleThumbnails() 
    {
	imagePanel.toggleThumbnails();
    }


}
