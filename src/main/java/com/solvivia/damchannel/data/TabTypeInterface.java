/*
 * Contract for tab types: a display title, an integer id and a tab count.
 */
package com.solvivia.damchannel.data;

public interface TabTypeInterface {
    String getTitle();

    int getInt();

    int getLength();

}
