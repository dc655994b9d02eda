/*
 * Kinds of drawer row; each picks a layout and click behaviour.
 */
package com.ixterel.airtameapp.fragment.drawer;

enum ModelType {
    SECTION_TITLE,
    DELIMITER,
    MODE_ITEM,
    ADD_ITEM
}
