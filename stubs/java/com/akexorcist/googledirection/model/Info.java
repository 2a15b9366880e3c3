// Stand-in for Google Directions' Info: a distance or duration as text and value.
package com.akexorcist.googledirection.model;

import com.google.gson.annotations.SerializedName;

public class Info {

    @SerializedName("text")
    private final String mText;
    @SerializedName("value")
    private final String mValue;

    /** Creates it from its text ("12.3 km") and value (metres or seconds). */
    public Info(String text, String value) {
        mText = text;
        mValue = value;
    }

    /** Returns the text. */
    public String getText() {
        return mText;
    }

    /** Returns the value in metres or seconds. */
    public String getValue() {
        return mValue;
    }
}
