package com.teltatra.nile;

/**
 * An immutable key/value pair, used for queries and form fields.
 */
public final class NileKeyValue {
    public final String first;
    public final String second;

    private NileKeyValue(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static NileKeyValue of(String key, String value) {
        return new NileKeyValue(key, value);
    }
}
