/*
 * Holds one constant, CHANGING, paired with the code "B" that getValue returns.
 */
package kd.scmc.conm.enums;

/**
 * 变更状态
 */
public enum BizChangeStatusEnum {
	CHANGING("B");

	private final String value;

	BizChangeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
