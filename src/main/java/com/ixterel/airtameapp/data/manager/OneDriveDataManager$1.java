package com.ixterel.airtameapp.data.manager;

class OneDriveDataManager$1
{
}
