// Stand-in for the OneDrive access library (com.microsoft.onedriveaccess): the OneDrive REST calls the app makes.
package com.microsoft.onedriveaccess;

import com.microsoft.onedriveaccess.model.Item;

import java.util.Map;

import retrofit.Callback;

public interface IOneDriveService {
    void getItemId(String itemId, Map<String, String> options, Callback<Item> callback);
}
