package com.zenviro.trader.widget;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Bounds and step of one numeric input (a lot, a price or a quantity), handed to the number
 * picker through NumberInputData. A null bound means no bound on that side; a null step means
 * any value between the bounds.
 */
public class ValueLimit {

	public BigDecimal defaultDecimalValue;
	public BigDecimal maxDecimalValue;
	public BigDecimal minDecimalValue;
	public BigDecimal stepDecimalValue;
	/**
	 * The value the picker opens with. When null the default value is used.
	 */
	public BigDecimal setValue;

	/**
	 * -1 means not set: the shown decimal length then follows the step and the bounds.
	 */
	private int mDecimalLen = -1;

	public ValueLimit(BigDecimal defaultValue, BigDecimal maxValue, BigDecimal minValue, BigDecimal step) {
		this.defaultDecimalValue = defaultValue;
		this.maxDecimalValue = maxValue;
		this.minDecimalValue = minValue;
		this.stepDecimalValue = step;
	}

	/**
	 * The current value and the upper bound. The lower bound is zero and the step is one unit of
	 * the finer scale of the two values (2 and 10 step by 1, 1.5 and 10 step by 0.1).
	 */
	public ValueLimit(BigDecimal setValue, BigDecimal maxValue) {
		this(setValue, maxValue, BigDecimal.ZERO, null);
		this.setValue = setValue;
		int scale = Math.max(scaleOf(setValue), scaleOf(maxValue));
		this.stepDecimalValue = BigDecimal.ONE.movePointLeft(scale);
	}

	public void setDefaultValue(BigDecimal value) {
		this.defaultDecimalValue = value;
	}

	public void setDecimalLen(int decimalLen) {
		this.mDecimalLen = decimalLen;
	}

	/**
	 * The set decimal length, or else the finest scale among step, bounds and default value.
	 */
	public int getShowDecimalLen() {
		if (mDecimalLen >= 0) {
			return mDecimalLen;
		}
		int len = scaleOf(stepDecimalValue);
		len = Math.max(len, scaleOf(minDecimalValue));
		len = Math.max(len, scaleOf(maxDecimalValue));
		len = Math.max(len, scaleOf(defaultDecimalValue));
		return len;
	}

	/**
	 * The value the picker starts from: setValue, else the default, else the lower bound, held
	 * inside the bounds. Null when none of the three is known.
	 */
	public BigDecimal getStartValue() {
		BigDecimal value = setValue != null ? setValue : (defaultDecimalValue != null ? defaultDecimalValue : minDecimalValue);
		if (value == null) {
			return null;
		}
		return limit(value);
	}

	/**
	 * Holds the value inside the bounds.
	 */
	public BigDecimal limit(BigDecimal value) {
		if (value == null) {
			return null;
		}
		if (maxDecimalValue != null && value.compareTo(maxDecimalValue) > 0) {
			value = maxDecimalValue;
		}
		if (minDecimalValue != null && value.compareTo(minDecimalValue) < 0) {
			value = minDecimalValue;
		}
		return value;
	}

	public boolean isInRange(BigDecimal value) {
		if (value == null) {
			return false;
		}
		if (maxDecimalValue != null && value.compareTo(maxDecimalValue) > 0) {
			return false;
		}
		if (minDecimalValue != null && value.compareTo(minDecimalValue) < 0) {
			return false;
		}
		return true;
	}

	/**
	 * True when the value is a whole multiple of the step (any value when there is no step).
	 */
	public boolean isOnStep(BigDecimal value) {
		if (value == null) {
			return false;
		}
		if (stepDecimalValue == null || stepDecimalValue.signum() <= 0) {
			return true;
		}
		return value.remainder(stepDecimalValue).signum() == 0;
	}

	public boolean isValid(BigDecimal value) {
		return isInRange(value) && isOnStep(value);
	}

	/**
	 * One step up from the value, first brought onto the step grid, then held inside the bounds.
	 */
	public BigDecimal increase(BigDecimal value) {
		return move(value, true);
	}

	/**
	 * One step down from the value, first brought onto the step grid, then held inside the bounds.
	 */
	public BigDecimal decrease(BigDecimal value) {
		return move(value, false);
	}

	private BigDecimal move(BigDecimal value, boolean up) {
		if (value == null) {
			return getStartValue();
		}
		if (stepDecimalValue == null || stepDecimalValue.signum() <= 0) {
			return limit(value);
		}
		// A value between two grid points moves to the next grid point in the chosen direction.
		BigDecimal units = value.divide(stepDecimalValue, 0, up ? RoundingMode.FLOOR : RoundingMode.CEILING);
		units = up ? units.add(BigDecimal.ONE) : units.subtract(BigDecimal.ONE);
		BigDecimal next = stepDecimalValue.multiply(units);
		next = limit(next);
		return next.setScale(Math.max(next.scale(), getShowDecimalLen()), RoundingMode.HALF_UP);
	}

	private static int scaleOf(BigDecimal value) {
		if (value == null) {
			return 0;
		}
		return Math.max(0, value.stripTrailingZeros().scale());
	}
}
