/*
 * Fills, flattens, locks, adds and removes AcroForm fields in PDF documents with iText, adds
 * attachments and annotations, and reads back field names, positions, values, page sizes and
 * embedded files. Each method either delegates to an overload or opens its own PdfReader on the
 * given stream. The writing methods then wrap that reader in a PdfStamper aimed at the output
 * stream, and closing the stamper writes the result. No state is kept between calls; the two
 * string constants are marker values that callers put in the fill map. Most errors are rethrown as
 * SignArtApiException with a code such as pdf-03 or pdf-04, while getAttachments and
 * enumerateFormFields print the error and return what they have collected.
 */
package tr.melvilia.msign.client.api.util;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNameTree;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tr.melvilia.msign.client.api.SignArtApiException;

/**
 * This class is responsible for doing pdf form fill operations.
 */
public class PdfFiller {

    /**
     * When a field's value in the fill map equals this marker, fillPdf keeps the field's current
     * value but still flattens it or locks it, as the fill flag decides.
     */
    public static final String FLATTEN_FIELD_ORIG_VALUE = "___skip";
    /**
     * When a field's value in the fill map equals this marker, fillPdf only sets the read-only
     * flag and skips the flatten step, whatever the fill flag says.
     */
    public static final String FLATTEN_FIELD_SET_READONLY = "___readonly";

    public PdfFiller() {
    }

    /**
     * Overload without a font: no textfont property is set, so each field keeps the font it
     * already has.
     */
    public static void fillPdf(InputStream inputPdf, OutputStream outputPdf, Map fieldsToFill, boolean fill, boolean append) throws SignArtApiException {
        fillPdf(inputPdf, outputPdf, fieldsToFill, fill, append, null, null);
    }

    /**
     * Fill form fields in a PDF document with a map containing field name
     * values pairs.
     *
     * @param inputPdf
     * @param outputPdf
     * @param fieldsToFill
     * @param fill
     * @param append
     * @param fontPath
     * @param fontEncoding
     * @throws SignArtApiException
     */
    public static void fillPdf(InputStream inputPdf, OutputStream outputPdf, Map fieldsToFill, boolean fill, boolean append, String fontPath, String fontEncoding) throws SignArtApiException {
        try {
            PdfReader reader = new PdfReader(inputPdf);
            // With a null map nothing is stamped and nothing is written to outputPdf.
            if (fieldsToFill != null) {
                // Version char 0 keeps the input's PDF version. With append true, changes go out
                // as an incremental update after the original bytes, so bytes covered by earlier
                // signatures are not rewritten.
                PdfStamper stamper = new PdfStamper(reader, outputPdf, (char) 0, append);
                AcroFields acroFields = stamper.getAcroFields();
                BaseFont baseFont = null;
                if (fontPath != null) {
                    if (fontEncoding == null) {
                        // Cp1254 is the Windows Turkish code page and is used only when a font
                        // path is given without an encoding.
                        fontEncoding = "Cp1254";
                    }
                    // The font is embedded so that the filled text renders even where the font is
                    // not installed.
                    baseFont = BaseFont.createFont(fontPath, fontEncoding, BaseFont.EMBEDDED);
                }

                // The loop runs over the form's own fields, not over the map. Map keys that match
                // no field are ignored, and fields missing from the map are left alone.
                HashMap fields = acroFields.getFields();
                Set keys = fields.keySet();
                for (Iterator i = keys.iterator(); i.hasNext();) {
                    String name = (String) i.next();
                    String val = (String) fieldsToFill.get(name);
                    if (val == null) {
                        continue;
                    }

                    // The continue skips the flatten step below, so a field marked this way only
                    // becomes read-only.
                    if (val.equals(FLATTEN_FIELD_SET_READONLY)) {
                        acroFields.setFieldProperty(name, "setfflags", PdfFormField.FF_READ_ONLY, null);
                        continue;
                    } else if (val.equals(FLATTEN_FIELD_ORIG_VALUE)) {
                        // don't change original value
                    } else {
                        // The font is set before setField so that the appearance that setField
                        // builds uses it.
                        if (baseFont != null) {
                            acroFields.setFieldProperty(name, "textfont", baseFont, null);
                        }
                        acroFields.setField(name, val);
                    }
                    // flatten
                    if (fill) {
                        // Each filled field is either flattened into page content or locked as
                        // read-only. Either way, a user cannot edit a filled value afterwards.
                        // Flattening is switched on only here and restricted to the names passed
                        // to partialFormFlattening: with none passed, iText would flatten every
                        // field in the form.
                        stamper.setFormFlattening(true);
                        stamper.partialFormFlattening(name);
                    } else {
                        // Without fill, the field stays an interactive form field but is marked
                        // read-only.
                        acroFields.setFieldProperty(name, "setfflags", PdfFormField.FF_READ_ONLY, null);
                    }
                }
                // Closing the stamper writes the document to outputPdf and must come before the
                // reader is closed.
                stamper.close();
                reader.close();
            }
        } catch (DocumentException ex) {
            // pdf-04 covers document-structure errors and pdf-03 covers stream errors; other
            // methods below reuse these codes.
            throw new SignArtApiException("pdf-04", "Error writing pdf", ex);
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "I/O Error", ex);
        }
    }

    /**
     * Writes a full copy of the document, not an incremental update, with one embedded file added.
     */
    public static void attachFile(InputStream inputPdf, OutputStream outputPdf, byte[] data, String fileName, String description) throws SignArtApiException {
        try {
            PdfReader reader = new PdfReader(inputPdf);
            PdfStamper stamper = new PdfStamper(reader, outputPdf, (char) 0);

            // Because the byte array is given, the empty file path is not read. fileName becomes
            // the file spec's /F name, which getAttachments later uses as the map key.
            stamper.addFileAttachment(description, data, "", fileName);

            stamper.close();

        } catch (DocumentException ex) {
            throw new SignArtApiException("pdf-04", "Error writing pdf", ex);
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "I/O Error", ex);
        }
    }

    /**
     * Returns a map from attachment name to decoded bytes; an entry maps to null when its file
     * spec or stream cannot be found. Any exception is printed and the map built so far is
     * returned, so a damaged file can give a partial or empty map.
     */
    public static Map getAttachments(InputStream inputPdf) {
        Map ret = new HashMap();
        try {
            PdfReader reader = new PdfReader(inputPdf);
            PdfDictionary catalog = reader.getCatalog();
            // With no /Names dictionary in the catalog, or no /EmbeddedFiles entry in it, the
            // document has no attachments and an empty map is returned.
            PdfDictionary names = (PdfDictionary) PdfReader.getPdfObject(catalog.get(PdfName.NAMES));
            if (names != null) {
                PdfDictionary embeddedFiles = (PdfDictionary) PdfReader.getPdfObject(names.get(new PdfName("EmbeddedFiles")));
                if (embeddedFiles != null) {
                    // readTree flattens the name tree, including nested kids, into
                    // key-to-file-spec pairs.
                    HashMap embeddedFileNames = PdfNameTree.readTree(embeddedFiles);
                    for (Iterator it = embeddedFileNames.keySet().iterator(); it.hasNext();) {
                        Object name = it.next();
                        PdfDictionary fileDictionary = (PdfDictionary) PdfReader.getPdfObject((PdfObject) embeddedFileNames.get(name));
                        // Keys use the file spec's /F name, not the name-tree key, which stays only
                        // when there is no /F. Two attachments with the same /F name overwrite each
                        // other.
                        PdfString fileName = fileDictionary == null ? null : (PdfString) PdfReader.getPdfObject(fileDictionary.get(PdfName.F));
                        name = fileName == null ? name : fileName.toString();
                        byte b[];
                        if (fileDictionary == null) {
                            b = null;
                        } else {
                            PdfName type = (PdfName) PdfReader.getPdfObject(fileDictionary.get(PdfName.TYPE));
                            // Only dictionaries typed /F or /Filespec are read; any other type
                            // gets a null value.
                            if (PdfName.F.equals(type) || PdfName.FILESPEC.equals(type)) {
                                PdfDictionary ef = (PdfDictionary) PdfReader.getPdfObject(fileDictionary.get(PdfName.EF));
                                if (ef == null) {
                                    b = null;
                                } else {
                                    // The embedded stream sits under /EF /F, and getStreamBytes
                                    // removes its filters, so the bytes are the original file
                                    // content.
                                    PRStream prs = (PRStream) PdfReader.getPdfObject(ef.get(PdfName.F));
                                    if (prs == null) {
                                        b = null;
                                    } else {
                                        b = PdfReader.getStreamBytes(prs);
                                    }
                                }
                            } else {
                                b = null;
                            }
                        }
                        ret.put(name, b);
                    }

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Enumerates form fields in a pdf document.
     *
     * @param inputPdf
     * @return
     */
    public static List enumerateFormFields(InputStream inputPdf) {
        // Returns the non-signature field names in the iteration order of iText's HashMap, not in
        // page order. An IOException is printed and an empty list is returned.
        List fields = new LinkedList();
        try {
            PdfReader reader = new PdfReader(inputPdf);
            AcroFields acroFields = reader.getAcroFields();

            HashMap allFields = acroFields.getFields();
            Set fieldNames = allFields.keySet();

            for (Iterator j = fieldNames.iterator(); j.hasNext();) {
                String name = (String) j.next();
                if (acroFields.getFieldType(name) != AcroFields.FIELD_TYPE_SIGNATURE) {
                    fields.add(name);
                }
            }

            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return fields;
    }

    /**
     * This method adds a signature field to the pdf document.
     *
     * @param inputPdf
     * @param outputPdf
     * @param newSignFieldName
     * @param pageNo
     * @param x
     * @param y
     * @param width
     * @param height
     * @param visible
     * @param append
     *
     * @throws SignArtApiException
     */
    public static void addSignField(InputStream inputPdf, OutputStream outputPdf, String newSignFieldName, int pageNo, float x, float y, float width, float height, boolean visible, boolean append)
            throws SignArtApiException {
        try {
            PdfReader pdfReader = new PdfReader(inputPdf);
            PdfStamper pdfStamper = new PdfStamper(pdfReader, outputPdf, (char) 0, append);

            PdfWriter writer = pdfStamper.getWriter();
            PdfFormField field = PdfFormField.createSignature(writer);
            Rectangle rect;
            int flags;
            if (visible) {
                // The rectangle's corners are the lower-left and upper-right points in PDF user
                // space. For example, x=100, y=50, width=200, height=80 gives (100,50) to
                // (300,130).
                rect = new Rectangle(x, y, x + width, y + height);
                flags = PdfAnnotation.FLAGS_PRINT;
            } else {
                // An invisible field still needs a widget rectangle, so it gets a fixed 10-by-10
                // box together with the hidden flag.
                rect = new Rectangle(10,
                        10,
                        20,
                        20);
                flags = PdfAnnotation.FLAGS_HIDDEN;
            }
            field.setWidget(rect, null);
            // The default appearance names the Helvetica resource with font size 0, which means
            // auto-size in PDF, and black fill (0 g).
            field.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
            field.setFieldName(newSignFieldName);
            field.setFlags(flags);
            // The page is set on the field and is also passed to addAnnotation; iText numbers
            // pages from 1.
            field.setPage(pageNo);
            pdfStamper.addAnnotation(field, pageNo);

            pdfStamper.close();
            pdfReader.close();
        } catch (Exception ex) {
            // Every failure, including a page number out of range, is wrapped as pdf-07 with the
            // cause's message added.
            throw new SignArtApiException("pdf-07", "Error adding signature field: " + ex.getMessage(), ex);
        }
    }

    /**
     * This method adds an signature field to the input pdf document without
     * APPEND mode.
     *
     * @param inputPdf
     * @param outputPdf
     * @param newSignFieldName
     * @param pageNo
     * @param x
     * @param y
     * @param width
     * @param height
     * @param visible
     *
     * @throws SignArtApiException
     */
    public static void addSignField(InputStream inputPdf, OutputStream outputPdf, String newSignFieldName, int pageNo, float x, float y, float width, float height, boolean visible)
            throws SignArtApiException {
        // Without append the whole document is rewritten, which breaks any signatures already in
        // it.
        addSignField(inputPdf, outputPdf, newSignFieldName, pageNo, x, y, width, height, visible, false);

    }

    /**
     * This method returns the page size of the pdf document.
     *
     * @param pdf
     * @param pageNo
     * @return
     * @throws SignArtApiException
     */
    public static float[] getPageSize(InputStream pdf, int pageNo) throws SignArtApiException {
        PdfReader reader = null;
        try {
            reader = new PdfReader(pdf);
            // getPageSize returns the page's media box without rotation, so a rotated A4 page
            // still reports 595 by 842 points.
            Rectangle rect = reader.getPageSize(pageNo);
            float[] size = new float[2];
            size[0] = rect.getWidth();
            size[1] = rect.getHeight();
            reader.close();
            return size;
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "Error getting page size", ex);
        }
    }

    /**
     * This is the other half of enumerateFormFields: it keeps only signature fields, and an
     * IOException is rethrown here instead of being swallowed.
     */
    public static List enumerateSignatureFields(InputStream pdf) throws SignArtApiException {
        List fields = new LinkedList();
        try {
            PdfReader reader = new PdfReader(pdf);
            AcroFields acroFields = reader.getAcroFields();

            HashMap allFields = acroFields.getFields();
            Set fieldNames = allFields.keySet();

            for (Iterator j = fieldNames.iterator(); j.hasNext();) {
                String name = (String) j.next();
                if (acroFields.getFieldType(name) == AcroFields.FIELD_TYPE_SIGNATURE) {
                    fields.add(name);
                }
            }

            reader.close();
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "Error enumerating signature fields", ex);
        }
        return fields;
    }

    public static List enumerateSignatureFields(InputStream pdf, boolean onlySigned) throws SignArtApiException {
        List fields = null;
        PdfReader reader = null;
        AcroFields acroFields = null;
        try {
            reader = new PdfReader(pdf);
            acroFields = reader.getAcroFields();

            // getSignatureNames lists signature fields that already hold a signature, and
            // getBlankSignatureNames lists those that don't. The reader is closed in finally on
            // either path.
            if (onlySigned) {
                fields = acroFields.getSignatureNames();
            } else {
                fields = acroFields.getBlankSignatureNames();
            }
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "Error enumerating signature fields", ex);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return fields;
    }

    public static Map getFieldPosition(InputStream pdf, List fieldNames) throws SignArtApiException {
        Map ret = new HashMap();
        try {
            PdfReader reader = new PdfReader(pdf);
            AcroFields acroFields = reader.getAcroFields();

            for (Iterator i = fieldNames.iterator(); i.hasNext();) {
                String name = (String) i.next();
                // For each widget, getFieldPositions gives five floats: page, llx, lly, urx, ury.
                // A missing field gives null and is reported as a pdf-03 error.
                float[] vals = acroFields.getFieldPositions(name);
                if (vals == null) {
                    throw new IOException("Field not found: " + name);
                }
                // Corner coordinates become page, x, y, width, height. For example, [1, 100, 50,
                // 300, 130] becomes [1, 100, 50, 200, 80]. A field with several widgets gets a
                // longer array, but only its first five slots are filled.
                float[] realVals = new float[vals.length];
                realVals[0] = vals[0];
                realVals[1] = vals[1];
                realVals[2] = vals[2];
                realVals[3] = Math.abs(vals[1] - vals[3]);
                realVals[4] = Math.abs(vals[2] - vals[4]);

                ret.put(name, realVals);
            }
            reader.close();
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "Error getting field positions", ex);
        }
        return ret;
    }

    /**
     * Removes the field 'fieldName' from the pdf document
     *
     * @param inPdf
     * @param outPdf new pdf file
     * @param fieldName name of the field to remove
     *
     * @return true if the field existed and was removed, false otherwise
     *
     * @throws SignArtApiException
     */
    public static boolean removeField(InputStream inPdf, OutputStream outPdf, String fieldName) throws SignArtApiException {
        try {
            PdfReader pdfReader = new PdfReader(inPdf);

            AcroFields acroFields = pdfReader.getAcroFields();

            // The field is removed from the reader's form before the stamper is created, so the
            // stamper writes the already-changed document in full, not as an incremental update.
            boolean ret = acroFields.removeField(fieldName);

            PdfStamper stp = new PdfStamper(pdfReader, outPdf);

            pdfReader.close();
            stp.close();
            return ret;
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "Error removing field", ex);
        } catch (DocumentException ex) {
            throw new SignArtApiException("pdf-03", "Error removing field", ex);
        }
    }

    public static void addAnnotation(InputStream inputPdf, OutputStream outputPdf, String annotationTitle, String annotation, int pageNo, float x, float y, float width, float height) throws SignArtApiException {
        try {
            PdfReader pdfReader = new PdfReader(inputPdf);
            // This stamper is always in append mode, so the note is added as an incremental
            // update.
            PdfStamper pdfStamper = new PdfStamper(pdfReader, outputPdf,
                    (char) 0, true);
            PdfWriter writer = pdfStamper.getWriter();

            Rectangle rect = new Rectangle(x, y, x + width, y + height);
            PdfAnnotation annotationObj = new PdfAnnotation(writer, rect);
            annotationObj.setFlags(PdfAnnotation.FLAGS_PRINT);
            annotationObj.setPage(pageNo);
            // Subtype /Text makes a sticky-note style annotation; /T holds its title and /Contents
            // its text.
            annotationObj.put(PdfName.SUBTYPE, PdfName.TEXT);
            // Java's UTF-16 encoder writes a big-endian byte-order mark, which is how a PDF text
            // string marks itself as Unicode.
            annotationObj.put(PdfName.T, new PdfString(annotationTitle.getBytes("UTF-16")));
            annotationObj.put(PdfName.CONTENTS, new PdfString(annotation.getBytes("UTF-16")));

            pdfStamper.addAnnotation(annotationObj, pageNo);

            pdfStamper.close();
            pdfReader.close();

        } catch (Exception ex) {
            throw new SignArtApiException("pdf-08", "Error adding annotation: " + ex.getMessage(), ex);
        }
    }

    public static void addFormField(InputStream inputPdf, OutputStream outputPdf, String newFormFieldName, int pageNo, float x, float y, float width, float height) throws SignArtApiException {
        try {
            PdfReader pdfReader = new PdfReader(inputPdf);
            PdfStamper pdfStamper = new PdfStamper(pdfReader, outputPdf,
                    (char) 0, false);

            PdfWriter writer = pdfStamper.getWriter();
            // The arguments create a multiline, non-password text field with maxLen 0, which means
            // no length limit. It is written without append mode, so the whole document is
            // rewritten.
            PdfFormField field = PdfFormField.createTextField(writer, true, false, 0);
            Rectangle rect = new Rectangle(x, y, x + width, y + height);
            field.setFlags(PdfAnnotation.FLAGS_PRINT);
            field.setWidget(rect, null);
            field.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
            field.setFieldName(newFormFieldName);
            field.setPage(pageNo);

            pdfStamper.addAnnotation(field, pageNo);

            pdfStamper.close();
            pdfReader.close();
        } catch (Exception ex) {
            throw new SignArtApiException("pdf-09", "Error adding form field: " + ex.getMessage(), ex);
        }
    }

    /**
     * Adds every PdfField in the list in one stamper pass. Each element must be a PdfField of form
     * or signature type, and any other type stops the call with pdf-10.
     */
    public static void addFields(InputStream inputPdf, OutputStream outputPdf, List fields) throws SignArtApiException {
        PdfReader reader = null;
        try {
            reader = new PdfReader(inputPdf);
            PdfStamper stamper = new PdfStamper(reader, outputPdf, (char) 0, false);
            for (Iterator i = fields.iterator(); i.hasNext();) {
                PdfField fieldObj = (PdfField) i.next();
                PdfFormField newField;
                Rectangle rect = null;
                if (fieldObj.getType() == PdfField.FIELD_TYPE_FORM) {
                    newField = PdfFormField.createTextField(stamper.getWriter(), true, false, 0);
                    rect = new Rectangle(fieldObj.getX(), fieldObj.getY(), fieldObj.getX() + fieldObj.getWidth(), fieldObj.getY() + fieldObj.getHeight());
                    newField.setFlags(PdfAnnotation.FLAGS_PRINT);
                } else if (fieldObj.getType() == PdfField.FIELD_TYPE_SIGNATURE) {
                    newField = PdfFormField.createSignature(stamper.getWriter());
                    if (fieldObj.isVisible()) {
                        rect = new Rectangle(fieldObj.getX(), fieldObj.getY(), fieldObj.getX() + fieldObj.getWidth(), fieldObj.getY() + fieldObj.getHeight());
                        newField.setFlags(PdfAnnotation.FLAGS_PRINT);
                    } else {

                        // As in addSignField, a hidden signature gets the fixed 10-by-10 box and
                        // the hidden flag.
                        rect = new Rectangle(10,
                                10,
                                20,
                                20);
                        newField.setFlags(PdfAnnotation.FLAGS_HIDDEN);
                    }
                } else {
                    // This exception is caught by the handler below and wrapped again as pdf-10
                    // with its message added.
                    throw new SignArtApiException("pdf-10", "Unknown field type.", null);
                }

                newField.setWidget(rect, null);
                newField.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
                newField.setFieldName(fieldObj.getName());
                newField.setPage(fieldObj.getPage());

                stamper.addAnnotation(newField, fieldObj.getPage());
            }
            stamper.close();
        } catch (Exception ex) {
            throw new SignArtApiException("pdf-10", "Error adding field: " + ex.getMessage(), ex);
        } finally {
            // The reader is closed in finally, so it is released on success and on failure.
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static void removeFields(InputStream inputPdf, OutputStream outputPdf, List fieldNames) throws SignArtApiException {
        try {
            PdfReader pdfReader = new PdfReader(inputPdf);

            AcroFields acroFields = pdfReader.getAcroFields();

            for (Iterator i = fieldNames.iterator(); i.hasNext();) {
                String name = (String) i.next();
                // A name with no matching field is skipped silently, because the boolean result is
                // ignored.
                acroFields.removeField(name);
            }
            PdfStamper stp = new PdfStamper(pdfReader, outputPdf);

            pdfReader.close();
            stp.close();

        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "Error removing field", ex);
        } catch (DocumentException ex) {
            throw new SignArtApiException("pdf-03", "Error removing field", ex);
        }
    }

    /**
     * Builds a PdfField for each form field, keyed by name, with page, position, size, current
     * value and, for signature fields, whether they are signed.
     */
    public static Map getFields(InputStream inputPdf) throws SignArtApiException {
        Map fields = new HashMap();
        try {
            PdfReader reader = new PdfReader(inputPdf);

            AcroFields acroFields = reader.getAcroFields();
            // The signed names are read once before the loop so that each signature field can be
            // checked against them.
            List signedFields = acroFields.getSignatureNames();

            HashMap allFields = acroFields.getFields();
            Set fieldNames = allFields.keySet();

            for (Iterator i = fieldNames.iterator(); i.hasNext();) {
                String name = (String) i.next();
                PdfField field = new PdfField();
                float[] positions = acroFields.getFieldPositions(name);
                field.setName(name);
                int type = acroFields.getFieldType(name);
                if (type == AcroFields.FIELD_TYPE_SIGNATURE) {
                    field.setType(PdfField.FIELD_TYPE_SIGNATURE);
                    if (signedFields.contains(name)) {
                        field.setSigned(true);
                    } else {
                        field.setSigned(false);
                    }
                } else {
                    field.setType(PdfField.FIELD_TYPE_FORM);
                }
                // The position array uses the same layout as in getFieldPosition, and only the
                // first widget is used. The page comes back as a float and is rounded to an int.
                field.setPage(Math.round(positions[0]));
                field.setX(positions[1]);
                field.setY(positions[2]);
                float width = Math.abs(positions[1] - positions[3]);
                float height = Math.abs(positions[2] - positions[4]);
                field.setWidth(width);
                field.setHeight(height);
                field.setValue(acroFields.getField(name));
                fields.put(name, field);
            }
            reader.close();
        } catch (IOException ex) {
            throw new SignArtApiException("pdf-03", "Error getting fields", ex);
        }
        return fields;
    }
}
