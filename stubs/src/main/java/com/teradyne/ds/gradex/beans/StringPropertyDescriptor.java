/* Stand-in for the designer runtime: a string property whose choices come from another property. */
package com.teradyne.ds.gradex.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class StringPropertyDescriptor extends PropertyDescriptor {
    public StringPropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException {
        super(name, beanClass);
    }

    public StringPropertyDescriptor(String name, Class<?> beanClass, String getter, String setter)
            throws IntrospectionException {
        super(name, beanClass, getter, setter);
    }

    public void setValuesProperty(Class<?> beanClass, String valuesProperty) {
        setValue("valuesProperty", valuesProperty);
    }
}
