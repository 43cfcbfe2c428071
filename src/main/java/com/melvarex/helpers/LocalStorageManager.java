package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an in-memory map, keyed by contentId, of issues whose folder holds a matching JSON file
 * and a PDF. Only refreshStoredIssuesMap fills it.
 */
public class LocalStorageManager
{
    private static LocalStorageManager localStorageManagerSharedInstance;
    private final Map<String, Issue> localStorageMap = new HashMap<>();

    public static LocalStorageManager getLocalStorageManagerSharedInstance() {
        if (localStorageManagerSharedInstance == null){
            localStorageManagerSharedInstance = new LocalStorageManager();
        }

        return localStorageManagerSharedInstance;
    }

    private LocalStorageManager() {

    }

    public boolean isIssueOnStorage(final Issue issue)
    {
        return localStorageMap.containsKey(issue.contentId);
    }

    public synchronized List<Issue> getOnStorageIssuesList()
    {

        // Returns a copy, so callers can't change the map through it.
        return new ArrayList<>(localStorageMap.values());
    }

    public void deleteIssue(final Issue issue)
    {
        //delete all the issue files
        GenericFileUtils.deleteFolderRecursively(issue.getLocalStoragePath() + File.separatorChar);
        localStorageMap.remove(issue.contentId);
    }


    public void deleteTmpFilesFromFolder(File folderPath) {

        String[] tmpFileList = folderPath.list((dir, name) -> name.endsWith(String.format(DownloadManager.TMP_FILE_FORMAT, "")));

        if(tmpFileList != null && tmpFileList.length != 0) {
            for (String tmpFileName :
                    tmpFileList) {
                GenericFileUtils.deleteFileIfExists(folderPath.getPath(), tmpFileName);
            }
        }
    }

    public Issue getStoredIssueByContentId(String issueContentId){
        // Never returns null: an unknown contentId yields a fresh Issue.
        return localStorageMap.get(issueContentId) == null ? new Issue() : localStorageMap.get(issueContentId);
    }

    /**
     * This method retrieves the file corresponding to the issue received as a parameter and returns its timestamp
     * @param issue item for which we want to retrieve local file metadata
     * @return issue's file timestamp
     */
    public long getDownloadTimestampForIssue(final Issue issue){
        // Returns 0 when no file named issue.pdfName exists in the issue folder.
        File file = new File(issue.getLocalStoragePath(), issue.pdfName);
        if (file.exists()){
            return file.lastModified();
        } else {
            return 0;
        }
    }


    /**
     * @return true if the mag document is available, false if not
     */
    boolean isDocumentDownloadedForIssue(final Issue issue)
    {
        // A nil issue never counts as downloaded.
        if (issue.isNil()){
           return false;
        }

        File issueLocalStoragePath = new File(issue.getLocalStoragePath());
        // Only the first PDF listed is used below, and File.list gives no ordering.
        String[] pdfFilesList = issueLocalStoragePath.list((dir, name) -> name.endsWith(".pdf"));

        //check if this issue is downloaded by checking if there's a pdf file
        if(pdfFilesList == null || pdfFilesList.length == 0){
            return false;
        }

        //check if the pdf file has already the new name form
        File existingFile = new File(issue.getLocalStoragePath(), pdfFilesList[0]);
        File newFilenameFile = new File(issue.getLocalStoragePath(), issue.pdfName);

        if (existingFile.exists()){
            // Side effect: a PDF with another name is renamed to issue.pdfName, so later lookups
            // by that name find it.
            if (!TextUtils.equals(existingFile.getName(),newFilenameFile.getName())){
                //update the file name
                existingFile.renameTo(newFilenameFile);
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean areIndexesDownloadedForIssue(Issue issue){
        File indexFile = new File(issue.getLocalStoragePath(), GenericConst.INDEXES_FILE_NAME);

        return indexFile.exists();
    }

    boolean areEnrichmentDownloadedForIssue(Issue issue){
        File enrichmentForIssueFolderFile = new File(issue.getLocalStoragePath(), GenericConst.ENRICHMENT_FOLDER);

        //check if enrichment folder exists
        if(!enrichmentForIssueFolderFile.exists()){
            return false;
        }

        if(enrichmentForIssueFolderFile.isDirectory()){
            // A folder that exists but is empty counts as not downloaded.
            return enrichmentForIssueFolderFile.list().length > 0;
        }

        return false;
    }

    public boolean isReflowDownloadedForIssue(Issue issue){
        File reflowForIssueFolderFile = new File(issue.getLocalStoragePath(), GenericConst.REFLOW_FOLDER);

        //check if reflow folder exists
        if(!reflowForIssueFolderFile.exists()){
            return false;
        }

        if(reflowForIssueFolderFile.isDirectory()){
            return reflowForIssueFolderFile.list().length > 0;
        }

        return false;
    }


    public void refreshStoredIssuesMap(){
        // Cleared first, so a missing or unlistable issues folder leaves the map empty.
        localStorageMap.clear();

        File issuesFilesDirectory = new File(AppParameters.ISSUE_FILES_PATH);
        if (!issuesFilesDirectory.isDirectory() || issuesFilesDirectory.listFiles() == null){
            return;
        }

        //find each folder in ISSUE_FILES_PATH, and add the issue to the map if the folder contains a valid issue
        for (File storedIssueFolder : issuesFilesDirectory.listFiles()) {
            if (storedIssueFolder.isDirectory()){
                addCompleteIssuesToMap(storedIssueFolder);
            }
        }
    }

    private void addCompleteIssuesToMap(File issueFolder) {
        // Only the first JSON file found is read, and it is read as an encrypted file.
        String[] issueJsonFilesArray = issueFolder.list((dir, name) -> name.endsWith(".json"));

        //the folder must contain a JSON file
        if(issueJsonFilesArray == null || issueJsonFilesArray.length == 0){
            //no json file was found, so this is not a reliable issue folder
            return;
        }

        String issueFolderName = issueFolder.getName();

        String jsonObjectForIssueString = GenericFileUtils.readEncryptedFileFromExternalStorage(issueFolder.getPath(), issueJsonFilesArray[0]);
        //extract the values from the JSON file
        try {
            // JSON that doesn't parse is reported to analytics and the folder is skipped.
            JSONObject jsonObjectForIssue = new JSONObject(jsonObjectForIssueString);

            //create an Issue from the stored JSON
            Issue localIssue = new Issue();
            localIssue.fillObjectFromJSON(jsonObjectForIssue);


            //ensure that the stored JSON file corresponds to the issue stored into the folder with the same contentId
            if (TextUtils.equals(issueFolderName, localIssue.contentId) && isDocumentDownloadedForIssue(localIssue)){

                // Added only when the folder name equals the contentId in its JSON and the PDF is
                // present; any other folder is skipped without notice.
                localStorageMap.put(localIssue.contentId, localIssue);
            }
        } catch (JSONException exception) {
            //if the jsonObjectForIssue is not an issue, we just ignore it
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
    }
}
