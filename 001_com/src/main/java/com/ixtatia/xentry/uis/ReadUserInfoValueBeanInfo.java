/*
 * Describes ReadUserInfoValue to the bean editor: its display name, its group, and three added
 * properties. The valueSource and valueKind descriptors point at the valueSources and valueKinds
 * map properties, so the editor offers those maps as choices. The read-only value descriptor shows
 * what getValue returns. Display texts come from resources under this class's own class id, which
 * differs from the one the atom uses.
 */
package com.ixtatia.xentry.uis;

import com.belralix.xentry.logids.UisCoreLogIDs;
import com.teradyne.ds.Res;
import com.teradyne.ds.gradex.atom.ContainerAtomBeanInfo;
import com.teradyne.ds.gradex.beans.StringPropertyDescriptor;
import com.teradyne.ds.util.ApplicationLogger;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class ReadUserInfoValueBeanInfo extends ContainerAtomBeanInfo {

    /**
     * Class id and indices passed to Res.get for the editor labels and descriptions below.
     */
    private static final int CLSID = 6810;
    private static final int RES_ATOM_NAME        = 1;
    private static final int RES_VALUE_SOURCE     = 2;
    private static final int RES_VALUE_SOURCE_DES = 3;
    private static final int RES_VALUE_KIND       = 4;
    private static final int RES_VALUE_KIND_DES   = 5;
    private static final int RES_VALUE            = 6;


    @Override
    protected Class getBeanClass() {
        return ReadUserInfoValue.class;
    }

    @Override
    public BeanDescriptor  getBeanDescriptor() {
        BeanDescriptor bd = getBeanDescriptor(Res.get(CLSID, RES_ATOM_NAME));
        // Places the bean in the group given by the inherited GROUP_VALUE.
        bd.setValue("BeanGroup1", GROUP_VALUE);
        return bd;
    }


    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // The inherited descriptors are kept, and the three below are added to them.
            return addPropertyDescriptors(super.getPropertyDescriptors(),
                    new PropertyDescriptor[] {
                            new ValueSourceDescriptor(beanClass),
                            new ValueKindDescriptor(beanClass),
                            new ValueDescriptor(beanClass)
                    });
        } catch (IntrospectionException ex) {
            // On failure the error is logged and an empty array is returned, so the editor then
            // shows no properties at all, inherited ones included.
            ApplicationLogger.getLogger(getClass()).error(UisCoreLogIDs.UISCORE0006,ex,ex);
            return new PropertyDescriptor[0];
        }
    }


    private static class ValueSourceDescriptor extends StringPropertyDescriptor {

        ValueSourceDescriptor(Class<?> beanClass) throws IntrospectionException {
            super(ReadUserInfoValue.PROPERTY_VALUE_SOURCE, beanClass);
            setDisplayName(Res.get(CLSID, RES_VALUE_SOURCE));
            setShortDescription(Res.get(CLSID, RES_VALUE_SOURCE_DES));
            // Choices come from getValueSources. The atom fires a valueKinds change when the
            // source changes, which lets the kind list below be refreshed.
            setValuesProperty(beanClass, ReadUserInfoValue.PROPERTY_VALUE_SOURCES);
        }

    }

    private static class ValueKindDescriptor extends StringPropertyDescriptor {

        ValueKindDescriptor(Class<?> beanClass) throws IntrospectionException {
            super(ReadUserInfoValue.PROPERTY_VALUE_KIND, beanClass);
            setDisplayName(Res.get(CLSID, RES_VALUE_KIND));
            setShortDescription(Res.get(CLSID, RES_VALUE_KIND_DES));
            setValuesProperty(beanClass, ReadUserInfoValue.PROPERTY_VALUE_KINDS);
        }

    }


    private static class ValueDescriptor extends StringPropertyDescriptor {

        ValueDescriptor(Class<?> beanClass) throws IntrospectionException {
            // The read method is getValue and the write method is null, so the atom needs no
            // setter for this property.
            super("value", beanClass, "getValue", null);
            setDisplayName(Res.get(CLSID, RES_VALUE));
            setReadOnly(this,true);
            // Marks the value as a preferred property in the editor.
            setPreferred(true);
        }

    }


}
