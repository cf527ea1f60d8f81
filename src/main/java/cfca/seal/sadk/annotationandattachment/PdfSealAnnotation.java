package cfca.seal.sadk.annotationandattachment;

import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.Rectangle;
import cfca.com.itextpdf.text.pdf.PRStream;
import cfca.com.itextpdf.text.pdf.PdfAnnotation;
import cfca.com.itextpdf.text.pdf.PdfArray;
import cfca.com.itextpdf.text.pdf.PdfDictionary;
import cfca.com.itextpdf.text.pdf.PdfFileSpecification;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.PdfString;
import cfca.com.itextpdf.text.pdf.TextField;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfSealAnnotation {

	/**
	 * <br>
	 * Description: Initialize a hidden text field in the specified page
	 *
	 * @param is input stream
	 * @param os output stream
	 * @param page the page number of new text field
	 * @param fieldName the display name of new text field
	 * @param fieldValue the default value of new text field
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public void createHiddenTextField(InputStream is, OutputStream os, int page, String fieldName,
			String fieldValue) throws DocumentException, IOException {
		PdfReader pdfReader = new PdfReader(is);
		PdfStamper pdfStamper = new PdfStamper(pdfReader, os);
		try {
			// A zero-size rectangle gives the field no visible area on the page, which is what
			// makes it hidden. The value is still stored in the field's /V.
			Rectangle rectangle = new Rectangle(0, 0);
			TextField textField = new TextField(pdfStamper.getWriter(), rectangle, fieldName);
			textField.setText(fieldValue);
			// The field is added as an annotation on the given page, which is how readTextFields
			// later finds it through that page's /ANNOTS.
			pdfStamper.addAnnotation(textField.getTextField(), page);
		} finally {
			// pdfStamper cannot be null here because the constructor either returned or threw.
			// Closing the stamper writes the modified PDF to os.
			if (pdfStamper != null) {
				pdfStamper.close();
			}
		}
	}

	/**
	 * <br>
	 * Description: Initialize a hidden text field in the specified page
	 *
	 * @param srcFilePath source file path
	 * @param destFilePath destination file name
	 * @param page the page number of new text field
	 * @param fieldName the display name of new text field
	 * @param fieldValue the default value of new text field
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public void createHiddenTextField(String srcFilePath, String destFilePath, int page, String fieldName,
			String fieldValue) throws DocumentException, IOException {
		// Both files are closed here, also when the PDF cannot be read or stamped.
		try (InputStream is = new FileInputStream(srcFilePath); OutputStream os = new FileOutputStream(destFilePath)) {
			createHiddenTextField(is, os, page, fieldName, fieldValue);
		}
	}

	/**
	 * <br>
	 * Description: Read a hidden text field's annotation
	 *
	 * @param pdfReader PdfReader
	 * @param fieldName The text field's display name
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return the value of the text field
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public String readHiddenTextField(PdfReader pdfReader, String fieldName, int page)
			throws IOException, DocumentException {
		if (fieldName == null || fieldName.length() == 0) {
			throw new DocumentException("fieldName can not be null!!!");
		}

		// readTextFields closes pdfReader before returning, so the reader passed in cannot be used
		// after this call.
		List<Map<String, String>> fieldValueList = readTextFields(pdfReader, fieldName, page);
		if (fieldValueList != null && fieldValueList.size() > 0) {
			// The match, if any, is the last entry of the list.
			return fieldValueList.get(fieldValueList.size() - 1).get(fieldName);
		}
		return null;

	}

	/**
	 * <br>
	 * Description: Read a hidden text field's annotation
	 * 
	 * @param inputStream PDF input stream
	 * @param fieldName The field name
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return The value of the field
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public String readHiddenTextField(InputStream inputStream, String fieldName, int page)
			throws IOException, DocumentException {
		PdfReader pdfReader = new PdfReader(inputStream);
		return readHiddenTextField(pdfReader, fieldName, page);
	}

	/**
	 * <br>
	 * Description: Read a hidden text field's annotation
	 * 
	 * @param filePath PDF file path
	 * @param fieldName The field name
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return The value of the field
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public String readHiddenTextField(String filePath, String fieldName, int page)
			throws IOException, DocumentException {
		return readHiddenTextField(new FileInputStream(filePath), fieldName, page);
	}

	/**
	 * <br>
	 * Description: Read PDF text fields
	 * 
	 * @param pdfReader PDF PdfReader
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @param fieldName The field name
	 * @return List of text fields {fieldName=value}
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	@SuppressWarnings("resource")
	public List<Map<String, String>> readTextFields(PdfReader pdfReader, String fieldName, int page)
			throws IOException, DocumentException {

		try {
			List<Map<String, String>> textFieldList = new ArrayList<Map<String, String>>();

			int start = 1;
			int end = pdfReader.getNumberOfPages();
			// Page numbers start at 1. A positive page restricts the scan to that page alone, -1
			// scans 1..getNumberOfPages(), and zero or any other negative value is rejected.
			if (page > 0) {
				start = page;
				end = page;
			} else if (-1 != page) {
				throw new DocumentException("page must be -1 or positive!");
			}

			for (int i = start; i <= end; i++) {
				PdfDictionary pageDic = pdfReader.getPageN(i);
				//并非所有页面都可能会存在annotation
				PdfArray pdfArray = pageDic.getAsArray(PdfName.ANNOTS);
				if (pdfArray != null) {
					int size = pdfArray.size();
					for (int j = 0; j < size; j++) {
						PdfDictionary pdfDictionary = pdfArray.getAsDict(j);
						// /T is the field name and /V its value. Annotations without a /T are
						// skipped, and a /T without a /V is stored with a null value.
						PdfString pdfFieldName = pdfDictionary.getAsString(PdfName.T);
						PdfString pdffieldValue = pdfDictionary.getAsString(PdfName.V);
						if (pdfFieldName != null) {
							String key = pdfFieldName.toUnicodeString();

							// With a null or empty fieldName no match is possible, so every
							// annotation that has a /T on the scanned pages is collected, in page
							// then /ANNOTS order, one single-entry map each.
							if (fieldName != null && fieldName.length() > 0 && fieldName.equals(key)) {
								Map<String, String> textFieldMap = new HashMap<String, String>();
								if (pdffieldValue != null) {
									textFieldMap.put(key, pdffieldValue.toUnicodeString());
								} else {
									textFieldMap.put(key, null);
								}
								textFieldList.add(textFieldMap);
								// The first annotation whose /T equals fieldName ends the search,
								// so the returned list then holds every earlier field plus the
								// match as its last entry. The same name on a later page or
								// annotation is never read.
								return textFieldList;
							} else {
								Map<String, String> textFieldMap = new HashMap<String, String>();
								if (pdffieldValue != null) {
									textFieldMap.put(key, pdffieldValue.toUnicodeString());
								} else {
									textFieldMap.put(key, null);
								}
								textFieldList.add(textFieldMap);
							}
						}
					}
				}
			}
			return textFieldList;
		} finally {
			// The reader is closed on every exit, including the page-range exception, so callers
			// of the PdfReader overloads lose the reader after one read.
			if (pdfReader != null) {
				pdfReader.close();
			}
		}
	}

	/**
	 * <br>
	 * Description: Read PDF text fields
	 * 
	 * @param is PDF input stream
	 * @param fieldName The field name
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return a list of fields and value map
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public List<Map<String, String>> readTextFields(InputStream is, String fieldName, int page)
			throws IOException, DocumentException {
		PdfReader pdfReader = new PdfReader(is);
		return readTextFields(pdfReader, fieldName, page);
	}

	/**
	 * <br>
	 * Description: Read PDF text fields
	 * 
	 * @param filePath PDF file path
	 * @param fieldName The field name
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return a list of fields and value map
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public List<Map<String, String>> readTextFields(String filePath, String fieldName, int page)
			throws IOException, DocumentException {
		return readTextFields(new FileInputStream(filePath), fieldName, page);
	}

	/**
	 * <br>
	 * Description: Read a file attachment annotation
	 * 
	 * @param pdfReader PdfReader
	 * @param attachFileCaption The label of the attachment
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return The attachment content
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	@SuppressWarnings("resource")
	public byte[] readFileAttachmentAnnotation(PdfReader pdfReader, String attachFileCaption,
			int page) throws IOException, DocumentException {
		if (attachFileCaption == null || attachFileCaption.length() == 0) {
			throw new DocumentException("fieldName can not be null or empty string!");
		}

		try {
			int start = 1;
			int end = pdfReader.getNumberOfPages();
			if (page > 0) {
				start = page;
				end = page;
			} else if (-1 != page) {
				throw new DocumentException("page must be -1 or positive!");
			}

			for (int i = start; i <= end; i++) {
				PdfDictionary pageDic = pdfReader.getPageN(i);
				PdfArray pdfArray = pageDic.getAsArray(PdfName.ANNOTS);
				if (pdfArray != null) {
					int size = pdfArray.size();
					for (int j = 0; j < size; j++) {
						PdfDictionary pdfDictionary = pdfArray.getAsDict(j);
						// Only annotations with subtype /FileAttachment are examined. Their
						// caption is the Unicode file name in /FS, not the annotation's /Contents
						// text.
						if (PdfName.FILEATTACHMENT.equals(pdfDictionary.getAsName(PdfName.SUBTYPE))) {
							PdfDictionary nameDictionary = pdfDictionary.getAsDict(PdfName.FS);
							if (nameDictionary != null) {
								// A file specification without a /UF string has no caption and is
								// skipped.
								PdfString caption = nameDictionary.getAsString(PdfName.UF);
								String key = null == caption ? null : caption.toUnicodeString();
								if (attachFileCaption.equals(key)) {
									PdfDictionary valueDictionary = nameDictionary.getAsDict(PdfName.EF);
									if (valueDictionary != null) {
										// The embedded stream is looked up under /UF inside /EF,
										// the same key that createFileAttachment writes, or else
										// under /F.
										PRStream stream = (PRStream) valueDictionary.getAsStream(PdfName.UF);
										return PdfReader.getStreamBytes(null != stream ? stream : (PRStream) valueDictionary.getAsStream(PdfName.F));
									}
									// The first attachment whose caption matches decides the
									// result. If it has no /EF, null is returned even when a later
									// match has content.
									return null;
								}
							}
						}
					}
				}
			}
			return null;
		} finally {
			if (pdfReader != null) {
				pdfReader.close();
			}
		}
	}

	/**
	 * <br>
	 * Description: Read a file attachment annotation
	 * 
	 * @param inputStream PDF input stream
	 * @param attachFileCaption The label of the attchment
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return The value of the field
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public byte[] readFileAttachmentAnnotation(InputStream inputStream, String attachFileCaption, int page)
			throws IOException, DocumentException {
		PdfReader pdfReader = new PdfReader(inputStream);
		return readFileAttachmentAnnotation(pdfReader, attachFileCaption, page);
	}

	/**
	 * <br>
	 * Description: Read a file attachment annotation
	 * 
	 * @param filePath PDF file path
	 * @param attachFileDisplay The label of the attchment
	 * @param page the specified page number, positive integer starts from 1 and -1 means ignore page
	 * @return The value of the field
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public byte[] readFileAttachmentAnnotation(String filePath, String attachFileDisplay, int page)
			throws IOException, DocumentException {
		return readFileAttachmentAnnotation(new FileInputStream(filePath), attachFileDisplay, page);
	}

	/**
	 * <br>
	 * Description: Initialize a file attachment annotation in the specified page
	 *
	 * @param is input stream
	 * @param os output stream
	 * @param rect The position and size of the annotation
	 * @param page The specified page number, positive integer starts from 1
	 * @param annotCommentString The content description of the annotation
	 * @param attachContentBytes The content of the attachments
	 * @param attachFilePath File path of the attachments
	 * @param attachFileDisplay The displayed file name of the attachment
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public void createFileAttachmentAnnotation(InputStream is, OutputStream os, Rectangle rect, int page,
			String annotCommentString, byte[] attachContentBytes, String attachFilePath,
			String attachFileDisplay) throws DocumentException, IOException {
		PdfReader pdfReader = new PdfReader(is);
		PdfStamper pdfStamper = new PdfStamper(pdfReader, os);
		try {
			PdfFileSpecification pdfFileSpecification = PdfFileSpecification.fileEmbedded(pdfStamper.getWriter(),
					attachFilePath, attachFileDisplay, attachContentBytes);
			pdfFileSpecification.setUnicodeFileName(attachFileDisplay, true);
			PdfAnnotation pdfAnnotation = PdfAnnotation.createFileAttachment(pdfStamper.getWriter(), rect,
					annotCommentString, pdfFileSpecification);
			// page must be a positive page number here, since -1 has no meaning when adding an
			// annotation.
			pdfStamper.addAnnotation(pdfAnnotation, page);
		} finally {
			if (pdfStamper != null) {
				pdfStamper.close();
			}
		}
	}

	/**
	 * <br>
	 * Description: Initialize a file attachment annotation in the specified page
	 *
	 * @param srcFilePath source file path
	 * @param destFilePath destination file path
	 * @param rect The position and size of the annotation
	 * @param page The specified page number, positive integer starts from 1
	 * @param annotCommentString The content description of the annotation
	 * @param attachContentBytes The content of the attachments
	 * @param attachFilePath File path of the attachments
	 * @param attachFileDisplay The displayed file name of the attachment
	 * @throws FileNotFoundException FileNotFoundException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public void createFileAttachmentAnnotation(String srcFilePath, String destFilePath, Rectangle rect, int page,
			String annotCommentString, byte[] attachContentBytes, String attachFilePath,
			String attachFileDisplay) throws FileNotFoundException, DocumentException, IOException {
		try (InputStream is = new FileInputStream(srcFilePath); OutputStream os = new FileOutputStream(destFilePath)) {
			createFileAttachmentAnnotation(is, os, rect, page, annotCommentString, attachContentBytes, attachFilePath,
					attachFileDisplay);
		}

	}

}
