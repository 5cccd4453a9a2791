package com.zallalin.yuliao.time;

/**
 * The simple Array wheel adapter
 * @param <T> the element type
 */
public class WheelAdapter<T> implements WheelAdapter2 {
	
	/** The default items length */
	private static final int DEFAULT_LENGTH = 15;

	/**
	 * Each item is shown through its toString(). The item count is the array length.
	 */
	private T items[];

	/** The default index */
	private int defaultIndex;
	
	/**
	 * Constructor
	 * @param items the items
	 * @param defaultIndex the default index
	 */
	public WheelAdapter(T items[], int defaultIndex) {
		this.items = items;
		this.defaultIndex = defaultIndex;
	}

	/**
	 * Constructor
	 * @param items the items
	 */
	public WheelAdapter(T items[]) {
		// -1 marks that there is no default index.
		this(items, -1);
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		// An out-of-range index returns null instead of throwing.
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
	
	@Override
	public int getMaximumLength() {
		// Always 15, whatever the items hold.
		return DEFAULT_LENGTH;
	}
}
