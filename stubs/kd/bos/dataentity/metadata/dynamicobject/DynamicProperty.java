// Stand-in for the host platform: a scalar property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private final String name;
    private final Class<?> propertyType;
    private DynamicObjectType parent;
    private String displayName;
    private boolean mustInput;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String getAlias() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new object holds before anything is set. */
    public Object getDefaultValue(DynamicObject owner) {
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (propertyType == String.class) {
            return "";
        }
        if (propertyType == Long.class && !"id".equals(getName())) {
            return 0L;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        return null;
    }

    /** Turns a stored or typed-in value into the value this property holds. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if (propertyType == Boolean.class && !(value instanceof Boolean)) {
            String s = value.toString();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (propertyType == BigDecimal.class && !(value instanceof BigDecimal)) {
            return value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        if (propertyType == Long.class && !(value instanceof Long)) {
            return value.toString().isEmpty() ? 0L : Long.valueOf(value.toString());
        }
        if (propertyType == Integer.class && !(value instanceof Integer)) {
            return value.toString().isEmpty() ? 0 : Integer.valueOf(value.toString());
        }
        if (propertyType == java.util.Date.class && !(value instanceof java.util.Date)) {
            return kd.bos.host.Values.toDate(value);
        }
        if (propertyType == String.class && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }
}
