/*
 * Immutable value pairing a code with a name. Equality and hash both use the two fields together,
 * and either field may be null.
 */
package com.galravia.voice;

import java.io.Serializable;
import java.util.Objects;

public class SunLanguage implements Serializable {

    public SunLanguage(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    private final String code;
    private final String name;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        // Comparing exact classes means an instance of a subclass is never equal to a SunLanguage,
        // which keeps equals symmetric.
        if (obj == null || !obj.getClass().equals(SunLanguage.class))
            return false;
        SunLanguage other = (SunLanguage) obj;
        return Objects.equals(code, other.code) && Objects.equals(name, other.name);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(code, name);
    }


}
