/*
 * Carries one permit record as text fields plus the downloading flag. Every string starts empty,
 * so a getter returns "" until set and gives null only if a setter was passed null. Common reads
 * several of these fields. getId feeds the inspection requests, getIdManaged the address request,
 * and name and status steer which permits are chained and which may be scheduled.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

/**
 * One permit record; downloading stays true until its inspections are loaded.
 */
public class Permit {
	private String serviceProviderCode = new String("");
	private String id = new String("");
	/**
	 * Sent by getRecordsAndLoadAddressFromBackend, whereas id is used when inspections are loaded.
	 */
	private String idManaged = new String("");
	private String customId = new String("");
	/**
	 * The value loadMore ends Common's inspection chain at this entry.
	 */
	private String name = new String("");
	private String description = new String("");
	private String type = new String("");
	private String typeId = new String("");
	private String typeDisplay = new String("");
	private String openedDate = new String("");
	private String dateTimeStamp = new String("");
	/**
	 * Checked by Common.validatePermitStatus; only "Permit Issued" or "Issued", in any case, lets
	 * inspections be scheduled.
	 */
	private String status = new String("");
	private String balance = new String("");
	private String businessName = new String("");
	/**
	 * The contact fields here can be filled later by a professionals load; PermitListTest checks
	 * that business name, phone, first name and email reach only the matching permit.
	 */
	private String firstName = new String("");
	private String lastName = new String("");
	private String email = new String("");
	private String phone = new String("");
	private String address = new String("");
	/**
	 * Every new Permit starts as downloading, so code that loads its inspections must clear the
	 * flag. PermitListTest waits on this flag for the last permit loaded.
	 */
	private boolean downloading = true;

	public String getServiceProviderCode() {
		return this.serviceProviderCode;
	}

	public void setServiceProviderCode(String serviceProviderCode) {
		this.serviceProviderCode = serviceProviderCode;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdManaged() {
		return this.idManaged;
	}

	public void setIdManaged(String idManaged) {
		this.idManaged = idManaged;
	}

	public String getCustomId() {
		return this.customId;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeId() {
		return this.typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getTypeDisplay() {
		return this.typeDisplay;
	}

	public void setTypeDisplay(String typeDisplay) {
		this.typeDisplay = typeDisplay;
	}

	public String getOpenedDate() {
		return this.openedDate;
	}

	public void setOpenedDate(String openedDate) {
		this.openedDate = openedDate;
	}

	public String getDateTimeStamp() {
		return this.dateTimeStamp;
	}

	public void setDateTimeStamp(String dateTimeStamp) {
		this.dateTimeStamp = dateTimeStamp;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getBusinessName() {
		return this.businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isDownloading() {
		return this.downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
