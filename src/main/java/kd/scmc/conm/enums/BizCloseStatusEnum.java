/*
 * Pairs UNCLOSE with code "A" and CLOSE with "B", both read through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 关闭状态
 */
public enum BizCloseStatusEnum {
	UNCLOSE("A"), CLOSE("B");

	private final String value;

	BizCloseStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
