// Stand-in for the supply-chain library's exchange rate modes: "0" direct, "1" indirect.
package kd.mpscmm.msbd.common.enums;

public enum ExchangeTypeEnum {
	DIRECT("0", "直接汇率"), INDIRECT("1", "间接汇率");

	private final String value;
	private final String name;

	ExchangeTypeEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public static String getName(String value) {
		for (ExchangeTypeEnum type : values()) {
			if (type.value.equals(value)) {
				return type.name;
			}
		}
		return null;
	}
}
