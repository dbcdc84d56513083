/*
 * Part of the stand-in for the SignArt server (stubs/server): an XML reply in the form the client
 * reads, bare tags under one root element, no XML declaration, one element a line.
 */
package stub.signart;

import java.nio.charset.StandardCharsets;

final class Reply {
    private final StringBuilder xml = new StringBuilder("<response>\n");
    private byte[] binary;
    /** A Set-Cookie value that goes out with this reply. */
    String cookie;

    private Reply() {
    }

    static Reply ok() {
        return new Reply().add("result", "true").add("status-code", "0").add("status-message", "OK");
    }

    static Reply fail(String code, String message) {
        return new Reply().add("result", "false").add("status-code", code).add("status-message", message);
    }

    /** A success reply without status-code, as getMobileSignCertificate reads success. */
    static Reply okWithoutStatus() {
        return new Reply().add("result", "true");
    }

    Reply add(String tag, Object value) {
        xml.append('<').append(tag).append('>').append(value).append("</").append(tag).append(">\n");
        return this;
    }

    /** An element already written, such as a result's toXMLEncoded. */
    Reply xml(String element) {
        xml.append(element);
        return this;
    }

    /** Raw bytes after a converted-data line, as the conversion calls read them. */
    Reply binary(byte[] data) {
        xml.append("<converted-data>\n");
        binary = data;
        return this;
    }

    byte[] bytes() {
        if (binary != null) {
            byte[] head = xml.toString().getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[head.length + binary.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(binary, 0, all, head.length, binary.length);
            return all;
        }
        return (xml + "</response>\n").getBytes(StandardCharsets.UTF_8);
    }
}
