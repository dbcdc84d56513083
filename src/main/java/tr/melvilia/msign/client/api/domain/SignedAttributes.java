/*
 * Groups the optional signed attributes of a signature: signing time, commitment type, signer
 * location, content identifier and hint description, content reference, claimed role and policy
 * identifier. SignatureRequest holds the same set as separate fields, but there the identifier is
 * spelled contentIndentifier and here contentIdentifier, so copying between the two must pair
 * those accessors by hand. No constructor is declared, so the default one leaves every field null
 * until its setter runs.
 */
package tr.melvilia.msign.client.api.domain;

import java.util.Date;

public class SignedAttributes {

    private Date signingTime;

    private String commitmentType;

    private SignerLocation signerLocation;

    private String contentIdentifier;

    private String contentHintDescription;

    private ContentReference contentReference;

    private String claimedRole;

    /**
     * Same type as SignatureRequest's policy field, so one identifier object can be handed to
     * both.
     */
    private SignaturePolicyIdentifier signaturePolicyIdentifier;

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public String getCommitmentType() {
        return commitmentType;
    }

    public void setCommitmentType(String commitmentType) {
        this.commitmentType = commitmentType;
    }

    public SignerLocation getSignerLocation() {
        return signerLocation;
    }

    public void setSignerLocation(SignerLocation signerLocation) {
        this.signerLocation = signerLocation;
    }

    public String getContentIdentifier() {
        return contentIdentifier;
    }

    public void setContentIdentifier(String contentIdentifier) {
        this.contentIdentifier = contentIdentifier;
    }

    public String getContentHintDescription() {
        return contentHintDescription;
    }

    public void setContentHintDescription(String contentHintDescription) {
        this.contentHintDescription = contentHintDescription;
    }

    public ContentReference getContentReference() {
        return contentReference;
    }

    public void setContentReference(ContentReference contentReference) {
        this.contentReference = contentReference;
    }

    public String getClaimedRole() {
        return claimedRole;
    }

    public void setClaimedRole(String claimedRole) {
        this.claimedRole = claimedRole;
    }

    public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
        return signaturePolicyIdentifier;
    }

    public void setSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier) {
        this.signaturePolicyIdentifier = signaturePolicyIdentifier;
    }
}
