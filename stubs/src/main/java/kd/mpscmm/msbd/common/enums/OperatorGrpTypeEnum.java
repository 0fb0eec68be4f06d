// Stand-in for the supply-chain library's operator group types: the purchase group's code.
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
	PURCHASEGRP("PURCHASE");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
