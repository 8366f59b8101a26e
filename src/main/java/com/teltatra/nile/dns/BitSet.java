/*
 * Tracks up to 32 flags as the bits of one int, with chainable set and clear.
 */
package com.teltatra.nile.dns;

final public class BitSet {
	private int set = 0;

	public BitSet set(int n) {
		set = (set | (1 << n));
		return this;
	}
	
	public boolean isSet(int n) {
		return ((set & (1 << n)) != 0);
	}

	public boolean noneIsSet(int n) {
		return (set == 0);
	}

	public boolean allIsSet(int n) {
		return (set + 1 == (1 << n));
	}

	/**
	 * Counts the zero bits above the highest set bit by halving the search. For set = 10 (binary
	 * 1010), the shifts by 16, 8 and 4 give 0. The shift by 2 gives 2, so n becomes 30. Then 2 >>
	 * 1 is non-zero, so 28 is returned. An empty set gives 32.
	 */
	public int leadingZeros() {
		// work on a copy so the stored bits stay unchanged
		int x = set;
		int n = 32;
		int y = x >> 16;
		if (y != 0) {
			n -= 16;
			x = y;
		}
		y = x >> 8;
		if (y != 0) {
			n -= 8;
			x = y;
		}
		y = x >> 4;
		if (y != 0) {
			n -= 4;
			x = y;
		}
		y = x >> 2;
		if (y != 0) {
			n -= 2;
			x = y;
		}
		y = x >> 1;
		if (y != 0) {
			return n - 2;
		}
		return n - x;
	}

	public BitSet clear() {
		set = 0;
		return this;
	}

	public int value() {
		return set;
	}
}
