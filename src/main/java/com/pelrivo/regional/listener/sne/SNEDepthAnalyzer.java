package com.pelrivo.regional.listener.sne;

import java.util.Comparator;

import unnamed.SlotState;

/**
 * Orderings of the market-by-order book: the orders of one side (price, then time) and the
 * aggregated price levels (price only). A direction of 1 sorts prices up, -1 down.
 */
public class SNEDepthAnalyzer {

	private static final SNEDepthAnalyzer sharedInstance = new SNEDepthAnalyzer();

	private final DepthByOrderComparator depthByOrder = new DepthByOrderComparator();

	private final DepthByPriceComparator depthByPrice = new DepthByPriceComparator();

	public static SNEDepthAnalyzer getSharedInstance() {
		return sharedInstance;
	}

	public DepthByOrderComparator getDepthByOrderComparator() {
		return depthByOrder;
	}

	public DepthByPriceComparator getDepthByPriceComparator() {
		return depthByPrice;
	}

	public static class DepthByPriceComparator implements Comparator<SlotState> {
		private int direction = 1;

		public void setSortOrder(int direction) {
			this.direction = direction;
		}

		public int compare(SlotState a, SlotState b) {
			return direction * Float.compare(a.scale, b.scale);
		}
	}

	public static class DepthByOrderComparator implements Comparator<SlotState> {
		private int direction = 1;
		private boolean descending = false;

		/**
		 * @param direction price order
		 * @param descending newest order first within a price
		 */
		public void setSortOrder(int direction, boolean descending) {
			this.direction = direction;
			this.descending = descending;
		}

		public int compare(SlotState a, SlotState b) {
			int result = direction * Float.compare(a.scale, b.scale);
			if (result != 0)
				return result;
			result = Long.compare(a.lastSeen, b.lastSeen);
			return descending ? -result : result;
		}
	}
}
