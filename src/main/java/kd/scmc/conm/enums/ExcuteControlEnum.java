/*
 * Seven coded constants; combined ones join single letters with "&", so AMOUNT_QTY gives "M&N".
 */
package kd.scmc.conm.enums;

/**
 * 合同控制方式
 */
public enum ExcuteControlEnum {
	NOCONTROL("O"), AMOUNT("M"), QTY("N"), PRICE("P"), AMOUNT_QTY("M&N"), AMOUNT_PRICE("M&P"), AMOUNT_QTY_PRICE("M&N&P");

	private final String value;

	ExcuteControlEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
