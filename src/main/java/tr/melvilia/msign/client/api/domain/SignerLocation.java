/*
 * Holds the three signer-location values that a signer embeds and getSignedAttributes reads back.
 * The values are set only in the constructor and have no setters. Any of them may be null.
 */
package tr.melvilia.msign.client.api.domain;

import java.io.Serializable;

/**
 * The signer-location signed attribute: country, locality and postal address.
 */
public class SignerLocation implements Serializable {
	private String countryName;
	private String localityName;
	private String postalAddress;

	public SignerLocation(String countryName, String localityName, String postalAddress) {
		this.countryName = countryName;
		this.localityName = localityName;
		this.postalAddress = postalAddress;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getLocalityName() {
		return localityName;
	}

	public String getPostalAddress() {
		return postalAddress;
	}

}
