/*
 * Fills named AcroForm fields of a PDF and writes the stamped result to the given stream. The
 * calls need an order: setAppend first, because it creates the PdfStamper and AcroFields that the
 * other methods use; then any flattening and setFieldMap; close last to finish the output.
 */
package cfca.seal.sadk.refit;

import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.pdf.AcroFields;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public class PdfAcrofieldsRefit {
	private PdfReader reader; //内部reader

	private OutputStream os;

	private PdfStamper pdfStamper; //内部stamper
	
	private AcroFields acrofields; //内部acroFields
	
    public PdfAcrofieldsRefit(PdfReader reader, OutputStream os) {
    	this.reader = reader;
    	this.os = os;
    }
    
    public void setAppend(boolean append) throws DocumentException, IOException {
    	// '\0' keeps the source PDF version; with append true the changes are written as an
    	// incremental update after the original bytes.
    	this.pdfStamper = new PdfStamper(this.reader, this.os, '\0', append);
    	this.acrofields = pdfStamper.getAcroFields();
    }
    
    public void setFormFlattening(boolean flattening) {
    	this.pdfStamper.setFormFlattening(flattening);
    }
    
    public void setPartialFlattening(String[] partialFlattening) {
    	for(int i=0; i< partialFlattening.length; i++)
    	{
    		this.pdfStamper.partialFormFlattening(partialFlattening[i]);
    	}
    }
    
    public void setFieldMap(Map<String, String> fieldMap) throws IOException, DocumentException {
		for (Iterator<String> iter = fieldMap.keySet().iterator(); iter.hasNext();) 
		{
	    	String name = iter.next();
			String value = fieldMap.get(name);
			acrofields.setField(name, value);
		}
    }
    
    public void close() throws DocumentException, IOException {
    	// Closing the stamper writes the finished document to os.
    	this.pdfStamper.close();
    }
}
