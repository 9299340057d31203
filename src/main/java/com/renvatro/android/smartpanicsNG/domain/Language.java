package com.renvatro.android.smartpanicsNG.domain;

/** A UI language: its name and its locale code ("es", "en-us", ...). */
public class Language {
    private final String name, code;

    public Language(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getCode() { return code; }
}
