// Stand-in for the OneDrive access library (com.microsoft.onedriveaccess): one thumbnail's address.
package com.microsoft.onedriveaccess.model;

public class Thumbnail {
    public String Url;
}
