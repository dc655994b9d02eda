package com.ixterel.airtameapp.data.manager;

import com.microsoft.onedriveaccess.model.Item;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class OneDriveDataManager$ItemCallback implements Callback<Item>
{
    final OneDriveDataManager manager;
    /**
     * Written on the callback thread and read by scanDir's polling loop; null until either
     * callback runs.
     */
    volatile OneDriveDataManager$ItemCallbackResult result;
    
    OneDriveDataManager$ItemCallback(final OneDriveDataManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void failure(final RetrofitError retrofitError) {
        // A failed call still sets result, with a null list, so the polling loop in scanDir stops.
        this.result = new OneDriveDataManager$ItemCallbackResult(this.manager, null);
    }
    
    @Override
    public void success(final Item item, final Response response) {
        // Only the children folders and files are kept
        this.result = new OneDriveDataManager$ItemCallbackResult(this.manager, item.Children);
    }
}
