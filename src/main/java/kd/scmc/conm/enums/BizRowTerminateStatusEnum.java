/*
 * Pairs UNTERMINATE and TERMINATE with codes "A" and "B"; getValue gives the code.
 */
package kd.scmc.conm.enums;

/**
 * 行终止状态
 */
public enum BizRowTerminateStatusEnum {
	UNTERMINATE("A"), TERMINATE("B");

	private final String value;

	BizRowTerminateStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
