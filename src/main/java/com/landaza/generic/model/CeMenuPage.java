/*
 * A CE menu entry from the cemenupages API with a title, a URL and the shouldPass flag, made
 * Parcelable so it can travel in intents and bundles, and compared by value over all three fields.
 */
package com.landaza.generic.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class CeMenuPage implements Parcelable {
    private String title;
    private String url;
    /**
     * An outside page, opened without the session token.
     */
    private boolean shouldPass;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShouldPass() {
        return shouldPass;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must be added
     * at the same place in both methods.
     */
    protected CeMenuPage(Parcel in) {
        title = in.readString();
        url = in.readString();
        shouldPass = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        // The boolean is stored as one byte, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        dest.writeByte((byte) (shouldPass ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild pages and arrays of pages from a Parcel.
     */
    public static final Creator<CeMenuPage> CREATOR = new Creator<CeMenuPage>() {
        @Override
        public CeMenuPage createFromParcel(Parcel in) {
            return new CeMenuPage(in);
        }

        @Override
        public CeMenuPage[] newArray(int size) {
            return new CeMenuPage[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CeMenuPage that = (CeMenuPage) o;
        // Null-safe comparison: two pages with null titles and equal URLs and flags are equal.
        return shouldPass == that.shouldPass && Objects.equals(title, that.title) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal pages always hash alike.
        return Objects.hash(title, url, shouldPass);
    }
}
