/*
 * Tests whether a string fits one glob pattern, where '*' stands for any run of characters and '?'
 * for one. test tries exact equality, a prefix check and a regex built from the glob, in that
 * order, and returns true at the first match. Each predicate does its setup on first use, under
 * double-checked locking on its own lock.
 */
package com.tencent.common.manifest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterImpl {

	final Pred[] predicates;

	public boolean test(String data) {
		for (Pred pred : predicates) {
			if (pred.matches(data)) {
				return true;
			}
		}
		return false;
	}

	public FilterImpl(String data) {
		predicates = new Pred[] {
				new PredSimpleStr(data),
				new PredStartsWith(data),
				new PredPattern(data)
		};
	}

	static abstract class Pred {
		Pred(String pattern) {
			this.pattern = pattern;
		}

		final String pattern;

		abstract boolean matches(String s);
	}

	static class PredPattern extends Pred {
		private final Object mPatternLock = new int[0];
		private volatile Pattern mPattern = null;
		private volatile ThreadLocal<Matcher> mMatcher = null;

		PredPattern(String pattern) {
			super(pattern);
		}

		// Converts a glob pattern ('*' and '?') into a regular expression
		static String globToRegex(String pattern) {
			// Every non-alphanumeric character up to 0xFF other than the wildcards is
			// backslash-escaped so it matches literally; letters, digits and characters above 0xFF
			// pass through unchanged, so "a.b*?" becomes a\.b.*.
			StringBuilder sb = new StringBuilder();
			for (char c : pattern.toCharArray()) {
				if (c <= 0xFF && !Character.isLetterOrDigit(c) ) {
					if (c == '*') {
						sb.append(".*");
						continue;
					} else if (c == '?') {
						sb.append('.');
						continue;
					} else {
						sb.append('\\');
					}
				}
				sb.append(c);
			}
			return sb.toString();
		}

		private boolean usePattern() {
			if (mPattern == null) synchronized (mPatternLock) {
				if (mPattern == null) {
					// The ThreadLocal is published before the volatile mPattern, so any thread
					// that sees mPattern non-null also sees mMatcher.
					mMatcher = new ThreadLocal<>();
					mPattern = Pattern.compile(globToRegex(pattern));
				}
			}
			return true;
		}

		@Override
		boolean matches(String s) {
			if (usePattern()) {
				// Each thread builds its own Matcher on its first call and rebinds it with reset
				// afterwards, since a Matcher holds per-match state.
				Matcher mMatcher = this.mMatcher.get();
				if (mMatcher == null) {
					synchronized (mPatternLock) {
						mMatcher = mPattern.matcher(s);
					}
					this.mMatcher.set(mMatcher);
				} else {
					mMatcher.reset(s);
				}
				return mMatcher.matches();
			}
			return false;
		}
	}

	static class PredSimpleStr extends Pred {
		private final Object mSimpleStrLock = new int[0];
		private volatile Boolean mSimpleStr = null;

		PredSimpleStr(String pattern) {
			super(pattern);
		}

		private boolean useSimpleString() {
			if (mSimpleStr == null) synchronized (mSimpleStrLock) {
				if (mSimpleStr == null) {
					// Only patterns with neither '*' nor '?' use equality; for any other pattern
					// this predicate never matches.
					mSimpleStr = (pattern.indexOf('*') < 0) && (pattern.indexOf('?') < 0);
				}
			}
			return mSimpleStr;
		}

		@Override
		boolean matches(String s) {
			return useSimpleString() && this.pattern.equals(s);
		}
	}

	static class PredStartsWith extends Pred {
		private final Object mStartsWithLock = new int[0];

		private volatile Boolean mStartsWith = null;
		private String mStartStr = null;
		private int mEndWithNum = 0;

		PredStartsWith(String pattern) {
			super(pattern);
		}

		private boolean useStartWith() {
			if (mStartsWith == null) synchronized (mStartsWithLock) {
				if (mStartsWith == null) {
					int mPatternLen = pattern.length();
					// Only the first '*' (or else the first '?') is checked against the last
					// position, so "ab*" and "ab?" both give prefix "ab", while in "a?b*" the
					// earlier '?' stays literal in the prefix "a?b".
					if (mPatternLen > 0 && pattern.indexOf('*') == (mPatternLen - 1)) {
						mStartStr = pattern.substring(0, mPatternLen - 1);
						mEndWithNum = 2;
						mStartsWith = true;
					} else if (mPatternLen > 0 && pattern.indexOf('?') == (mPatternLen - 1)) {
						mStartStr = pattern.substring(0, mPatternLen - 1);
						mEndWithNum = 1;
						mStartsWith = true;
					} else {
						mStartsWith = false;
					}
				}
			}
			return mStartsWith;
		}

		@Override
		boolean matches(String s) {
			// mEndWithNum 1 demands exactly one character after the prefix and 2 accepts any tail,
			// even none: "ab*" matches "ab" but "ab?" does not.
			return useStartWith() && s.startsWith(mStartStr) && (!(mEndWithNum == 1) || (s.length() - mStartStr.length() == 1));
		}
	}
}
