package com.dalletra.encmanlite.ui;

/**
 * Override the conversion between the object value and the text to be displayed.
 */
public interface KeyValueAdapterConverter<T> {

    /**
     * Returns the text shown for value in the spinner and the dropdown.
     */
    String convertValueToText(T value);

}
