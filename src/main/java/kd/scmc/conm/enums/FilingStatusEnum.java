/*
 * Holds one constant, INACTIVE, whose getValue gives the code "A".
 */
package kd.scmc.conm.enums;

/**
 * 归档状态
 */
public enum FilingStatusEnum {
	INACTIVE("A");

	private final String value;

	FilingStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
