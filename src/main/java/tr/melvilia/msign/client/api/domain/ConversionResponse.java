/*
 * Mutable bean for a conversion call's outcome: a success flag plus a status code and message. A
 * new instance starts with result false and both strings null until the setters fill them.
 */
package tr.melvilia.msign.client.api.domain;

public class ConversionResponse {

	private boolean result;
	private String statusCode;
	private String statusMessage;

	public ConversionResponse() {
		super();
	}
	
	public boolean isResult() {
		return this.result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
