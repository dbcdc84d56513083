/*
 * Mutable bean for a CRL call's outcome: a success flag, a status code and message, and the CRL
 * payload itself kept as a string. A fresh instance has result false and all three strings null
 * until set.
 */
package tr.melvilia.msign.client.api.domain;

public class CrlResponse {

	private boolean result;
	private String statusCode;
	private String statusMessage;
	private String crlResponse;

	public CrlResponse() {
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

	public String getCrlResponse() {
		return crlResponse;
	}

	public void setCrlResponse(String crlResponse) {
		this.crlResponse = crlResponse;
	}

}
