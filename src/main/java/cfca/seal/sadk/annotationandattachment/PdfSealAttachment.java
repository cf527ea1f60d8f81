package cfca.seal.sadk.annotationandattachment;

import cfca.com.itextpdf.text.DocumentException;
import cfca.com.itextpdf.text.pdf.PRStream;
import cfca.com.itextpdf.text.pdf.PdfArray;
import cfca.com.itextpdf.text.pdf.PdfDictionary;
import cfca.com.itextpdf.text.pdf.PdfFileSpecification;
import cfca.com.itextpdf.text.pdf.PdfName;
import cfca.com.itextpdf.text.pdf.PdfReader;
import cfca.com.itextpdf.text.pdf.PdfStamper;
import cfca.com.itextpdf.text.pdf.PdfString;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfSealAttachment {

	/**
	 * <br>
	 * Description: Read an attachment
	 *
	 * @param pdfReader PdfReader
	 * @param attachFileDisplay The display name of the attachment
	 * @return The content of the attachment
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	@SuppressWarnings("resource")
	public byte[] readAttachment(PdfReader pdfReader, String attachFileDisplay) throws IOException, DocumentException {
		if (attachFileDisplay == null || attachFileDisplay.length() == 0) {
			throw new DocumentException("attachFIleCaption can not be null!!!");
		}
		try {
			PdfDictionary rootDictionary = pdfReader.getCatalog();
			PdfDictionary namesDictionary = rootDictionary.getAsDict(PdfName.NAMES);
			// A document with no /Names, /EmbeddedFiles or flat /Names array yields null rather
			// than an error. Attachments kept in /Kids subtrees of the name tree are not searched.
			if (namesDictionary == null) {
				return null;
			}
			PdfDictionary embeddedDictionary = namesDictionary.getAsDict(PdfName.EMBEDDEDFILES);
			if (embeddedDictionary == null) {
				return null;
			}
			PdfArray pdfArray = embeddedDictionary.getAsArray(PdfName.NAMES);
			if (pdfArray == null) {
				return null;
			}
			int size = pdfArray.size();
			for (int i = 0; i < size; i++) {
				PdfDictionary nameDictionary = pdfArray.getAsDict(i);
				if (nameDictionary != null) {
					// An entry without a /UF string has no display name and is skipped. In a names
					// array the keys sit at even indexes and the file specification dictionaries at
					// odd ones, so getAsDict returns null for the string keys and they are skipped.
					PdfString display = nameDictionary.getAsString(PdfName.UF);
					String key = null == display ? null : display.toUnicodeString();
					if (attachFileDisplay.equals(key)) {
						PdfDictionary valueDictionary = nameDictionary.getAsDict(PdfName.EF);
						if (valueDictionary != null) {
							// The content is read from /EF /UF, or from /EF /F when the stream is
							// embedded under /F only.
							PRStream stream = (PRStream) valueDictionary.getAsStream(PdfName.UF);
							return PdfReader.getStreamBytes(null != stream ? stream : (PRStream) valueDictionary.getAsStream(PdfName.F));
						}
						return null;
					}

				}
			}
			return null;
		} finally {
			if (pdfReader != null) {
				// The reader is closed on every path, so a PdfReader passed in cannot be reused
				// afterwards.
				pdfReader.close();
			}
		}
	}

	/**
	 * <br>
	 * Description: Read an attachment
	 * 
	 * @param inputStream PDF input stream
	 * @param attachFileDisplay The display name of the attachment
	 * @return The content of the attachment
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public byte[] readAttachment(InputStream inputStream, String attachFileDisplay)
			throws IOException, DocumentException {
		PdfReader pdfReader = new PdfReader(inputStream);
		return readAttachment(pdfReader, attachFileDisplay);
	}

	/**
	 * <br>
	 * Description: Read an attachment
	 * 
	 * @param filePath PDF file path
	 * @param attachFileDisplay The display name of the attachment
	 * @return The content of the attachment
	 * @throws IOException IOException
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public byte[] readAttachment(String filePath, String attachFileDisplay)
			throws IOException, DocumentException {
		return readAttachment(new FileInputStream(filePath), attachFileDisplay);
	}

	/**
	 * <br>
	 * Description: Create an attachment
	 *
	 * @param is input stream
	 * @param os output stream
	 * @param attachContentBytes The content of the attachment
	 * @param attachFilePath File path of the attachment
	 * @param attachFileDisplay The display name of the attachment
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public void createAttachment(InputStream is, OutputStream os, byte[] attachContentBytes,
			String attachFilePath, String attachFileDisplay) throws DocumentException, IOException {
		PdfReader pdfReader = new PdfReader(is);
		PdfStamper pdfStamper = new PdfStamper(pdfReader, os);
		try {
			PdfFileSpecification pdfFileSpecification = PdfFileSpecification.fileEmbedded(pdfStamper.getWriter(),
					attachFilePath, attachFileDisplay, attachContentBytes);
			pdfFileSpecification.setUnicodeFileName(attachFileDisplay, true);
			// attachFileDisplay is both the name-tree key and the file name inside the file
			// specification, which is what readAttachment matches against.
			pdfStamper.addFileAttachment(attachFileDisplay, pdfFileSpecification);
		} finally {
			if (pdfStamper != null) {
				pdfStamper.close();
			}
		}

	}

	/**
	 * <br>
	 * Description: Create an attachment
	 * 
	 * @param srcFilePath source file path
	 * @param destFilePath destination file path
	 * @param attachContentBytes The content of the attachment
	 * @param attachFilePath File path of the attachment
	 * @param attachFileDisplay The display name of the attachment
	 * @throws DocumentException DocumentException
	 * @throws IOException IOException
	 */
	public void createAttachment(String srcFilePath, String destFilePath, byte[] attachContentBytes,
			String attachFilePath, String attachFileDisplay) throws DocumentException, IOException {
		// Both files are closed here, also when the PDF cannot be read or stamped.
		try (InputStream is = new FileInputStream(srcFilePath); OutputStream os = new FileOutputStream(destFilePath)) {
			createAttachment(is, os, attachContentBytes, attachFilePath, attachFileDisplay);
		}
	}

}
