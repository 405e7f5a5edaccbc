/*
 * Lets one list mix item rows and separator rows: createItem sets only the item, createSeparator
 * sets only the text and the solid flag, and isSeparator treats any wrapper whose item is null as
 * a separator.
 */
package com.lorbelix.lorbelix_android.models;

/**
 * Wraps either an item or a separator
 */
public class ItemOrSeparator<T> {
    private T item;
    private String separatorText;
    private boolean solidSeparator;

    public static <T> ItemOrSeparator<T> createItem(T item) {
        ItemOrSeparator<T> d = new ItemOrSeparator<>();
        d.item = item;
        return d;
    }

    /**
     * Defaults solidSeparator to false.
     */
    public static <T> ItemOrSeparator<T> createSeparator(String separatorText) {
        return createSeparator(separatorText, false);
    }

    public static <T> ItemOrSeparator<T> createSeparator(String separatorText, boolean solidSeparator) {
        ItemOrSeparator<T> d = new ItemOrSeparator<>();
        d.separatorText = separatorText;
        d.solidSeparator = solidSeparator;
        return d;
    }

    /**
     * A call to createItem(null) therefore also yields a separator, and its text is null.
     */
    public boolean isSeparator() {
        return item == null;
    }

    public T getItem() {
        return item;
    }

    public String getSeparatorText() {
        return separatorText;
    }

    public boolean isSolidSeparator() {
        return solidSeparator;
    }
}
