/*
 * Holds one drawer row: its ModelType plus, depending on the constructor, either a mode with its
 * number or a display name. Fields the chosen constructor does not set stay null or 0, and callers
 * treat a null mode as a row without a mode.
 */
package com.ixterel.airtameapp.fragment.drawer;

import com.ixterel.airtameapp.data.manager.MainDataManager;

class DrawerModel {
    final DrawerFragment fragment;
    public MainDataManager.AppMode mode;
    public String name;
    public int position;
    public ModelType type;

    public DrawerModel(DrawerFragment fragment, MainDataManager.AppMode mode, int position) {
        this.fragment = fragment;
        this.type = ModelType.MODE_ITEM;
        this.mode = mode;
        this.position = position;
    }

    public DrawerModel(DrawerFragment fragment, ModelType type) {
        this.fragment = fragment;
        this.type = type;
    }

    public DrawerModel(DrawerFragment fragment, ModelType type, String name) {
        this.fragment = fragment;
        this.type = type;
        this.name = name;
    }
}
