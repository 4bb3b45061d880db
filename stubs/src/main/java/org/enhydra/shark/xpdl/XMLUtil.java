// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLUtil {

	/** Reads a Java-serialized object. */
	public static Object deserialize(byte[] content) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content))) {
			return in.readObject();
		}
	}

	/**
	 * The Id of the package an external package reference points to: the Id in that file when it
	 * can be read, else the file name without its extension.
	 */
	public static String getExternalPackageId(String href) {
		File file = new File(href);
		try {
			String id = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getAttribute("Id");
			if (!id.isEmpty()) {
				return id;
			}
		} catch (Exception e) {
			// not readable: fall back to the file name
		}
		String name = file.getName();
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}
}
