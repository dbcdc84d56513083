/*
 * Tests PdfFiller against PDFs that TestDocuments builds in memory. Each test writes PdfFiller's
 * output into a ByteArrayOutputStream and reads those bytes back, either through PdfFiller's own
 * readers or directly with the com.lowagie PdfReader to inspect fields, page resources and
 * annotations. form() is the shared fixture: a two-page document with two text fields on page 1
 * and a signature field on page 2. It is rebuilt on every call, so no test sees another test's
 * changes. Where operations are chained, the bytes written by one call become the input stream of
 * the next.
 */
package tr.melvilia.msign.client.api.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tr.melvilia.msign.client.api.util.TestDocuments.in;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;

import tr.melvilia.msign.client.api.SignArtApiException;

class PdfFillerTest {

    /** A two-page PDF with text fields "name" and "city" and a visible signature field "sig". */
    private static byte[] form() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The arguments after the type are page, x, y, width and height, as the getters for "sig"
        // read them back in addedFieldsAreListedWithTheirTypesAndPositions: page 2, then 50, 60,
        // 150 and 40.
        PdfFiller.addFields(in(TestDocuments.pdf(2)), out, Arrays.asList(
                new PdfField("name", PdfField.FIELD_TYPE_FORM, 1, 100, 700, 200, 20, true),
                new PdfField("city", PdfField.FIELD_TYPE_FORM, 1, 100, 650, 200, 20, true),
                new PdfField("sig", PdfField.FIELD_TYPE_SIGNATURE, 2, 50, 60, 150, 40, true)));
        return out.toByteArray();
    }

    @Test
    void fillFlattensTheFilledFieldsOrLocksThem() throws Exception {
        Map values = new HashMap();
        values.put("name", "Ayşe Yılmaz");
        // The marker value asks for city to be locked rather than filled with text.
        values.put("city", PdfFiller.FLATTEN_FIELD_SET_READONLY);

        ByteArrayOutputStream flattened = new ByteArrayOutputStream();
        // With the first flag set, name is flattened out of the form, while city, given the
        // marker, stays a field with its read-only flag set.
        PdfFiller.fillPdf(in(form()), flattened, values, true, false);
        PdfReader reader = new PdfReader(flattened.toByteArray());
        // A null field item means flattening removed name from the AcroForm.
        assertNull(reader.getAcroFields().getFieldItem("name"));
        // Only the ASCII prefix of the value is matched, so the check does not depend on how the
        // rest of the value is encoded in the content stream.
        assertTrue(flattenedText(reader).contains("(Ay"), "the value is drawn on the page");
        assertReadOnly(reader.getAcroFields(), "city");

        ByteArrayOutputStream locked = new ByteArrayOutputStream();
        // With the flags swapped, nothing is flattened: name keeps its value as a field and gets
        // the read-only flag.
        PdfFiller.fillPdf(in(form()), locked, values, false, true);
        AcroFields fields = new PdfReader(locked.toByteArray()).getAcroFields();
        assertEquals("Ayşe Yılmaz", fields.getField("name"));
        assertReadOnly(fields, "name");

        ByteArrayOutputStream onlyLocked = new ByteArrayOutputStream();
        // name has no entry in the map, so even with flattening on it must survive as a field.
        PdfFiller.fillPdf(in(form()), onlyLocked, Collections.singletonMap("city", PdfFiller.FLATTEN_FIELD_SET_READONLY), true, false);
        fields = new PdfReader(onlyLocked.toByteArray()).getAcroFields();
        assertNotNull(fields.getFieldItem("name"), "a field with no value is left untouched");
        assertReadOnly(fields, "city");
    }

    /** The content of the form XObjects that flattening drew on page 1. */
    private static String flattenedText(PdfReader reader) throws Exception {
        // getAsDict gives null when page 1 has no /XObject resources, so the loop below throws and
        // the flattening assertion fails.
        PdfDictionary xObjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        StringBuilder text = new StringBuilder();
        for (Object key : xObjects.getKeys()) {
            // getPdfObject resolves the indirect reference held in the XObject dictionary to the
            // stream object that the cast expects.
            PRStream stream = (PRStream) PdfReader.getPdfObject(xObjects.get((PdfName) key));
            // ISO-8859-1 maps every byte to exactly one char, so contains() can match raw
            // content-stream bytes whatever they hold.
            text.append(new String(PdfReader.getStreamBytes(stream), StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }

    private static void assertReadOnly(AcroFields fields, String name) {
        // The merged dictionary of the first widget combines field and widget entries, so an /Ff
        // flag kept on the parent field is seen too.
        PdfDictionary merged = (PdfDictionary) fields.getFieldItem(name).getMerged(0);
        PdfNumber flags = merged.getAsNumber(PdfName.FF);
        // A field with no /Ff entry fails the check just as one whose read-only bit is clear.
        assertTrue(flags != null && (flags.intValue() & PdfFormField.FF_READ_ONLY) != 0, name + " is read-only");
    }

    @Test
    void attachedFileIsReadBack() throws Exception {
        byte[] data = "ek dosya".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfFiller.attachFile(in(TestDocuments.pdf(1)), out, data, "ek.txt", "an attachment");

        // Attachments come back keyed by their file name, with the raw bytes as the value.
        Map attachments = PdfFiller.getAttachments(in(out.toByteArray()));

        assertEquals(Collections.singleton("ek.txt"), attachments.keySet());
        assertArrayEquals(data, (byte[]) attachments.get("ek.txt"));
    }

    @Test
    void addedFieldsAreListedWithTheirTypesAndPositions() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A zero-sized signature field with the flag false is added on page 1, next to the visible
        // "sig" on page 2.
        PdfFiller.addSignField(in(form()), out, "hidden", 1, 0, 0, 0, 0, false);
        // Arguments are evaluated left to right, so in(out.toByteArray()) reads the first call's
        // result before out is replaced by the fresh stream that receives this call's output.
        PdfFiller.addFormField(in(out.toByteArray()), out = new ByteArrayOutputStream(), "note", 2, 300, 400, 120, 30);
        byte[] pdf = out.toByteArray();

        // Form fields and signature fields come back as separate lists, with no name appearing in
        // both.
        assertEquals(set("name", "city", "note"), set(PdfFiller.enumerateFormFields(in(pdf)).toArray()));
        assertEquals(set("sig", "hidden"), set(PdfFiller.enumerateSignatureFields(in(pdf)).toArray()));
        assertEquals(set("sig", "hidden"), set(PdfFiller.enumerateSignatureFields(in(pdf), false).toArray()));
        // Neither signature field is signed, so the false filter returns both of them and the true
        // filter returns none.
        assertTrue(PdfFiller.enumerateSignatureFields(in(pdf), true).isEmpty());

        Map fields = PdfFiller.getFields(in(pdf));
        PdfField sig = (PdfField) fields.get("sig");
        assertEquals(PdfField.FIELD_TYPE_SIGNATURE, sig.getType());
        assertFalse(sig.isSigned());
        assertEquals(2, sig.getPage());
        // The whole-number coordinates are compared exactly, with no tolerance.
        assertArrayEquals(new float[] {50, 60, 150, 40}, new float[] {sig.getX(), sig.getY(), sig.getWidth(), sig.getHeight()});
        assertEquals(PdfField.FIELD_TYPE_FORM, ((PdfField) fields.get("note")).getType());

        float[] note = (float[]) PdfFiller.getFieldPosition(in(pdf), Arrays.asList("note")).get("note");
        // getFieldPosition packs the page number in front of x, y, width and height, giving {2,
        // 300, 400, 120, 30} for the note field added above.
        assertArrayEquals(new float[] {2, 300, 400, 120, 30}, note);
    }

    @Test
    void unknownFieldTypeIsRefused() throws Exception {
        SignArtApiException e = assertThrows(SignArtApiException.class, () -> PdfFiller.addFields(in(TestDocuments.pdf(1)),
                new ByteArrayOutputStream(), Arrays.asList(new PdfField("x", 5, 1, 0, 0, 10, 10, true))));
        // Besides the exception type, the error code carried by the exception is checked.
        assertEquals("pdf-10", e.getErrorCode());
    }

    @Test
    void pageSizeIsTheA4Box() throws Exception {
        float[] size = PdfFiller.getPageSize(in(TestDocuments.pdf(1)), 1);
        // size[0] is the width and size[1] the height in points. The half-point tolerance absorbs
        // rounding of the A4 box.
        assertEquals(595f, size[0], 0.5f);
        assertEquals(842f, size[1], 0.5f);
    }

    @Test
    void removedFieldsAreGone() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(PdfFiller.removeField(in(form()), out, "name"));
        // Removing a name that is not in the form reports false. Its output stream is discarded,
        // so the next check reads the first call's result.
        assertFalse(PdfFiller.removeField(in(out.toByteArray()), new ByteArrayOutputStream(), "missing"));
        assertEquals(set("city", "sig"), PdfFiller.getFields(in(out.toByteArray())).keySet());

        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // removeFields starts from a fresh form, not from the result of the single removals above.
        PdfFiller.removeFields(in(form()), rest, Arrays.asList("city", "sig"));
        assertEquals(set("name"), PdfFiller.getFields(in(rest.toByteArray())).keySet());
    }

    @Test
    void annotationIsAddedToThePage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfFiller.addAnnotation(in(TestDocuments.pdf(2)), out, "Başlık", "Not metni", 2, 100, 100, 50, 50);

        PdfReader reader = new PdfReader(out.toByteArray());
        // The annotation must land in page 2's /Annots array, and page 1 must get none.
        PdfArray annots = reader.getPageN(2).getAsArray(PdfName.ANNOTS);
        assertNotNull(annots);
        PdfDictionary annot = annots.getAsDict(0);
        assertEquals(PdfName.TEXT, annot.getAsName(PdfName.SUBTYPE));
        // toUnicodeString decodes the PDF string, so the non-ASCII title and text are compared as
        // Java strings.
        assertEquals("Başlık", annot.getAsString(PdfName.T).toUnicodeString());
        assertEquals("Not metni", annot.getAsString(PdfName.CONTENTS).toUnicodeString());
        assertTrue(reader.getPageN(1).getAsArray(PdfName.ANNOTS) == null);
    }

    private static java.util.Set set(Object... items) {
        // Comparing through a HashSet ignores order and duplicates, which lets lists and key sets
        // be checked the same way.
        return new java.util.HashSet(Arrays.asList(items));
    }
}
