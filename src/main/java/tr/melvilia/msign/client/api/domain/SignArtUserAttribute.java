/*
 * Describes one named user attribute with its value, a type group, a priority and a display form,
 * and keeps a static registry from known attribute names to type groups. getAttributeType and
 * getAttributeNames read that registry, which is filled once in the static block and never changed
 * by the shown methods. equals compares attributes by name alone. Because of that, the remove call
 * in SignArtUser.addAttribute drops any earlier attribute with the same name before the new one is
 * added.
 */
package tr.melvilia.msign.client.api.domain;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SignArtUserAttribute {

    private String attribute;

    private String attrValue;

    private String type;

    private int priority;

    private String formattedValue;

    /**
     * A LinkedHashMap keeps insertion order, so getAttributeNames lists names in the order the
     * static block registers them.
     */
    private static Map attributeTypes = new LinkedHashMap();

    public static final String TYPE_ID = "00_id";

    public static final String ATTRIBUTE_MOBILE_SIGNATURE_PHONE_NUMBER = "mobileSignaturePhoneNumber";
    public static final String ATTRIBUTE_USERNAME = "username";
    public static final String ATTRIBUTE_FOREIGN_SYSTEM_USER_ID = "foreignSystemUserId";

    public static final String TYPE_CERT = "11_certificate";

    /**
     * Neither this name nor ATTRIBUTE_MOBILE_SIGNATURE_CERTIFICATE is in the registry, and the
     * same holds for ATTRIBUTE_LOCAL_PASSWORD. getAttributeType therefore reports TYPE_PROP for
     * them, not the type constant written above them.
     */
    public static final String ATTRIBUTE_MOBILE_SIGNATURE_CERTIFICATE = "mobileSignatureCertificate";
    public static final String ATTRIBUTE_RECEIPT_SIGNING_CERTIFICATE = "receiptSigningCertificate";

    public static final String TYPE_PW = "22_password";

    public static final String ATTRIBUTE_LOCAL_PASSWORD = "localPassword";

    public static final String TYPE_CREDIT = "33_credit";

    public static final String ATTRIBUTE_MOBILE_SIGNATURE_CREDIT = "mobileSignatureCredit";

    public static final String TYPE_PROP = "44_property";

    public static final String ATTRIBUTE_MOBILE_SIGNATURE_USES_CREDIT = "mobileSignatureUsesCredit";
    public static final String ATTRIBUTE_FULL_NAME = "fullName";
    public static final String ATTRIBUTE_RECEIPT_SIGNING_TYPE = "receiptSigningType";
    public static final String ATTRIBUTE_API_USER = "apiUser";
    public static final String ATTRIBUTE_EMAIL = "email";

    public static final String TYPE_CONFIGURATION = "55_configuration";

    public static final String ATTRIBUTE_MSS_CONFIGURATION = "mssConfiguration";
    public static final String ATTRIBUTE_TS_CONFIGURATION = "tsConfiguration";
    public static final String ATTRIBUTE_AS_CONFIGURATION = "asConfiguration";

    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_APPLET_SIGN = "appletSign";
    public static final String VALUE_MOBILE_SIGN = "mobileSign";

    static {
        // Registers thirteen distinct names. A repeated key would silently overwrite the earlier
        // type, since put replaces.
        attributeTypes.put(ATTRIBUTE_MOBILE_SIGNATURE_PHONE_NUMBER,TYPE_ID);
        attributeTypes.put(ATTRIBUTE_USERNAME,TYPE_ID);
        attributeTypes.put(ATTRIBUTE_FOREIGN_SYSTEM_USER_ID,TYPE_ID);
        attributeTypes.put(ATTRIBUTE_RECEIPT_SIGNING_CERTIFICATE,TYPE_CERT);
        attributeTypes.put(ATTRIBUTE_MOBILE_SIGNATURE_CREDIT,TYPE_CREDIT);
        attributeTypes.put(ATTRIBUTE_MOBILE_SIGNATURE_USES_CREDIT,TYPE_PROP);
        attributeTypes.put(ATTRIBUTE_FULL_NAME,TYPE_PROP);
        attributeTypes.put(ATTRIBUTE_RECEIPT_SIGNING_TYPE,TYPE_PROP);
        attributeTypes.put(ATTRIBUTE_API_USER,TYPE_PROP);
        attributeTypes.put(ATTRIBUTE_EMAIL,TYPE_PROP);
        attributeTypes.put(ATTRIBUTE_MSS_CONFIGURATION,TYPE_CONFIGURATION);
        attributeTypes.put(ATTRIBUTE_TS_CONFIGURATION,TYPE_CONFIGURATION);
        attributeTypes.put(ATTRIBUTE_AS_CONFIGURATION,TYPE_CONFIGURATION);
    }

    /**
     * Looks the name up in the registry and falls back to TYPE_PROP for any name it lacks, null
     * included. For example, "username" gives TYPE_ID, "email" gives TYPE_PROP from the map, and
     * "localPassword" gives TYPE_PROP through the fallback.
     */
    public static String getAttributeType(String attrName) {
        String type = (String)attributeTypes.get(attrName);
        if (type == null) {
            type = SignArtUserAttribute.TYPE_PROP;
        }
        return type;
    }

    /**
     * Returns a new LinkedList built from the key set in registration order, so changing the
     * returned list does not touch the registry.
     */
    public static List getAttributeNames() {
        return new LinkedList(attributeTypes.keySet());
    }

    public SignArtUserAttribute() {
    }

    /**
     * Sets every field except formattedValue, which stays null until setFormattedValue.
     */
    public SignArtUserAttribute(String attribute, String attrValue, String type, int priority) {
        this.attribute = attribute;
        this.attrValue = attrValue;
        this.type = type;
        this.priority = priority;
    }

    /**
     * Leaves type null and priority 0; the type is not looked up from the registry here.
     */
    public SignArtUserAttribute(String attribute, String attrValue) {
        this.attribute = attribute;
        this.attrValue = attrValue;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }

    /**
     * Two attributes are equal when their names match, whatever their value, type, priority or
     * formatted value. For example, ("email", "a") equals ("email", "b").
     */
    public boolean equals(Object obj) {
        if (obj instanceof SignArtUserAttribute) {
            SignArtUserAttribute userAttribute = (SignArtUserAttribute)obj;
            return userAttribute.getAttribute().equals(this.attribute);
        }
        return false;
    }
}
