// Stand-in for the Zebra label printer of PrintBarcode: a print service that writes each job's bytes to a file.
package zebra.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Registers (META-INF/services) the printer {@code Zebra  TLP2844} when the system property {@code zebra.folder}
 * names a folder; each print job's bytes go to a new file {@code job-*.prn} there. Without the property no printer
 * is registered.
 */
public class ZebraPrintServiceLookup extends PrintServiceLookup {

	public static final String NAME = "Zebra  TLP2844";

	private static final DocFlavor[] FLAVORS = { DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE };

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		String folder = System.getProperty("zebra.folder");
		return folder == null || !(flavor == null || Zebra.supports(flavor)) ? new PrintService[0]
				: new PrintService[] { new Zebra(Paths.get(folder)) };
	}

	@Override
	public PrintService[] getPrintServices() {
		return getPrintServices(null, null);
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return null;
	}

	static class Zebra implements PrintService {

		private final Path folder;

		Zebra(Path folder) {
			this.folder = folder;
		}

		static boolean supports(DocFlavor flavor) {
			for (DocFlavor f : FLAVORS) {
				if (f.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public DocPrintJob createPrintJob() {
			return new Job(this);
		}

		void write(byte[] bytes) throws IOException {
			Files.createDirectories(folder);
			Files.write(Files.createTempFile(folder, "job-", ".prn"), bytes);
		}

		@Override
		public PrintServiceAttributeSet getAttributes() {
			return new HashPrintServiceAttributeSet(new PrinterName(NAME, null));
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
			return (T) getAttributes().get(category);
		}

		@Override
		public DocFlavor[] getSupportedDocFlavors() {
			return FLAVORS.clone();
		}

		@Override
		public boolean isDocFlavorSupported(DocFlavor flavor) {
			return supports(flavor);
		}

		/**
		 * No attribute category is supported here, while a real printer service reports the
		 * categories it accepts, such as Copies.
		 */
		@Override
		public Class<?>[] getSupportedAttributeCategories() {
			return new Class<?>[0];
		}

		@Override
		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
			return false;
		}

		@Override
		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return null;
		}

		@Override
		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
				AttributeSet attributes) {
			return null;
		}

		@Override
		public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
			return false;
		}

		/**
		 * The requested set comes back whole, so every requested attribute counts as unsupported,
		 * unlike a real printer service, which leaves out the attributes it honours.
		 */
		@Override
		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
			return attributes;
		}

		@Override
		public ServiceUIFactory getServiceUIFactory() {
			return null;
		}

		@Override
		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		@Override
		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}
	}

	static class Job implements DocPrintJob {

		private final Zebra zebra;

		Job(Zebra zebra) {
			this.zebra = zebra;
		}

		/**
		 * The attribute set is ignored, so Copies and similar requests have no effect, unlike a
		 * real printer service.
		 */
		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			if (!Zebra.supports(doc.getDocFlavor())) {
				throw new PrintException("Unsupported document flavor " + doc.getDocFlavor());
			}
			try (InputStream in = doc.getStreamForBytes()) {
				zebra.write(in.readAllBytes());
			} catch (IOException e) {
				throw new PrintException(e);
			}
		}

		@Override
		public PrintService getPrintService() {
			return zebra;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			return new HashPrintJobAttributeSet();
		}

		/**
		 * Listeners are dropped, so no job events such as completion are ever sent, unlike the
		 * JDK's own print jobs.
		 */
		@Override
		public void addPrintJobListener(PrintJobListener listener) {
		}

		@Override
		public void removePrintJobListener(PrintJobListener listener) {
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}
	}
}
