/*
 * Holds one constant, CANCEL, whose getValue gives the code "B".
 */
package kd.scmc.conm.enums;

/**
 * 作废状态
 */
public enum BizCancelStatusEnum {
	CANCEL("B");

	private final String value;

	BizCancelStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
