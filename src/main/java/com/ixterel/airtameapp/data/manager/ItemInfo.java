package com.ixterel.airtameapp.data.manager;

import com.ixterel.airtameapp.conversion.ConversionManager.ConversionState;
import com.ixterel.airtameapp.conversion.ConversionManager.ConversionStatus;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.helper.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maintain file list information for each cloud directory
 * 
 */
public class ItemInfo {
	private Metadata metadata;
	public HashMap<String,ItemInfo> fileList = new HashMap<String,ItemInfo>();
	/**
	 * Built by getOrderedList, and built again once fileList's keys or the sorting differ from
	 * those it was built from.
	 */
	private ArrayList<String> cachedSortedList = new ArrayList<String>();
	private DataManager.SortingType cachedSorting;
	// Nb of videos in the directory
	private int nbVideos;
	// Additional conversion status when cloud directory is browsed
	private ConversionStatus status = new ConversionStatus();

	/**
	 * Constructor
	 * 
	 * @param metadata Metadata object
	 */
	public ItemInfo(Metadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Constructor for a completed download
	 * @param metadata Metadata of the downloaded item
	 * @param nbSlidesDownloaded Nb of downloaded slides
	 */
	public ItemInfo(Metadata metadata, int nbSlidesDownloaded) {
		this.metadata = metadata;
		this.fileList = new HashMap<String,ItemInfo>();
		// A completed download counts as fully converted: downloaded equals total and the state is
		// COMPLETE.
		status.nbSlidesDownloaded = nbSlidesDownloaded;
		status.nbSlidesTotal = nbSlidesDownloaded;
		status.state = ConversionState.COMPLETE;
	}
	
	/**
	 * Secondary constructor for directory
	 * 
	 * @param metadata Metadata object
	 * @param fileList Map of files in the directory
	 */
	public ItemInfo(Metadata metadata, HashMap<String,ItemInfo> fileList) {
		this.metadata = metadata;
		// Stores the caller's map itself, so later changes to it show here.
		this.fileList = fileList;
	}

	/**
	 * Secondary constructor for directory
	 * 
	 * @param metadata Metadata object
	 * @param fileList Map of files in the directory
	 * @param videos Nb of videos
	 */
	public ItemInfo(Metadata metadata, HashMap<String,ItemInfo> fileList, int videos) {
		this.metadata = metadata;
		this.fileList = fileList;
		this.nbVideos = videos;
	}
	
	/**
	 * Return file metadata info
	 * 
	 * @return Metadata object
	 */
	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Getter for nb videos in the directory
	 * 
	 * @return int number of videos
	 */
	public int getNbVideos() {
		return nbVideos;
	}

	/**
	 * Return ordered key item list for display
	 * 
	 * @param sorting Sorting type
	 * 
	 * @return String[] List of keys
	 */
	public String []getOrderedList(DataManager.SortingType sorting) {
		// Initializing cached list at first call time, and again after a change
		if (sorting != cachedSorting || cachedSortedList.size() != fileList.size()
				|| !fileList.keySet().containsAll(cachedSortedList)) {
			cachedSortedList.clear();
			cachedSorting = sorting;
			String []rawList = fileList.keySet().toArray(new String[]{});
			ArrayList<Metadata> metadataList = new ArrayList<Metadata>();

			// Add all items to a metadata object
			for (String key : rawList) {
				metadataList.add(fileList.get(key).metadata);
			}
			// Sort metadata objects list
			Metadata[] sortedList = DataManager.sortList(metadataList, sorting);
			// Map back the keys to the sorted metadata list objects
			for (Metadata metadata : sortedList) {
				// Keys are rebuilt from metadata.path(), so the result lines up with fileList only
				// where each entry is keyed by its own path.
				cachedSortedList.add(metadata.path());
			}
		}
		// Returns a fresh array; callers can't change the cache through it.
		return cachedSortedList.toArray(new String[]{});
	}

	/**
	 * Return conversion status data
	 * 
	 * @return ConversionStatus conversion data
	 */
	public ConversionStatus getStatus() {
		return status;
	}

	/**
	 * Check if the item resides on the cloud
	 * 
	 * @return boolean True if on the cloud
	 */
	public boolean isCloud() {
		return metadata.isCloud();
	}
	
	/**
	 * Check if the item is carrying a directory
	 * 
	 * @return boolean True if directory
	 */
	public boolean isDirectory() {
		return metadata.isDirectory();
	}

	/**
	 * Check if the underlying file is an image
	 * 
	 * @return boolean True if an image
	 */
	public boolean isImage() {
		return Utils.isImage(metadata.path());
	}
	
	/**
	 * Metadata setter in the item info
	 * @param metadata New value to be set
	 */
	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}
	
	/**
	 * Setter for conversion status
	 * 
	 * @param status The status object
	 */
	public void setStatus(ConversionStatus status) {
		this.status = status;
	}
}
