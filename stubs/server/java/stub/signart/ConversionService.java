/*
 * Part of the stand-in for the SignArt server (stubs/server): document conversion. Text, images
 * and PDFs become one PDF with iText. The SWF option asks for a renderer's output, which is not
 * rebuilt here: it gets a plain stand-in, a minimal valid SWF movie with one empty frame per page.
 */
package stub.signart;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

final class ConversionService {
    private static final int OPTION_SWF = 1;

    ConversionService(StubServer server) {
        server.endpoint("/conversion/convertFiles.htm", this::convert);
    }

    private Reply convert(StubRequest request) throws Exception {
        if (request.files.isEmpty()) {
            return Reply.fail("cv-01", "No file to convert");
        }
        Document document = new Document();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        PdfCopy copy = new PdfCopy(document, pdf);
        document.open();
        for (Map.Entry<String, byte[]> file : request.files.entrySet()) {
            PdfReader reader = new PdfReader(toPdf(file.getValue()));
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                copy.addPage(copy.getImportedPage(reader, page));
            }
        }
        document.close();
        byte[] converted = pdf.toByteArray();
        if ((request.longParam("options") & OPTION_SWF) != 0) {
            PdfReader reader = new PdfReader(converted);
            converted = swf(reader.getPageSize(1), reader.getNumberOfPages());
        }
        return Reply.ok().binary(converted);
    }

    /** A PDF as it is; an image on a page of its own; anything else as UTF-8 text. */
    private static byte[] toPdf(byte[] content) throws Exception {
        if (content.length > 4 && new String(content, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF")) {
            return content;
        }
        Document document = new Document(PageSize.A4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, out);
        document.open();
        Image image = null;
        try {
            image = Image.getInstance(content);
        }
        catch (Exception notAnImage) {
            // plain text below
        }
        if (image != null) {
            image.scaleToFit(PageSize.A4.getWidth() - 72, PageSize.A4.getHeight() - 72);
            document.add(image);
        }
        else {
            Font font = new Font(BaseFont.createFont(BaseFont.HELVETICA, "Cp1254", false), 11);
            document.add(new Paragraph(new String(content, StandardCharsets.UTF_8), font));
        }
        document.close();
        return out.toByteArray();
    }

    /** SWF header (uncompressed, version 6, 1 frame a second, the page size in twips), then frames. */
    private static byte[] swf(Rectangle page, int frames) {
        int width = Math.round(page.getWidth() * 20);
        int height = Math.round(page.getHeight() * 20);
        int bits = 32 - Integer.numberOfLeadingZeros(Math.max(width, height)) + 1;
        BitWriter rect = new BitWriter();
        rect.write(bits, 5);
        rect.write(0, bits);
        rect.write(width, bits);
        rect.write(0, bits);
        rect.write(height, bits);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(rect.toByteArray());
        body.write(0);
        body.write(1);
        body.write(frames & 0xff);
        body.write(frames >> 8);
        body.writeBytes(new byte[] {0x43, 0x02, (byte) 0xff, (byte) 0xff, (byte) 0xff}); // SetBackgroundColor white
        for (int i = 0; i < frames; i++) {
            body.writeBytes(new byte[] {0x40, 0x00}); // ShowFrame
        }
        body.writeBytes(new byte[] {0x00, 0x00}); // End
        int length = 8 + body.size();
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        swf.writeBytes(new byte[] {'F', 'W', 'S', 6, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
        swf.writeBytes(body.toByteArray());
        return swf.toByteArray();
    }

    private static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int used;

        void write(int value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        byte[] toByteArray() {
            if (used > 0) {
                out.write(current << (8 - used));
                current = 0;
                used = 0;
            }
            return out.toByteArray();
        }
    }
}
