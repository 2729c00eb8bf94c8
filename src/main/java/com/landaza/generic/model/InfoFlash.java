/*
 * A flash news item from the infoflashes API with a title, a text, a date kept as the server's
 * string and a URL, made Parcelable so it can travel in intents and bundles, and compared by value
 * over all four fields.
 */
package com.landaza.generic.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class InfoFlash implements Parcelable {
    private String title;
    private String text;
    /**
     * Kept as received and never parsed, so its format is whatever the server sends.
     */
    private String date;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reads the four strings in the order writeToParcel writes them; a new field must be added at
     * the same place in both methods.
     */
    protected InfoFlash(Parcel in) {
        title = in.readString();
        text = in.readString();
        date = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(date);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild items and arrays of items from a Parcel.
     */
    public static final Creator<InfoFlash> CREATOR = new Creator<InfoFlash>() {
        @Override
        public InfoFlash createFromParcel(Parcel in) {
            return new InfoFlash(in);
        }

        @Override
        public InfoFlash[] newArray(int size) {
            return new InfoFlash[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InfoFlash that = (InfoFlash) o;
        // Null-safe comparison over all four fields, so two items with equal text but different
        // dates are not equal.
        return Objects.equals(title, that.title) && Objects.equals(text, that.text)
                && Objects.equals(date, that.date) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal items always hash alike.
        return Objects.hash(title, text, date, url);
    }
}
