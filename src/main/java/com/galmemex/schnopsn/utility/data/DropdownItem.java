package com.galmemex.schnopsn.utility.data;

/**
 * An entry of a choice list: a code (e.g. "AT") and the text shown for it.
 */
public class DropdownItem {

    protected String mCode;
    protected String mValue;

    public DropdownItem(String code, String value) {
        this.mCode = code;
        this.mValue = value;
    }

    public String getCode() {
        return mCode;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
