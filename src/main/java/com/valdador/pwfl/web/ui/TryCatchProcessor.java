package com.valdador.pwfl.web.ui;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.processor.ResourcePreProcessor;

/**
 * Wraps each script of a merged group in try/catch, so that an error in one fragment does not stop the ones after
 * it; the error goes to the browser console.
 */
public class TryCatchProcessor implements ResourcePreProcessor {

	@Override
	public void process(Resource resource, Reader reader, Writer writer) throws IOException {
		writer.write("try {\n");
		IOUtils.copy(reader, writer);
		writer.write("\n} catch (e) {\n\tif (window.console) {\n\t\tconsole.error(e);\n\t}\n}\n");
	}
}
