/*
 * Mutable holder describing a PDF field: its name, type, value, page, rectangle position and size,
 * visibility, and whether it is signed; it has no behavior beyond getters and setters.
 */
package tr.melvilia.msign.client.api.util;

public class PdfField {

	private String name;
	/**
	 * Expected to hold FIELD_TYPE_SIGNATURE or FIELD_TYPE_FORM, but no setter or constructor
	 * checks this.
	 */
	private int type;
	private String value;
	private float x;
	private float y;
	private float width;
	private float height;
	private int page;
	private boolean visible;
	/**
	 * The full constructor sets neither this flag nor value, so they start as false and null until
	 * their setters are called.
	 */
	private boolean signed;

	public static final int FIELD_TYPE_SIGNATURE = 0;
	public static final int FIELD_TYPE_FORM = 1;

	public PdfField() {
	}

	public PdfField(String name, int type, int page, float x, float y, float width, float height, boolean visible) {
		this.name = name;
		this.type = type;
		this.page = page;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.visible = visible;
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

}
