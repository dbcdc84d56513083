/*
 * Mutable bean describing a document to be sent. It holds metadata (date, number, description,
 * confidentiality, priority), a reference string, the file to send, the entry owner, a numeric
 * status, and two lists of notification and signer entries. Nothing here moves the status or reads
 * the file; callers do both through the setters.
 */
package tr.melvilia.msign.client.api.domain;

import java.io.File;
import java.util.Date;
import java.util.List;

public class FormalDocument {
	/**
	 * Status values are 0 for not sent, 1 and 2 for signing stages, and 100, 200 and 300 for
	 * sending stages. A new instance reads 0, FD_STATUS_NOT_SENT, because int fields start at
	 * zero.
	 */
	public static final int FD_STATUS_NOT_SENT = 0;
	public static final int FD_STATUS_SIGNED_1 = 1;
	public static final int FD_STATUS_SIGNED_2 = 2;
	public static final int FD_STATUS_SENT_WAITING = 100;
	public static final int FD_STATUS_SENT_RECEIVED = 200;
	public static final int FD_STATUS_RECEIVED_RECEIPT = 300;

	private Date date;
	private String number;
	private String description;
	private String confidentiality;
	private String priority;

	private String documentReference;

	private File fileToSend;

	private String entryOwner;

	private int status;

	/**
	 * Raw List types, so the element type is not fixed here; the setters keep the caller's list
	 * object itself.
	 */
	private List notificationList;
	private List signerList;

	public FormalDocument() {
		super();
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConfidentiality() {
		return confidentiality;
	}

	public void setConfidentiality(String confidentiality) {
		this.confidentiality = confidentiality;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public File getFileToSend() {
		return fileToSend;
	}

	public void setFileToSend(File fileToSend) {
		this.fileToSend = fileToSend;
	}

	public String getEntryOwner() {
		return entryOwner;
	}

	public void setEntryOwner(String entryOwner) {
		this.entryOwner = entryOwner;
	}

	public String getDocumentReference() {
		return documentReference;
	}

	public void setDocumentReference(String documentReference) {
		this.documentReference = documentReference;
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * Accepts any int, not only the FD_STATUS_ constants.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public List getNotificationList() {
		return notificationList;
	}

	public void setNotificationList(List notificationList) {
		this.notificationList = notificationList;
	}

	public List getSignerList() {
		return signerList;
	}

	public void setSignerList(List signerList) {
		this.signerList = signerList;
	}

}
