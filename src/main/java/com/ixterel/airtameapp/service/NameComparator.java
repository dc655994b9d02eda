/*
 * Orders device-name keys by their default-locale lower-case form; both arguments must be Strings,
 * or the cast throws.
 */
package com.ixterel.airtameapp.service;

import java.util.Comparator;
import java.util.Locale;

class NameComparator implements Comparator<Object> {
    final IxterelService service;

    NameComparator(IxterelService service) {
        this.service = service;
    }

    public int compare(Object lhs, Object rhs) {
        return ((String) lhs).toLowerCase(Locale.getDefault()).compareTo(((String) rhs).toLowerCase(Locale.getDefault()));
    }
}
