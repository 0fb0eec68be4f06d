/*
 * Holds one constant, FREEZE, whose getValue gives the code "B".
 */
package kd.scmc.conm.enums;

/**
 * 冻结状态
 */
public enum BizFreezeStatusEnum {
	FREEZE("B");

	private final String value;

	BizFreezeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
