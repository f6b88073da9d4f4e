/* Stand-in for the designer runtime: base BeanInfo of container atoms. */
package com.teradyne.ds.gradex.atom;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public abstract class ContainerAtomBeanInfo extends SimpleBeanInfo {
    public static final String GROUP_VALUE = "Value";

    protected Class beanClass = getBeanClass();

    protected abstract Class getBeanClass();

    protected BeanDescriptor getBeanDescriptor(String displayName) {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setDisplayName(displayName);
        return bd;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return new PropertyDescriptor[0];
    }

    protected PropertyDescriptor[] addPropertyDescriptors(PropertyDescriptor[] a, PropertyDescriptor[] b) {
        PropertyDescriptor[] result = new PropertyDescriptor[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    protected static void setReadOnly(PropertyDescriptor pd, boolean readOnly) {
        pd.setValue("readOnly", readOnly);
    }
}
