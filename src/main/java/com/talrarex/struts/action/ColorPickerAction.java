/*
 * Reads the pixel at the clicked offsets of a palette image and returns its color as a "#rrggbb"
 * string for the color bar page. Any failure is logged and the page is shown without a color.
 */
package com.talrarex.struts.action;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ColorPickerAction extends Action {

	public static Logger log = Logger.getLogger(ColorPickerAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			String offsetX = request.getParameter("offsetX");
			String offsetY = request.getParameter("offsetY");
			// Missing or non-numeric offsets throw NumberFormatException, and coordinates outside
			// the image make getRGB throw; both end in the catch block.
			int x = new Integer(offsetX).intValue();
			int y = new Integer(offsetY).intValue();
			String path = getServlet().getServletContext().getRealPath("/pages");
			File file = new File(path+"/images/palette.png");
			BufferedImage image = ImageIO.read(file);
			int clr = image.getRGB(x, y);
			// Masks and shifts take each 8-bit channel from the packed int, ignoring alpha;
			// 0xFF1A2B3C gives 26, 43, 60.
			int  red =   (clr & 0x00ff0000) >> 16;
			int  green = (clr & 0x0000ff00) >> 8;
			int  blue =   clr & 0x000000ff;
			log.info("Red Color value = "+ red);
			log.info("Green Color value = "+  green);
			log.info("Blue Color value = "+ blue);
			String sRed = Integer.toHexString(red);
			// Pads single-digit hex so each channel has two characters; 10 becomes "0a".
			if(sRed.length()==1) {
				sRed = "0"+sRed;
			}
			String sGreen = Integer.toHexString(green);
			String sBlue = Integer.toHexString(blue);
			if(sGreen.length()==1) {
				sGreen= "0"+sGreen;
			}
			if(sBlue.length()==1) {
				sBlue= "0"+sBlue;
			}
			String sColor = "#"+sRed+sGreen+sBlue;
			request.setAttribute("color", sColor);
		} catch (Exception e) {
			log.error("Unable to read color from palette", e);
		}
		return mapping.findForward("showColorBar");
	}

}
