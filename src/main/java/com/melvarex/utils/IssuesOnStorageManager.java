/*
 * Keeps an in-memory map, keyed by content id, of the issues whose metadata and document are
 * present under the issue files path, and answers presence questions from it or straight from the
 * file system. refreshIssuesOnDeviceMap rebuilds the map by reading each encrypted JSON metadata
 * file one folder below the scanned root, and must be called after anything changes on disk. Two
 * maintenance methods move issues from a flat layout into per-issue folders and delete stale
 * temporary downloads. Both touch the disk, and the facade runs them on a background thread before
 * a rescan.
 */
package com.melvarex.utils;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class IssuesOnStorageManager {

    // this object will handle all interactions in metada of downloaded issues on the device
    // that means that biggest part of storage manager should be moved to this object
    private Map<String, Issue> issuesOnDeviceMap;

    public IssuesOnStorageManager() {

        issuesOnDeviceMap = new HashMap<>();

    }

    /**
     * Presence means the last rescan accepted the issue; the disk is not checked here, so files
     * removed by other means still count until the next refresh.
     */
    public boolean isIssueOnDevice(Issue issue) {

        Issue onDeviceIssue = issuesOnDeviceMap.get(issue.contentId);

        if (onDeviceIssue != null) {
            return true;
        }
        return false;
    }

    Map<String, Issue> getIssuesOnDeviceMap() {
        return issuesOnDeviceMap;
    }

    /**
     * The issue's folder is deleted first, then its key is dropped from the map, so
     * isIssueOnDevice turns false without waiting for a rescan. Keys are compared with
     * TextUtils.equals while iterating, which also matches a null content id.
     */
    void deleteOnDeviceIssue(Issue toBeDeletedIssue) {

        FileProxy.deleteFolderIfExists(toBeDeletedIssue.getLocalStoragePath() + File.separatorChar);

        // also we must delete this issue from memory
        Iterator<String> iterator = issuesOnDeviceMap.keySet().iterator();
        while (iterator.hasNext()) {
            if(TextUtils.equals(iterator.next(), toBeDeletedIssue.contentId)) {
                iterator.remove();
            }
        }

    }

    // if anything is changed at this file system we must call this method
    void refreshIssuesOnDeviceMap() {

        // Clearing first makes issues whose files vanished drop out; the map stays partly filled
        // while the scan is running.
        if (!issuesOnDeviceMap.isEmpty()) {
            issuesOnDeviceMap.clear();
        }

        String directoryFilePath = AppParameters.ISSUE_FILES_PATH;

        File directory = new File(directoryFilePath);

        addDownloadedIssuesFromFilePath(directory);

        // We also look into private directories, if users are logged in a Kiosque
        if (SecureDataHandler.getSecureDataHandler().isConnectedToKiosque()) {
            // The private folder of the logged-in kiosque account, named by Utils.md5 of the
            // corporate login, is scanned after the shared one, so an issue there with the same
            // content id replaces the shared entry.
            directoryFilePath = AppParameters.ISSUE_FILES_PATH
                    + File.separator
                    + Utils.md5(SecureDataHandler.getSecureDataHandler().getCorporateLogin());

            File corporationPrivateDirectory = new File(directoryFilePath);

            addDownloadedIssuesFromFilePath( corporationPrivateDirectory );
        }
    }

    void updateOldIssuesDirectories() {

        String directoryFilePath = AppParameters.ISSUE_FILES_PATH;

        File directory = new File(directoryFilePath);

        moveOldMzIssuesToSeparateFolders(directory);

    }

    /**
     * Also sets localStorageTimestamp from the file's modification time, which java.io.File
     * reports as 0 when the file is missing, so even a false result overwrites the stored
     * timestamp.
     */
    boolean isDocumentDownloadedForIssue(Issue issue) {

        File documentFile = new File(issue.getLocalStoragePath(),
                issue.documentName);

        issue.localStorageTimestamp = documentFile.lastModified();

        return documentFile.exists();
    }

    /**
     * Any entry in the folder counts, file or subfolder; an existing but empty folder gives false.
     */
    boolean areEnrichementsDownloadedForIssue(Issue issue) {

        boolean hasFiles = false;

        File enrichementFolder = new File(issue.getLocalStoragePath(),
                Utils.getEnrichementsDirectoryNameFromDocumentType(issue));

        if (enrichementFolder.exists() && enrichementFolder.isDirectory()) {

            String[] files = enrichementFolder.list();

            if (files.length > 0) {
                hasFiles = true;
            }

        }

        return hasFiles;
    }

    /**
     * Same rule as for enrichments, applied to a folder literally named reflow under the issue's
     * storage path.
     */
    boolean isReflowDownloadedForIssue(Issue issue) {

        boolean hasFiles = false;

        File reflowFolder = new File(issue.getLocalStoragePath(), "reflow");

        if (reflowFolder.exists() && reflowFolder.isDirectory()) {

            String[] files = reflowFolder.list();

            if (files.length > 0) {
                hasFiles = true;
            }

        }

        return hasFiles;
    }

    /**
     * Scans exactly two levels: each subfolder of the given directory, and each file directly
     * inside it. Only files ending in .json whose name does not contain published are read as
     * issue metadata.
     */
    private void addDownloadedIssuesFromFilePath(File directory) {

        if (directory.isDirectory()) {
            for (File issueFolder : directory.listFiles()) {

                if (issueFolder.isDirectory()) {
                    for (File issueFile : issueFolder.listFiles()) {

                        if (issueFile.isFile()
                                && issueFile.getName().endsWith(".json")
                                && !issueFile.getName().contains("published")) {

                            String contentIdFromFileName = issueFile.getName().replace(".json", "");

                            try {

                                String data = FileProxy.readEncryptedDataFromLocalFile(issueFile.getParentFile().getPath(), issueFile.getName());

                                JSONObject currentIssueJson = new JSONObject(data);

                                Issue currentIssue = new Issue();
                                currentIssue.fillObjectFromJSON(currentIssueJson);
                                // The scanned root, not the issue's own subfolder, is stored as
                                // the local storage path.
                                currentIssue.setLocalStoragePath(directory.getPath());

                                // Example: abc.json with no documentName gets abc.mz as its
                                // document name.
                                if (TextUtils.isEmpty(currentIssue.documentName)) {
                                    currentIssue.documentName = String.format("%s.mz", contentIdFromFileName);
                                }
                                // An issue is kept only when the file name matches the content id
                                // inside the JSON and the document file exists; for example,
                                // abc.json holding contentId abd is skipped even if its document
                                // is present.
                                boolean isIssueDownloaded = TextUtils.equals(contentIdFromFileName, currentIssue.contentId) && isDocumentDownloadedForIssue(currentIssue);

                                if (isIssueDownloaded) {
                                    issuesOnDeviceMap.put(currentIssue.contentId, currentIssue);
                                }

                            } catch (JSONException e) {
                                // if json is not parsed and our model is not instituiated to preserve
                                // information from json, this information will be lost.
                                e.printStackTrace();
                            } catch (IOException e) {
                                // A file that cannot be parsed or read only skips that issue; the
                                // scan goes on with the next file.
                                e.printStackTrace();
                            }

                        }

                    }
                }
            }
        }

    }

    /**
     * Recurses into subfolders whose names are exactly 32 characters long and migrates every .json
     * file it meets at each level.
     */
    private void moveOldMzIssuesToSeparateFolders(File parentDirectory) {

        // This method rename :
        // 0002d810eafca5aee3568f7ed19314f3.json to
        // 0002d810eafca5aee3568f7ed19314f3/0002d810eafca5aee3568f7ed19314f3.json
        // 0002d810eafca5aee3568f7ed19314f3.mz to
        // 0002d810eafca5aee3568f7ed19314f3/0002d810eafca5aee3568f7ed19314f3.mz

        if (parentDirectory.isDirectory()) {
            for (File currentFile : parentDirectory.listFiles()) {

                if (currentFile.isDirectory() && currentFile.getName().length() == 32) {

                    moveOldMzIssuesToSeparateFolders(currentFile);

                } else if (currentFile.isFile() && currentFile.getName().endsWith(".json")) {

                    try {

                        String contentIdFromFileName = currentFile.getName().replace(".json", "");

                        // The initial folder, where Enrichements and Reflow are
                        File issueDirectory = new File(parentDirectory,
                                contentIdFromFileName);

                        // When a folder named after the content id already exists, its current
                        // contents are moved into a nested folder of the same name. Every other
                        // child is then removed, leaving only that nested folder before the JSON
                        // and document are moved in.
                        if (issueDirectory.exists()) {

                            // Move the existing folder content into a subfolder named after the content id

                            File enrichementsDirectory = new File(parentDirectory
                                    + File.separator
                                    + contentIdFromFileName,
                                    contentIdFromFileName);

                            FileProxy.moveDirectoryFromOneLocationToAnotherLocation(issueDirectory, enrichementsDirectory);

                            File[] children = issueDirectory.listFiles();

                            // Children are listed after the move; the one whose name equals the
                            // folder's own name is the nested copy and is kept.
                            for (int i = 0; i < children.length; i++) {
                                if (!TextUtils.equals(issueDirectory.getName(),
                                        children[i].getName())) {
                                    FileProxy.deleteFolderRecursively(children[i]);
                                }
                            }

                        } else {
                            // Issue does not have Enrichements
                            issueDirectory.mkdirs();

                        }

                        // Moves the JSON and compressed MZ files into their corresponding Folder (without
                        // renaming them)
                        File destJsonFile = new File(issueDirectory,
                                currentFile.getName());
                        currentFile.renameTo(destJsonFile);


                        File currentMzFile = new File(parentDirectory,
                                String.format("%s.mz", contentIdFromFileName));

                        if (currentMzFile.exists()) {

                            File destMzFile = new File(issueDirectory,
                                    currentMzFile.getName());
                            currentMzFile.renameTo(destMzFile);

                        }

                        // Looks up if Reflow exists, and move it into the Folder where
                        // Enrichements and Reflow are
                        File oldReflowFile = new File(parentDirectory, String.format("%s_reflow", contentIdFromFileName));

                        if (oldReflowFile.exists()) {

                            // The old reflow entry is first renamed to reflow in the parent folder
                            // and then moved into the issue folder, so it ends up under the name
                            // isReflowDownloadedForIssue looks for.
                            File reflowFile = new File(parentDirectory, "reflow");
                            oldReflowFile.renameTo(reflowFile);

                            FileProxy.moveFileToFilePath(reflowFile.getAbsolutePath(),
                                    issueDirectory.getAbsolutePath());

                        }

                        // The map is rebuilt after each migrated JSON file, not once at the end.
                        refreshIssuesOnDeviceMap();

                    } catch (Exception e) {
                        // Any failure only skips the current file; the loop goes on with the rest
                        // of the folder.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Clean crashed downloads
    void cleanIncompletedDownloadsInDirectory(String filePath) {

        // Worked example: a file last modified 80 hours ago gives toHours 80, so it is deleted; at
        // 71 hours 59 minutes toHours truncates to 71 and the file is kept.
        final long NUMBER_OF_HOURS_BEFORE_MARK_TMP_FILE_AS_CRASHED_DOWNLOAD = 72;

        // We want to keep some space for people' comfort ! This code removes *tmp* and *.zip*
        // files older than 72 hours !

        File root = new File(filePath);

        File[] list = root.listFiles();

        // listFiles returns null when the path is missing or not a directory, which ends this
        // branch of the recursion quietly.
        if (list == null) {
            return;
        }

        for (File current : list) {
            if (current.isDirectory()) {

                cleanIncompletedDownloadsInDirectory(current.getAbsolutePath());
            } else {

                // Matching is by substring anywhere in the name, so a name such as cover.zip.part
                // or tmpcover.png also qualifies once it is old enough.
                if (current.getName().contains("tmp")
                        || current.getName().contains(".zip")) {

                    long timeSinceLastModificationInMilliseconds = System
                            .currentTimeMillis()
                            - current.lastModified();

                    long hours = TimeUnit.MILLISECONDS.toHours(timeSinceLastModificationInMilliseconds);
                    if (hours >= NUMBER_OF_HOURS_BEFORE_MARK_TMP_FILE_AS_CRASHED_DOWNLOAD) {
                        current.delete();
                    }
                }
            }
        }
    }

}
