package com.ixterel.airtameapp.data.manager;

/**
 * Dummy data manager
 * 
 */
public class DummyDataManager extends DataManager {
}
