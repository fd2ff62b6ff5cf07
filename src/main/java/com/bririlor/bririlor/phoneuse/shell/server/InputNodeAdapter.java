package com.bririlor.bririlor.phoneuse.shell.server;

/** The node operations an editable-field walk needs. */
public interface InputNodeAdapter {
    boolean isVisible();
    int getChildCount();
    /**
     * Indexes are meant to run from 0 to getChildCount() minus one.
     */
    InputNodeAdapter child(int index);
    boolean isEditable();
    boolean isFocused();
    boolean isPassword();
    boolean refresh();
    String currentText();
    boolean performSetText(String value);
}
