/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.Decimal: a Tuxedo DECIMAL value.
 */
package weblogic.wtc.jatmi;

import java.math.BigDecimal;

public class Decimal extends Number {
	private static final long serialVersionUID = 1L;

	private final BigDecimal value;

	public Decimal(double d) {
		value = BigDecimal.valueOf(d);
	}

	public Decimal(int i) {
		value = BigDecimal.valueOf(i);
	}

	public Decimal(String s) {
		value = new BigDecimal(s.trim());
	}

	public int intValue() {
		return value.intValue();
	}

	public long longValue() {
		return value.longValue();
	}

	public float floatValue() {
		return value.floatValue();
	}

	public double doubleValue() {
		return value.doubleValue();
	}

	public String toString() {
		return value.toString();
	}
}
