package com.zallalin.yuliao.time;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter2 {
	
	/** The default max value */
	private static final int DEFAULT_MAX_VALUE = 9;
	
	/** The default min value */
	private static final int DEFAULT_MIN_VALUE = 0;

	// Values
	private int minValue;
	private int maxValue;
	
	// format
	private String format;
	
	/**
	 * Default constructor
	 */
	public NumericWheelAdapter() {
		this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 */
	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}
	
	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 * @param format the format string
	 */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public String getItem(int index) {
		// Index 0 maps to minValue. For 1..12 with "%02d", index 0 gives "01" and index 11 gives
		// "12".
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive at both ends, so 1..31 gives 31 items. If maxValue is below
		// minValue, the count is zero or negative.
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Digit count of the larger magnitude, plus one for the minus sign when minValue is
		// negative. For example, -5..12 gives 2 + 1 = 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
		return minValue < 0 ? maxLen + 1 : maxLen;
	}
	
}
