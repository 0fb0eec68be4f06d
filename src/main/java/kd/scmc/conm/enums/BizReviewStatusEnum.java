/*
 * Four constants coded "A" through "D" in declaration order, from INACTIVE to NOPASS.
 */
package kd.scmc.conm.enums;

/**
 * 评审状态
 */
public enum BizReviewStatusEnum {
	INACTIVE("A"), UNREVIEW("B"), INREVIEW("C"), NOPASS("D");

	private final String value;

	BizReviewStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
