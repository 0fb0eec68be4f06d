/*
 * Five constants coded "A" through "E" in declaration order, from INACTIVE to PARTBSIGN.
 */
package kd.scmc.conm.enums;

/**
 * 签章状态
 */
public enum BizSignStatusEnum {
	INACTIVE("A"), UNSIGN("B"), UPLOADFINISH("C"), PARTASIGN("D"), PARTBSIGN("E");

	private final String value;

	BizSignStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
