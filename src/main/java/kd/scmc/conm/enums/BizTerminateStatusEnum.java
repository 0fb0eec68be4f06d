/*
 * Holds one constant, TERMINATE, whose getValue gives the code "B".
 */
package kd.scmc.conm.enums;

/**
 * 终止状态
 */
public enum BizTerminateStatusEnum {
	TERMINATE("B");

	private final String value;

	BizTerminateStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
