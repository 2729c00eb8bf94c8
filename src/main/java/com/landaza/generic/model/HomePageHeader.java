/*
 * The home page header from the homepage API with a title, a text and a URL, made Parcelable so it
 * can travel in intents and bundles, and compared by value over all three fields.
 */
package com.landaza.generic.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class HomePageHeader implements Parcelable {
    private String title;
    private String text;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reads the strings in the order writeToParcel writes them; readString gives back null for a
     * field written as null.
     */
    protected HomePageHeader(Parcel in) {
        title = in.readString();
        text = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild headers and arrays of headers from a Parcel.
     */
    public static final Creator<HomePageHeader> CREATOR = new Creator<HomePageHeader>() {
        @Override
        public HomePageHeader createFromParcel(Parcel in) {
            return new HomePageHeader(in);
        }

        @Override
        public HomePageHeader[] newArray(int size) {
            return new HomePageHeader[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HomePageHeader that = (HomePageHeader) o;
        // Null-safe field comparison, so two headers whose fields are all null are equal.
        return Objects.equals(title, that.title) && Objects.equals(text, that.text) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal headers always hash alike.
        return Objects.hash(title, text, url);
    }
}
