/*
 * ADDNEW, UPDATE and CANCEL are coded "A", "B" and "C" in that order.
 */
package kd.scmc.conm.enums;

/**
 * 变更类型
 */
public enum ChangeTypeEnum {
	ADDNEW("A"), UPDATE("B"), CANCEL("C");

	private final String value;

	ChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
