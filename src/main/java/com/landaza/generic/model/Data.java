package com.landaza.generic.model;

/**
 * One line of an account section: a text with an optional title.
 */
public class Data {
    private final String title;
    private final String text;

    public Data(String text) {
        this(null, text);
    }

    public Data(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
