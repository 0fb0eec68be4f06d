/*
 * UNVALID maps to code "A" and VALID to "B", both returned by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 生效状态
 */
public enum BizValidStatusEnum {
	UNVALID("A"), VALID("B");

	private final String value;

	BizValidStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
