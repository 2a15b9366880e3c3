// Stand-in for Google Directions' Info: a distance or duration as text.
package com.akexorcist.googledirection.model;

import com.google.gson.annotations.SerializedName;

public class Info {

    @SerializedName("text")
    private final String mText;

    /** Creates it from its text ("12.3 km"). */
    public Info(String text) {
        mText = text;
    }

    /** Returns the text. */
    public String getText() {
        return mText;
    }
}
