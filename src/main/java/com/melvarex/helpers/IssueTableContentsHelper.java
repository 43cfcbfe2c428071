package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton that holds the table of contents of the last issue loaded. Files live in
 * AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH and are named "<contentId>_<timestamp>.conts".
 */
public class IssueTableContentsHelper extends ContextWrapper {

    private static final String FILE_EXTENSION = ".conts";
    /**
     * For example, contentId "abc" with timestamp 1234 gives "abc_1234.conts", and
     * getTableOfContentsTimestamp turns that name back into 1234.
     */
    private static final String FILE_NAME_FORMAT = "%s_%d" + FILE_EXTENSION;
    private final FileLoader fileLoader = new FileLoader();
    private final List<IssueTableOfContentsTheme> issueTableOfContentsThemeList = new ArrayList<>();
    private static IssueTableContentsHelper issueTableContentsHelper;
    private Issue issue;


    /**
     * Ensure only one instance of this class is instantiated in the application context
     */
    private IssueTableContentsHelper(Context baseContext) {
        super(baseContext);
    }

    /**
     * @return the only instance of IssueTableContentsHelper
     */
    public static IssueTableContentsHelper getIssueTableContentsHelper(){
        if (issueTableContentsHelper == null)
        {
            // Created on the first call, with the shared GenericMagDataHolder as base context.
            issueTableContentsHelper = new IssueTableContentsHelper(GenericMagDataHolder.getSharedInstance());
        }
        return issueTableContentsHelper;
    }

    /**
     * @return a populated list of IssueTableOfContentsTheme objects
     */
    public List<IssueTableOfContentsTheme> getIssueTableOfContentsThemeList() {
        // This is the live list, not a copy. Each load clears and refills it on the main thread,
        // just before its callback runs.
        return issueTableOfContentsThemeList;
    }

    /**
     * Load the corresponding table of contents for a given contentId
     * @param contentId: the contentId of the active Issue
     * @param readFileCallback: the callback to execute when the table of contents is loaded
     */
    public void loadTableOfContentsForContentId(String contentId, ReadFileCallback readFileCallback){
        //Retrieve the active issue from its contentId
        GenericMagDataHolder magDataHolder = GenericMagDataHolder.getSharedInstance();
        issue = magDataHolder.getIssueByContentId(contentId);

        loadTableOfContents(issue, readFileCallback);
    }

    /**
     * Load the corresponding table of contents for a given Issue
     * @param issue: the active Issue
     * @param readFileCallback: the callback to execute when the table of contents is loaded
     */
    public void loadTableOfContentsForIssue(Issue issue, ReadFileCallback readFileCallback){
        this.issue = issue;
        loadTableOfContents(issue, readFileCallback);
    }


    /**
     * Downloads when the issue announces a newer timestamp than the stored file, otherwise reads
     * the stored file. With no stored file and no update, the callback is never called.
     */
    private void loadTableOfContents(Issue issue, ReadFileCallback readFileCallback) {
        File localTableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);

        if(tableOfContentsUpdateAvailable(issue)) {
            downloadTableOfContentsFile(issue, readFileCallback);
        }else {
            loadTableOfContentsFromFile(localTableOfContentsFile, readFileCallback);
        }
    }

    private boolean tableOfContentsUpdateAvailable(Issue issue){
        // Must be set before getTableOfContentsTimestamp runs, because that method reads the
        // field, not this parameter.
        this.issue = issue;

        // With no stored file the stored timestamp is 0, so any positive issue timestamp triggers
        // a download.
        if(issue.tableOfContentsTimestamp > getTableOfContentsTimestamp()){
            return true;
        }
        return false;
    }

    private void downloadTableOfContentsFile(Issue issue, ReadFileCallback readFileCallback){
        fileLoader.loadFileAtUrl(issue.tableOfContentsURL, AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH);

        // when the file is downloaded, rename it with the timestamp as suffix and store it into AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH
        fileLoader.setFileLoaderCallback(new FileLoader.FileLoaderCallback() {
            @Override
            public void onFileLoaded(String downloadedTableOfContentsPath) {

                //delete existing table of contents
                File existingTableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);
                // Only one stored file per issue is kept. The old one is deleted before the
                // download takes its timestamped name.
                if (existingTableOfContentsFile != null){
                    GenericFileUtils.deleteFileIfExists(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, existingTableOfContentsFile.getName());
                }

                File downloadedIssueTableOfContentsFile = new File(downloadedTableOfContentsPath);
                // Locale.US keeps the %d digits in ASCII, so Long.parseLong can read the name
                // back.
                String issueTableOfContentsFileName = String.format(Locale.US, FILE_NAME_FORMAT, issue.contentId, issue.tableOfContentsTimestamp);

                File renamedIssueTableOfContentsFile = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, issueTableOfContentsFileName);
                //rename the downloaded file
                downloadedIssueTableOfContentsFile.renameTo(renamedIssueTableOfContentsFile);


                //load the table of contents from the downloaded file
                loadTableOfContentsFromFile(renamedIssueTableOfContentsFile, readFileCallback);
            }

            @Override
            public void onFileLoadFailed() {
                //notify that the table of contents hasn't been loaded
                if(readFileCallback != null) {
                    // An empty string tells the caller that nothing was loaded.
                    readFileCallback.onReturnData("");
                }
            }
        });

    }


    private File getTableOfContentsFileByIssueId(String issueId){
        File tableOfContentsFile = null;

        File tableOfContentsFiles = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH);
        // Matches "<issueId>_<timestamp>.conts" exactly, so another issue whose id starts with this
        // one is not taken, and only the first file listFiles returns is used.
        // listFiles gives null when the folder doesn't exist, which is treated as no file.
        File [] localTableOfContentsFileArray = tableOfContentsFiles.listFiles((dir, name) -> name.matches(Pattern.quote(issueId) + "_\\d+" + Pattern.quote(FILE_EXTENSION)));

        if (localTableOfContentsFileArray != null && localTableOfContentsFileArray.length > 0){
            tableOfContentsFile = localTableOfContentsFileArray[0];
        }

        return tableOfContentsFile;
    }



    private long getTableOfContentsTimestamp(){
        File tableOfContentsFileForIssue = getTableOfContentsFileByIssueId(issue.contentId);

        if(tableOfContentsFileForIssue != null) {
            String tableOfContentsFileName = tableOfContentsFileForIssue.getName();
            tableOfContentsFileName = tableOfContentsFileName.replace(FILE_EXTENSION, "");
            tableOfContentsFileName = tableOfContentsFileName.replace(issue.contentId + "_", "");
            // Throws NumberFormatException if what is left after stripping the extension and
            // "<contentId>_" isn't a number.
            return Long.parseLong(tableOfContentsFileName);

        }else {
            return 0;
        }
    }


    /**
     * Nothing happens, and the callback is never called, when either the file or the callback is
     * null.
     */
    private void loadTableOfContentsFromFile(File tableOfContentsFile, ReadFileCallback readFileCallback){

        //Load the table of contents from file only if the file has been retrieved and if readFileCallback isn't null
        if (tableOfContentsFile != null && readFileCallback != null){
            //run the file reading and JSON parsing in a background thread

            Utils.executeTask(() -> {
                String readFile = "";
                // Filled here, then swapped into the live list on the main thread, where it is read.
                List<IssueTableOfContentsTheme> themeList = null;

                try {
                    //Read the file (with no password protection here)
                    readFile = GenericFileUtils.readFileFromExternalStorage(tableOfContentsFile.getPath());

                    //Parse the JSONArray from the file
                    JSONArray jsonArray = new JSONArray(readFile);

                    // Reached only after the whole file parsed as an array, so invalid JSON leaves
                    // the previous list untouched. A failure on one element leaves the list partly
                    // filled.
                    themeList = new ArrayList<>();

                    //Parse each JSONObject of the JSONArray into an IssueTableOfContentsTheme object and add it to themeList
                    for (int i = 0; i < jsonArray.length(); i++){
                        IssueTableOfContentsTheme currentIssueTableOfContentsTheme = new IssueTableOfContentsTheme();
                        currentIssueTableOfContentsTheme.fillObjectFromJSON(jsonArray.getJSONObject(i));

                        themeList.add(currentIssueTableOfContentsTheme);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The callback receives the raw file text even when parsing failed, and it runs on
                // the main thread.
                String finalReadFile = readFile;
                List<IssueTableOfContentsTheme> finalThemeList = themeList;
                HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                    if (finalThemeList != null) {
                        //replace the already loaded articles
                        issueTableOfContentsThemeList.clear();
                        issueTableOfContentsThemeList.addAll(finalThemeList);
                    }
                    readFileCallback.onReturnData(finalReadFile);
                });

            });
        }
    }
}
