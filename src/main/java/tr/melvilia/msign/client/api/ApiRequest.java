/*
 * Streams a multipart/form-data request body straight into a URLConnection's output stream as
 * parts are added, then ends it and hands back the reply. The constructor picks a random boundary
 * and sets timeouts, output mode and the Content-Type header. setCookie must come before the first
 * part, because the first write opens the output stream and connects. Each addParameter or addFile
 * call writes one complete part. getResponseStream writes the closing delimiter, closes the body
 * and returns the response stream, and getCookie then reads the reply's Set-Cookie header.
 */
package tr.melvilia.msign.client.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * Builds a multipart/form-data body by hand on one URLConnection. Parts must be added before
 * getResponseStream(), which closes the body and returns the reply stream.
 */
final class ApiRequest {
	private URLConnection connection;
	/**
	 * Opened lazily on the first write and shared by every part; getResponseStream closes it.
	 */
	private OutputStream outputStream = null;

	private void ensureOutputStream() throws IOException {
		if (outputStream == null)
			outputStream = connection.getOutputStream();
	}

	private void writeChar(char c) throws IOException {
		ensureOutputStream();
		outputStream.write(c);
	}

	private void writeString(String s) throws IOException {
		ensureOutputStream();
		outputStream.write(s.getBytes("UTF-8"));
	}

	private void writeCrlf() throws IOException {
		ensureOutputStream();
		writeString("\r\n");
	}

	private void writeLine(String s) throws IOException {
		ensureOutputStream();
		writeString(s);
		writeCrlf();
	}

	/**
	 * Shared by all instances; each boundary joins three base-36 renderings of nextLong, and any
	 * of them may begin with a minus sign.
	 */
	private static Random random = new Random();

	private String boundary;

	private static String randomBoundaryPart() {
		return Long.toString(random.nextLong(), 36);
	}

	private void writeBoundary() throws IOException {
		writeString("--");
		writeString(boundary);
	}

	private ApiRequest(URLConnection connection, int timeout, int readTimeout) throws IOException {
		boundary =
			"---------------------------" +
				randomBoundaryPart() +
				randomBoundaryPart() +
				randomBoundaryPart();

		this.connection = connection;
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(readTimeout);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
			"multipart/form-data; boundary=" + boundary);
	}

	public ApiRequest(URL url, int timeout , int readTimeout) throws IOException {
		this(url.openConnection(), timeout, readTimeout);
	}

	public final void setCookie(String cookie) {
		if (cookie != null && !cookie.equals(""))
			connection.setRequestProperty("Cookie", cookie);
	}

	private void writeFormFieldHeader(String name) throws IOException {
		writeCrlf();
		writeString("Content-Disposition: form-data; name=\"");
		writeString(name);
		writeChar('"');
	}

	public final void addParameter(String name, String value) throws IOException {
		writeBoundary();
		writeFormFieldHeader(name);
		writeCrlf();
		writeCrlf();
		writeLine(value);
	}

	/**
	 * Writes the part header with the filename and a type guessed from contentName's extension,
	 * falling back to application/octet-stream. It then copies the stream in chunks of up to
	 * 500000 bytes while holding the stream's monitor, and closes the stream.
	 */
	public final void addFile(String name, String contentName, InputStream inputStream) throws IOException {
		writeBoundary();
		writeFormFieldHeader(name);
		writeString("; filename=\"");
		writeString(contentName);
		writeChar('"');
		writeCrlf();
		writeString("Content-Type: ");
		String type = URLConnection.guessContentTypeFromName(contentName);
		if (type == null)
			type = "application/octet-stream";
		writeLine(type);
		writeCrlf();
		byte[] buffer = new byte[500000];
		synchronized (inputStream) {
			int read;
			while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0)
				outputStream.write(buffer, 0, read);
		}
		outputStream.flush();
		inputStream.close();
		writeCrlf();
	}

	/**
	 * Sends file.getPath(), not only the bare file name, as the filename, so a relative or
	 * absolute path travels with the part.
	 */
	public final void addFile(String name, File file) throws IOException {
		addFile(name, file.getPath(), new FileInputStream(file));
	}

	public final void addParameter(String name, File file) throws IOException {
		addFile(name, file);
	}

	/**
	 * The closing delimiter is the boundary followed by "--" and CRLF; with no parts added,
	 * writeBoundary still opens the stream, so the body is only this delimiter.
	 */
	public final InputStream getResponseStream() throws IOException {
		writeBoundary();
		writeLine("--");
		outputStream.close();
		return connection.getInputStream();
	}

	public final String getCookie() {
		return connection.getHeaderField("Set-Cookie");
	}
}
