package com.ixterel.airtameapp.helper;

/**
 * Storage roots, folder and document rules, and the crash reporting id
 */
public class Constants {
    // Environment-style entries: each may be null or hold several ':'-separated folders.
    public static final String[] STORAGE_DIR = {
            System.getenv("EXTERNAL_STORAGE"),
            System.getenv("SECONDARY_STORAGE")
    };

    // Path suffixes of folders that are never scanned
    public static final String[] HIDDEN_DIRECTORIES = {"/Android/data", "/Android/obb", "/LOST.DIR"};

    public static final String[] SUPPORTED_DOCS_FILES = {
            ".pdf", ".ppt", ".pptx", ".doc", ".docx", ".xls", ".xlsx", ".odp", ".odt", ".ods",
            ".key", ".pages", ".numbers", ".key.zip", ".pages.zip", ".numbers.zip"
    };

    // Document bundles stored as folders
    public static final String[] SUPPORTED_DOCS_FOLDERS = {".key", ".pages", ".numbers"};

    // Stand-in id in the 32 hex digit form the crash reporter needs; the real one is not in the code.
    public static final String HOCKEY_APP_ID = "00000000000000000000000000000000";

    private Constants() {
    }
}
