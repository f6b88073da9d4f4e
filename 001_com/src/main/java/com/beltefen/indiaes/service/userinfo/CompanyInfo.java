/*
 * Holds one company outlet as eleven strings fixed in the constructor and read through getters,
 * and maps a value index to its display text in the shared resource table. The indexes of
 * getResourceText follow the order of the constructor's first ten parameters, so the two must
 * change together.
 */
package com.beltefen.indiaes.service.userinfo;

import com.teradyne.ds.Res;

/**
 * One company outlet the logged-in user belongs to, as delivered by the user information server.
 */
public class CompanyInfo {

    /**
     * Resource table shared with the ReadUserInfoValue atom; the company texts follow the user
     * texts, starting at entry 7.
     */
    private static final int CLSID = 6811;
    private static final int RES_FIRST_COMPANY_TEXT = 7;

    /**
     * All fields are final and set only by the constructor, so an instance never changes; the
     * constructor checks nothing, so any field may hold null.
     */
    private final String companyId;
    private final String outletId;
    private final String outletName;
    private final String outletZipCode;
    private final String outletCity;
    private final String outletStreet;
    private final String outletPostOfficeBox;
    private final String outletRegion;
    private final String outletCode;
    private final String outletCountry;
    private final String userId;

    /**
     * Every parameter is a String taken by position, so swapping two arguments still compiles and
     * silently mixes up the values; callers must keep this order.
     */
    public CompanyInfo(String companyId, String outletId, String outletName, String outletZipCode,
            String outletCity, String outletStreet, String outletPostOfficeBox, String outletRegion,
            String outletCode, String outletCountry, String userId) {
        this.companyId = companyId;
        this.outletId = outletId;
        this.outletName = outletName;
        this.outletZipCode = outletZipCode;
        this.outletCity = outletCity;
        this.outletStreet = outletStreet;
        this.outletPostOfficeBox = outletPostOfficeBox;
        this.outletRegion = outletRegion;
        this.outletCode = outletCode;
        this.outletCountry = outletCountry;
        this.userId = userId;
    }

    /**
     * Display text of value number index, in constructor order: 0 company id up to 9 country.
     */
    public static String getResourceText(int index) {
        // Adds the offset to the index: index 3, the zip code, reads entry 10, and index 9, the
        // country, reads entry 16; the index is not checked here.
        return Res.get(CLSID, RES_FIRST_COMPANY_TEXT + index);
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getOutletId() {
        return outletId;
    }

    public String getOutletName() {
        return outletName;
    }

    public String getOutletZipCode() {
        return outletZipCode;
    }

    public String getOutletCity() {
        return outletCity;
    }

    public String getOutletStreet() {
        return outletStreet;
    }

    public String getOutletPostOfficeBox() {
        return outletPostOfficeBox;
    }

    public String getOutletRegion() {
        return outletRegion;
    }

    public String getOutletCode() {
        return outletCode;
    }

    public String getOutletCountry() {
        return outletCountry;
    }
}
