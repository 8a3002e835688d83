/*
 * A single-method contract for rows that can report their current text.
 */
package com.welvelix.common.ui.thinklist;

/**
 * A row whose text the user can type.
 */
public interface ThinkListTextElement {
    String getText();
}
