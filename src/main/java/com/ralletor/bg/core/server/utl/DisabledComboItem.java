/*
 * Wraps any object with an enabled flag, for example as a combo box entry, and matches and orders
 * items by the wrapped object's toString text.
 */
package com.ralletor.bg.core.server.utl;

public class DisabledComboItem implements Compare {
    public Object obj;
    boolean isEnable;

    public DisabledComboItem(Object obj, boolean isEnable) {
        this.obj = obj;
        this.isEnable = isEnable;
    }

    public DisabledComboItem(Object obj) {
        this(obj, true);
    }

    public boolean isEnabled() {
        return this.isEnable;
    }

    public void setEnabled(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public String toString() {
        return this.obj.toString();
    }

    @Override
    public boolean equals(Object item) {
        boolean ret = false;
        String obj = ((DisabledComboItem) item).toString();
        if (this.toString().equalsIgnoreCase(obj))
            ret = true;
        return ret;

    }

    @Override
    public boolean lessThan(Object l, Object r) {
        String str1 = ((DisabledComboItem) l).toString();
        String str2 = ((DisabledComboItem) r).toString();
        return (str1.compareTo(str2) < 0);
    }

    @Override
    public boolean lessThanOrEqual(Object l, Object r) {
        String str1 = ((DisabledComboItem) l).toString();
        String str2 = ((DisabledComboItem) r).toString();
        return (str1.compareTo(str2) <= 0);
    }
}
