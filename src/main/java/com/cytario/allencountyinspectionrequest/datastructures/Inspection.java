/*
 * Holds one inspection record as plain properties that callers fill and read through getters and
 * setters, with no checks and no derived values. Every text field starts as an empty string, while
 * date and errorReport start null until they are set. Because the class is Serializable, writing
 * an instance out also writes its ErrorReport. InspectionManager groups these objects and
 * InspectionComparatorDate orders them by the date stamp string.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.io.Serializable;
import java.util.Date;

public class Inspection implements Serializable {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances fail to load
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	// declarations of private instance variables

	private String id = new String("");
	private String idManaged = new String("");
	private String customId = new String("");
	private String type = new String("");
	private String typeId = new String("");
	private String typeDisplay = new String("");
	private String name = new String("");
	private String recordId = new String("");
	private String recordIdDisplay = new String("");
	private String contactFirstName = new String("");
	private String contactPhoneNumber = new String("");
	/**
	 * The schedule date is kept both as separate year, month and day parts and as a whole string
	 * in scheduleDate; no code here keeps the parts and the whole in step, so a caller that sets
	 * one must set the others.
	 */
	private String scheduleDateYear = new String("");
	private String scheduleDateMonth = new String("");
	private String scheduleDateDay = new String("");
	private String scheduleDateDayString = new String("");
	private String scheduleDate = new String("");
	private String inspectordisplay = new String("");
	private String address = new String("");
	/**
	 * Starts null, so getDate returns null until setDate is called.
	 */
	private Date date;
	/**
	 * InspectionComparatorDate compares this as plain text, so the stored format decides the
	 * order: with unpadded months, 10 sorts before 9 because the character 1 comes before 9.
	 */
	private String dateTimeStamp = new String("");
	/**
	 * Starts null, so callers must check for null before reading its flags.
	 */
	private ErrorReport errorReport;
	private String status = new String("");
	private String comments = new String("");
	private String sequenceNumber = new String("");
	/**
	 * Kept apart from the schedule date strings and not checked against any set of allowed values.
	 */
	private String ampm = new String("");
	private String description = new String("");

	// accessors

	public Date getDate() {
		return date;
	}

	/**
	 * Stores the given reference itself, so later changes to that Date object show through
	 * getDate.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		// Like every setter here, this accepts any value including null, after which the getter
		// returns null rather than the empty default.
		this.id = id;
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

	public String getType() {
		return this.type;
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

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIdManaged() {
		return this.idManaged;
	}

	public void setIdManaged(String idManaged) {
		this.idManaged = idManaged;
	}

	public String getDateTimeStamp() {
		return this.dateTimeStamp;
	}

	public void setDateTimeStamp(String dateTimeStamp) {
		this.dateTimeStamp = dateTimeStamp;
	}

	public String getRecordId() {
		return this.recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getRecordIdDisplay() {
		return this.recordIdDisplay;
	}

	/**
	 * Sets recordIdDisplay, not recordId, despite its parameter name.
	 */
	public void setRecordIdDisplay(String recordId) {
		this.recordIdDisplay = recordId;
	}

	public String getContactFirstName() {
		return this.contactFirstName;
	}

	public void setContactFirstName(String contactFirstName) {
		this.contactFirstName = contactFirstName;
	}

	public String getContactPhoneNumber() {
		return this.contactPhoneNumber;
	}

	public void setContactPhoneNumber(String contactPhoneNumber) {
		this.contactPhoneNumber = contactPhoneNumber;
	}

	public String getInspectordisplay() {
		return this.inspectordisplay;
	}

	public void setInspectordisplay(String inspectordisplay) {
		this.inspectordisplay = inspectordisplay;
	}

	public String getScheduleDateYear() {
		return this.scheduleDateYear;
	}

	public void setScheduleDateYear(String scheduleDateYear) {
		this.scheduleDateYear = scheduleDateYear;
	}

	public String getScheduleDateMonth() {
		return this.scheduleDateMonth;
	}

	public void setScheduleDateMonth(String scheduleDateMonth) {
		this.scheduleDateMonth = scheduleDateMonth;
	}

	public String getScheduleDateDay() {
		return this.scheduleDateDay;
	}

	public void setScheduleDateDay(String scheduleDateDay) {
		this.scheduleDateDay = scheduleDateDay;
	}

	public String getScheduleDateDayString() {
		return this.scheduleDateDayString;
	}

	public void setScheduleDateDayString(String scheduleDateDayString) {
		this.scheduleDateDayString = scheduleDateDayString;
	}

	public String getScheduleDate() {
		return this.scheduleDate;
	}

	public void setScheduleDate(String scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public ErrorReport getErrorReport() {
		return this.errorReport;
	}

	/**
	 * Replaces the report reference; passing null brings back the unset state.
	 */
	public void setErrorReport(ErrorReport errorReport) {
		this.errorReport = errorReport;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComments() {
		return this.comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getSequenceNumber() {
		return this.sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getAmpm() {
		return this.ampm;
	}

	public void setAmpm(String ampm) {
		this.ampm = ampm;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
