/*
 * Immutable, serializable holder for three strings that point at another content item: its content
 * type, identifier and signature value. Values are set only by the constructor, there are no
 * setters, and null is stored as given.
 */
package tr.melvilia.msign.client.api.domain;

import java.io.Serializable;

public class ContentReference implements Serializable {
	private String otherContentType;
	private String otherContentIdentifier;
	private String otherSignatureValue;

	public ContentReference(String otherContentType, String otherContentIdentifier, String otherSignatureValue) {
		super();
		this.otherContentType = otherContentType;
		this.otherContentIdentifier = otherContentIdentifier;
		this.otherSignatureValue = otherSignatureValue;
	}

	public String getOtherContentType() {
		return otherContentType;
	}

	public String getOtherContentIdentifier() {
		return otherContentIdentifier;
	}

	public String getOtherSignatureValue() {
		return otherSignatureValue;
	}

}
