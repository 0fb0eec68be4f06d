// Stand-in for the host platform's comparison operators.
package kd.bos.orm.query;

public class QCP {

	/**
	 * Only equals is defined here; the platform's QCP defines many more operators.
	 */
	public static final String equals = "=";
}
