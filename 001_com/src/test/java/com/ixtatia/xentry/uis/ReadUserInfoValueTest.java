/*
 * Checks that user values come from the user information service and company values from the
 * CompanyInfo preferences node, and that the offered kinds follow the source and changes fire
 * events. It also checks that the nucleus round-trips source and kind, and what the bean info
 * describes.
 */
package com.ixtatia.xentry.uis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.beltefen.indiaes.iframe.auth.AuthenticationManager;
import com.beltefen.indiaes.service.userinfo.CompanyInfo;
import com.teradyne.ds.io.ModelInput;
import com.teradyne.ds.io.ModelOutput;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import example.UserInfoExample;
import stubserver.StubServers;

/** The ReadUserInfoValue atom as the designer uses it. */
class ReadUserInfoValueTest {

    @Test
    void userValueIsReadFromServiceAndCompanyValueFromOptions() throws Exception {
        StubServers servers = new StubServers(0, 0);
        try {
            AuthenticationManager.getInstance().setOAuthToken(servers.login("bob", "builder"));
            // The servers stop before the atom reads anything, so its user value comes from the
            // data this getUserData call loaded.
            UserInfoExample.setUp(servers.getUisPort(), servers.getOidcPort(), new Properties()).getUserData();
        } finally {
            servers.stop();
        }
        ReadUserInfoValue atom = new ReadUserInfoValue();
        // Without a source the value is n/a; with a source but no kind it is an empty string.
        assertEquals("n/a", atom.getStringValue());
        atom.setValueSource("u");
        assertEquals("", atom.getStringValue());
        atom.setValueKind("email");
        assertEquals("bob@example.com", atom.getValue());
        Preferences.userNodeForPackage(CompanyInfo.class).node("CompanyInfo").put("outletCity", "Stuttgart");
        atom.setValueSource("c");
        // Switching the source clears the kind.
        assertNull(atom.getValueKind());
        atom.setValueKind("outletCity");
        assertEquals("Stuttgart", atom.getStringValue());
    }

    @Test
    void kindsDependOnSourceAndChangesAreReported() {
        ReadUserInfoValue atom = new ReadUserInfoValue();
        // No source means no kinds.
        assertEquals(0, atom.getValueKinds().size());
        atom.setValueSource("u");
        // Compared as a list, so the key order is checked too.
        assertEquals(List.of("userId", "name", "fname", "telnr", "faxnr", "email"), new ArrayList<>(atom.getValueKinds().keySet()));
        assertEquals("E-mail", atom.getValueKinds().get("email"));
        atom.setValueSource("c");
        assertEquals(10, atom.getValueKinds().size());
        assertEquals("Outlet country", atom.getValueKinds().get("outletCountry"));
        List<PropertyChangeEvent> events = new ArrayList<>();
        atom.addPropertyChangeListener(events::add);
        atom.setValueKind("outletId");
        atom.setValueKind("outletCode");
        // Index 1 is the second event: the first went from null, since switching the source
        // cleared the kind, to outletId, and the second went from outletId to outletCode.
        assertEquals("outletId", events.get(1).getOldValue());
        assertEquals("outletCode", events.get(1).getNewValue());
    }

    @Test
    void nucleusSavesAndLoadsSourceAndKind() throws Exception {
        ReadUserInfoValue atom = new ReadUserInfoValue();
        atom.setValueSource("u");
        atom.setValueKind("telnr");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeObject takes the atom to write, and readObject below fills the new atom it is
        // given.
        atom.getNucleus().writeObject(new ModelOutput(bytes), atom);
        ReadUserInfoValue loaded = new ReadUserInfoValue();
        loaded.getNucleus().readObject(new ModelInput(new ByteArrayInputStream(bytes.toByteArray())), loaded);
        assertEquals("u", loaded.getValueSource());
        assertEquals("telnr", loaded.getValueKind());
    }

    @Test
    void beanInfoDescribesThreeProperties() {
        ReadUserInfoValueBeanInfo info = new ReadUserInfoValueBeanInfo();
        assertEquals("Read User Info Value", info.getBeanDescriptor().getDisplayName());
        PropertyDescriptor[] pds = info.getPropertyDescriptors();
        // Descriptors come in this order, so pds[1] is the kind and pds[2] is the value.
        assertArrayEquals(new String[] { "Value source", "Value kind", "Value" },
                java.util.Arrays.stream(pds).map(PropertyDescriptor::getDisplayName).toArray());
        // The kind descriptor names valueKinds as the property that supplies its values.
        assertEquals("valueKinds", pds[1].getValue("valuesProperty"));
        assertEquals(Boolean.TRUE, pds[2].getValue("readOnly"));
        // The value is read-only both by attribute and by having no write method.
        assertNull(pds[2].getWriteMethod());
    }
}
