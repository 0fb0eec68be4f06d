/*
 * Five constants coded "A" through "E" in declaration order, from INACTIVE to REJECT.
 */
package kd.scmc.conm.enums;

/**
 * 确认状态
 */
public enum BizConfirmStatusEnum {
	INACTIVE("A"), UNCONFIRM("B"), CONSULT("C"), CONFIRM("D"), REJECT("E");

	private final String value;

	BizConfirmStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
