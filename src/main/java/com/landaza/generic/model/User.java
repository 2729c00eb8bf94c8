/*
 * Profile of the signed-in user as sent by the API and stored in Realm under its id. Most fields
 * are returned as they are, while a few getters build display strings: name parts, address lines
 * and zip with city are joined with blanks skipped, and birthdate, rights and children counts are
 * put into localized strings, or an empty string when absent.
 */
package com.landaza.generic.model;

import android.content.Context;
import android.text.TextUtils;

import com.landaza.generic.R;
import com.landaza.generic.utils.StringUtils;

import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class User {
    /**
     * The key RealmManager.saveUser's insertOrUpdate matches on, so a synced profile replaces the
     * stored one with the same id.
     */
    @PrimaryKey
    private String id;
    private String civility;
    private String firstName;
    private String lastName;
    private String birthdate;
    private List<String> addresses = new ArrayList<>();
    private String zipCode;
    private String city;
    private String statut;
    private String site;
    private String service;
    private String situation;
    /**
     * Boxed so a count missing from the answer stays null and can be told apart from zero.
     */
    private Integer rightsCount;
    private Integer childrenCount;
    private String workPhone;
    private String personalPhone;
    private String mobilePhone;
    private String workEmail;
    private String personalEmail;

    public String getCivilityFirstNameAndLastName() {
        // For example ("Mr", null, "Doe") gives "Mr Doe", with no double space.
        return join(" ", civility, firstName, lastName);
    }

    public String getBirthdateString(Context context) {
        // Null or blank gives "", otherwise the user_birthdate template formatted with the raw
        // string.
        return StringUtils.isEmpty(birthdate) ? "" : context.getString(R.string.user_birthdate, birthdate);
    }

    public String getAddresses() {
        // One address per line with blank entries dropped: ["1 Main St", "", "Bldg B"] gives "1
        // Main St\nBldg B".
        return join("\n", addresses.toArray(new String[0]));
    }

    public String getCityAndZip() {
        // Zip before city: "12345" and "Springfield" give "12345 Springfield"; a missing zip gives
        // just the city.
        return join(" ", zipCode, city);
    }

    public String getStatut() {
        return statut;
    }

    public String getSite() {
        return site;
    }

    public String getService() {
        return service;
    }

    public String getSituation() {
        return situation;
    }

    public String getRighString(Context context) {
        // Only null gives ""; a count of 0 is still formatted like any other number.
        return rightsCount == null ? "" : context.getString(R.string.user_rights, rightsCount);
    }

    public String getChildString(Context context) {
        return childrenCount == null ? "" : context.getString(R.string.user_children, childrenCount);
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getPersonalPhone() {
        return personalPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getWorkEmail() {
        return workEmail;
    }

    public String getPersonalEmail() {
        return personalEmail;
    }

    /**
     * Joins the parts that have text, so missing parts leave no stray separator.
     */
    private static String join(String separator, String... parts) {
        // isEmpty treats null and whitespace-only parts as empty, so when every part is empty the
        // result is "".
        List<String> filled = new ArrayList<>();
        for (String part : parts) {
            if (!StringUtils.isEmpty(part)) {
                filled.add(part);
            }
        }
        return TextUtils.join(separator, filled);
    }
}
