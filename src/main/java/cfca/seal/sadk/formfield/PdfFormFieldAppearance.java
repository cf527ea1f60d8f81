/*
 * Queues form-field annotations and static text items, then writes them into a stamped PDF in one
 * final pass. Callers pass the writer to the constructor, inject the stamper, buffer and output
 * stream through setters, then add items. preClose runs once: it merges verification, adds each
 * queued field as an annotation on its page, draws each text item on that page's over-content, and
 * closes the writer. close then copies the buffered bytes to the original stream and closes that
 * stream and the reader. The stamper must be set before preClose, and the buffer and stream before
 * close, because each is dereferenced there.
 */
package cfca.seal.sadk.formfield;

import cfca.com.itextpdf.text.BaseColor;
import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.error_messages.MessageLocalization;
import cfca.com.itextpdf.text.pdf.BaseFont;
import cfca.com.itextpdf.text.pdf.ByteBuffer;
import cfca.com.itextpdf.text.pdf.PdfContentByte;
import cfca.com.itextpdf.text.pdf.PdfFormField;
import cfca.com.itextpdf.text.pdf.PdfGState;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.PdfStamperImp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfFormFieldAppearance {
	private PdfStamperImp writer;
	private ByteBuffer ffout;
	private File tempFile;
	private OutputStream originalout;
	private PdfStamper stamper;
	/**
	 * Guards preClose so the queues are flushed at most once; a second call throws
	 * DocumentException.
	 */
	private boolean preClosed = false;

	public PdfFormFieldAppearance(PdfStamperImp writer) {
		this.writer = writer;
	}

	public void setFFout(ByteBuffer ffout) {
		this.ffout = ffout;
	}

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	public void setOriginalout(OutputStream os) {
		this.originalout = os;
	}

	public void setStamper(PdfStamper stamper) {
		this.stamper = stamper;
	}

	public void preClose() throws IOException, DocumentException {
		if (this.preClosed) {
			throw new DocumentException(
					MessageLocalization.getComposedMessage("document.already.pre.closed"));
		}
		
		stamper.mergeVerification();
		
		// The flag is set only after mergeVerification returns, so if merging throws, preClose may
		// still be retried.
		preClosed = true;
        int size = formFields.size();
        for (int i = 0 ; i < size; i++) {
            FormFieldItem item = formFields.get(i);
            PdfFormField pdfFormField = item.getFormField();
            int page = item.getPage();
            // Fields are added in insertion order, and the page is passed on as given, with no
            // range check here.
            writer.addAnnotation(pdfFormField, page);
        }
        int size1 = staticTexts.size();
        for (int i = 0 ; i < size1; i++) {
            StaticTextItem item = staticTexts.get(i);
            // Each item fetches the over-content of its own page, so one queue can hold text for
            // several pages.
            PdfContentByte content =  stamper.getOverContent(item.getPage());
            // A fresh, fully opaque state for each item keeps transparency set earlier on the page
            // from fading the text.
            PdfGState gs = new PdfGState();
            gs.setFillOpacity(1f);
	    	gs.setStrokeOpacity(1f);
             
            // The graphics state is saved for the item and restored after its text.
            content.saveState();
            content.setGState(gs);
            
    		content.beginText();
    		content.setColorFill(item.getBaseColor());
    		content.setFontAndSize(item.getBaseFont(), item.getFontSize());
    		// The last argument is rotation; zero gives horizontal text anchored at (x, y)
    		// according to align.
    		content.showTextAligned(item.getAlign(), item.getText(), item.getX(), item.getY(), 0);
    		content.endText();
    		content.restoreState();
        }
        // The writer is closed only after both loops, so the queued annotations and text reach its
        // output.
        writer.close(stamper.getMoreInfo());
	}

	/**
	 * Copies the buffered output to the original stream, then always closes that stream and the
	 * reader, even when the write fails; a failed write is thrown to the caller.
	 */
	public void close() throws IOException {
		// Only the first size() bytes of the backing array are valid output, so the write is
		// bounded by size().
		byte[] ffBytes = this.ffout.getBuffer();
		try {
			this.originalout.write(ffBytes, 0, this.ffout.size());
		} finally {
			try {
				if (originalout != null){
				    originalout.close();
				}
			} catch (IOException e) {
				// A failure while closing the stream is printed rather than thrown, so the reader
				// is still closed.
				e.printStackTrace();
			}
			writer.reader.close();
		} 
	}

	/**
	 * Queued until preClose; items added after preClose are never written by this object.
	 */
	private List<FormFieldItem> formFields = new ArrayList<>();

	public boolean addFormField(int page, PdfFormField formField) {
		return this.formFields.add(new FormFieldItem(page, formField));
	}
	
	public void clearFormField() {
		this.formFields.clear();
	}

	/**
	 * Immutable pairing of a target page with its field, held until preClose.
	 */
	class FormFieldItem {
		public FormFieldItem(int page, PdfFormField formField) {
			this.formField = formField;
			this.page = page;
		}
		public int getPage() {
			return page;
		}
		public PdfFormField getFormField() {
			return formField;
		}
		private PdfFormField formField;
		private int page;
	}

	/**
	 * 添加静态文本抽象区域内容
	 */
    public boolean addStaticText(int page, float x, float y, int align, String text, BaseFont baseFont, BaseColor baseColor, int fontSize) {
        return this.staticTexts.add(new StaticTextItem(page, x, y, align, text, baseFont, baseColor, fontSize));
    }

    public void clearStaticText() {
	    this.staticTexts.clear();
    }

	/**
	 * Static text items, drawn by preClose in insertion order.
	 */
	private List<StaticTextItem> staticTexts = new ArrayList<>();

    /**
     * Holds everything needed to draw one text run: page, anchor point, alignment, font, colour
     * and size.
     */
    class StaticTextItem {
        private int page;
        private float x;
        private float y;
        private int align;
        private String text;
        private BaseFont baseFont;
        private BaseColor baseColor;
        private int fontSize;

        public int getFontSize() {
            return fontSize;
        }

        public BaseFont getBaseFont() {
            return baseFont;
        }

        public BaseColor getBaseColor() {
            return baseColor;
        }

        public String getText() {
            return text;
        }

        public int getAlign() {
            return align;
        }

        public float getY() {
            return y;
        }

        public float getX() {
            return x;
        }

        public int getPage() {
            return page;
        }

        public StaticTextItem(int page, float x, float y, int align, String text, BaseFont baseFont, BaseColor baseColor, int fontSize) {
            this.page = page;
            this.x = x;
            this.y = y;
            this.align = align;
            this.text = text;
            this.baseFont = baseFont;
            this.baseColor = baseColor;
            this.fontSize = fontSize;
        }
    }

}
