/*
 * A model atom whose string value is read at run time, either from the user information service or
 * from stored company preferences. Two properties pick what is read: valueSource chooses the
 * source and valueKind chooses the field. Both live in a ReadUserInfoValueNucleus supplied by
 * createNucleus, and both setters fire a property change using the old value the nucleus returns.
 * getValueSources and getValueKinds supply the choice lists for the editor, and the kind list
 * depends on the current source. getStringValue resolves the chosen pair to text, falling back to
 * an empty string or "n/a".
 */
package com.ixtatia.xentry.uis;

import com.belralix.xentry.logids.UisCoreLogIDs;
import com.beltefen.indiaes.iframe.IntegrationFrameManager;
import com.beltefen.indiaes.iframe.exception.ServiceNotFoundException;
import com.beltefen.indiaes.service.interfaces.userinfo.UserInformationService;
import com.beltefen.indiaes.service.userinfo.CompanyInfo;
import com.teradyne.ds.Res;
import com.teradyne.ds.gradex.atom.ContainerAtom;
import com.teradyne.ds.gradex.atom.Nucleus;
import com.teradyne.ds.gradex.component.ComponentChild;
import com.teradyne.ds.gradex.value.StringValue;
import com.teradyne.ds.properties.UserPreferences;
import com.teradyne.ds.util.ApplicationLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadUserInfoValue extends ContainerAtom implements StringValue, ComponentChild {

    /**
     * These names are also used by ReadUserInfoValueBeanInfo to build its descriptors, so change
     * events and descriptors refer to the same properties.
     */
    public final static String PROPERTY_VALUE_SOURCE   = "valueSource";
    public final static String PROPERTY_VALUE_SOURCES  = "valueSources";
    public final static String PROPERTY_VALUE_KIND     = "valueKind";
    public final static String PROPERTY_VALUE_KINDS    = "valueKinds";

    /**
     * These source keys are what gets stored in the nucleus; getValueKinds and getStringValue
     * compare against them.
     */
    private final static String KEY_SOURCE_USER    = "u";
    private final static String KEY_SOURCE_COMPANY = "c";

    /**
     * These kind keys for the user source are also the switch cases in getUserStringValue, so a
     * key added here needs a matching case there or it reads as "".
     */
    private final static String KEY_USER_ID      = "userId";
    private final static String KEY_USER_NAME    = "name";
    private final static String KEY_USER_FNAME   = "fname";
    private final static String KEY_USER_TELNR   = "telnr";
    private final static String KEY_USER_FAXNR   = "faxnr";
    private final static String KEY_USER_EMAIL   = "email";

    /**
     * Class id and resource indices passed to Res.get for the user kind labels.
     */
    private final static int CLSID                = 6811;
    private final static int RES_USER_ID          = 1;
    private final static int RES_USER_NAME        = 2;
    private final static int RES_USER_FNAME       = 3;
    private final static int RES_USER_TELNO       = 4;
    private final static int RES_USER_FAXNO       = 5;
    private final static int RES_USER_EMAIL       = 6;

    public String getValueSource() {
        return getNucleus().getValueSource();
    }

    public void setValueSource(String newValue) {
        firePropertyChange(PROPERTY_VALUE_SOURCE, getNucleus().setValueSource(newValue), newValue);
        // The kind is cleared through setValueKind so that its own change event fires, because the
        // old kind may not exist under the new source.
        setValueKind(null);
        // the available kinds depend on the source, so they have changed too
        firePropertyChange(PROPERTY_VALUE_KINDS);
    }

    /**
     * The possible type mappings to load data, currently only
     * User Information Service and Company settings are supported.
     */
    public Map<String, String> getValueSources() {
        // A HashMap, so the order of the two entries is not fixed.
        Map<String, String> result = new HashMap<>();
        result.put(KEY_SOURCE_USER, "User Information");
        result.put(KEY_SOURCE_COMPANY, "Company Information");
        return result;
    }

    public String getValueKind() {
        return getNucleus().getValueKind();
    }

    public void setValueKind(String newValue) {
        // The nucleus setter returns the previous kind, which serves as the old value.
        firePropertyChange(PROPERTY_VALUE_KIND, getNucleus().setValueKind(newValue), newValue);
    }

    /**
     * The possible value mappings to properties get/set by an Function.  For example User's first name.
     */
    public Map<String, String> getValueKinds() {
        // Keys are the stored kind values and values are display labels. LinkedHashMap keeps the
        // kinds in the order they are put.
        Map<String, String> result = new LinkedHashMap<>();
        String valueSource = getValueSource();

        // no kinds are offered while no value source is set
        if(valueSource != null) {

            if (KEY_SOURCE_USER.compareTo(valueSource) == 0) {
                result.put(KEY_USER_ID, Res.get(CLSID, RES_USER_ID));
                result.put(KEY_USER_NAME, Res.get(CLSID, RES_USER_NAME));
                result.put(KEY_USER_FNAME, Res.get(CLSID, RES_USER_FNAME));
                result.put(KEY_USER_TELNR, Res.get(CLSID, RES_USER_TELNO));
                result.put(KEY_USER_FAXNR, Res.get(CLSID, RES_USER_FAXNO));
                result.put(KEY_USER_EMAIL, Res.get(CLSID, RES_USER_EMAIL));
            }
            if (KEY_SOURCE_COMPANY.compareTo(valueSource) == 0) {
                // Company kind keys are passed unchanged to UserPreferences.getStringOption in
                // getStringValue, so each must equal the preference option name. Labels come from
                // CompanyInfo.getResourceText indices 0 to 9, in the same order.
                result.put("companyId", CompanyInfo.getResourceText(0));
                result.put("outletId", CompanyInfo.getResourceText(1));
                result.put("outletName", CompanyInfo.getResourceText(2));
                result.put("outletZipCode", CompanyInfo.getResourceText(3));
                result.put("outletCity", CompanyInfo.getResourceText(4));
                result.put("outletStreet", CompanyInfo.getResourceText(5));
                result.put("outletPostOfficeBox", CompanyInfo.getResourceText(6));
                result.put("outletRegion", CompanyInfo.getResourceText(7));
                result.put("outletCode", CompanyInfo.getResourceText(8));
                result.put("outletCountry", CompanyInfo.getResourceText(9));
            }
        }
        return result;
    }

    /**
     * Overridden to change Nucleus type
     */
    @Override
    protected Nucleus createNucleus() {
        return new ReadUserInfoValueNucleus();
    }

    @Override
    public ReadUserInfoValueNucleus getNucleus() {
        // The cast holds because createNucleus always supplies this type.
        return (ReadUserInfoValueNucleus) super.getNucleus();
    }

    @Override
    public String getXmlTag() {
        return "ReadUserInfoValue";
    }


    @Override
    public Object getValue() {
        // The generic value is the string value, computed fresh on each call and never stored.
        return getStringValue();
    }

    @Override
    public String getStringValue() {
        // Calling equals on the constant keeps a null source safe; a null or unrecognised source
        // falls through to "n/a".
        if(KEY_SOURCE_USER.equals(getValueSource())) {
            return getUserStringValue(getValueKind());
        }
        else if(KEY_SOURCE_COMPANY.equals(getValueSource())) {
            // Reads the option stored for CompanyInfo under the kind name, with "" when none is
            // set.
            return UserPreferences.getStringOption(CompanyInfo.class, getValueKind(), "");
        }
        else return "n/a";
    }



    /**
     * Return value of the type of user information for the given type, taken from the
     * UIS bean implementation.
     * @return the value as String, empty if kind is unknown.
     */
    private String getUserStringValue(String kind) {
        try {
            // The service is looked up by name on every read rather than cached.
            UserInformationService uis = (UserInformationService) IntegrationFrameManager.getInstance().getService(
                    "UserInformationService");

            // No kind chosen yet (setValueSource clears it) gives the empty value.
            switch (kind == null ? "" : kind) {
                case KEY_USER_NAME:
                    return uis.getName();
                case KEY_USER_EMAIL:
                    return uis.getEMail();
                case KEY_USER_FAXNR:
                    return uis.getFaxNo();
                case KEY_USER_FNAME:
                    return uis.getFirstName();
                case KEY_USER_ID:
                    return uis.getId();
                case KEY_USER_TELNR:
                    return uis.getTelNo();
            }
        }
        catch(ServiceNotFoundException snf) {
            // The error is logged rather than thrown, so a missing service makes the value read as
            // an empty string.
            ApplicationLogger.getLogger(ReadUserInfoValue.class).error(UisCoreLogIDs.UISCORE0005,
                    "User info service not available", snf);
        }
        return "";
    }

}
