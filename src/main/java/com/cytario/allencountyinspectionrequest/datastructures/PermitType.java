/*
 * Describes one permit type by four text values: module, group, sub-group and inspection groups.
 * Each starts as an empty string, and the setters store whatever they are given, null included,
 * with no checks. Unlike Inspection, it does not implement Serializable, so Java serialization of
 * it throws NotSerializableException.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

public class PermitType {

	private String permitTypeModule = new String("");
	private String permitTypeGroup = new String("");
	private String permitTypeSubGroup = new String("");
	private String permitTypeInspectionGroups = new String("");

	/*
	 * getters and setters
	 */

	public String getPermitTypeModule() {
		return this.permitTypeModule;
	}

	public void setPermitTypeModule(String permitTypeModule) {
		this.permitTypeModule = permitTypeModule;
	}

	public String getPermitTypeGroup() {
		return this.permitTypeGroup;
	}

	public void setPermitTypeGroup(String permitTypeGroup) {
		this.permitTypeGroup = permitTypeGroup;
	}

	public String getPermitTypeSubGroup() {
		return this.permitTypeSubGroup;
	}

	public void setPermitTypeSubGroup(String permitTypeSubGroup) {
		this.permitTypeSubGroup = permitTypeSubGroup;
	}

	public String getPermitTypeInspectionGroups() {
		return this.permitTypeInspectionGroups;
	}

	public void setPermitTypeInspectionGroups(String permitTypeInspectionGroups) {
		this.permitTypeInspectionGroups = permitTypeInspectionGroups;
	}

}
