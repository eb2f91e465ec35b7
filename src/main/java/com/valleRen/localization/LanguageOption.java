package com.valleRen.localization;

import java.util.Objects;

public class LanguageOption {
    private final String code;
    private final String displayName;

    public LanguageOption(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return displayName;
    }

    // Equal by code: the reloaded login screen sets an equal option without re-firing its listener
    @Override
    public boolean equals(Object o) {
        return o instanceof LanguageOption && Objects.equals(code, ((LanguageOption) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
