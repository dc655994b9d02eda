package com.ixterel.airtameapp.data.manager;

import com.microsoft.onedriveaccess.model.Item;

import java.util.ArrayList;
import java.util.List;

class OneDriveDataManager$ItemCallbackResult
{
    List<Item> itemList;
    final OneDriveDataManager manager;
    
    public OneDriveDataManager$ItemCallbackResult(final OneDriveDataManager manager, final List list) {
        this.itemList = new ArrayList<>();
        this.manager = manager;
        // itemList ends as the given list; null marks a failed call.
        this.itemList = list;
    }
}
