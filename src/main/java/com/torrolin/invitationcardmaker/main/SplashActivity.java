/*
 * Shows a splash screen while a DatabaseCheckThread, given this activity as its listener, works
 * with checkDatabaseData, which reports to a main-thread handler whether the database file exists
 * and still holds stored image paths. When it does and media permission is held or granted,
 * MigrationTask copies each referenced file into a per-source folder under the app's external
 * Pictures directory, rewrites the stored path, and shows progress in the status text. If every
 * item succeeds, the old files are deleted. If any fail, a dialog summarises the failures and
 * offers to email them. The no-data, success and dialog paths end in openHomeActivity, which
 * starts HomeActivity after a delay and finishes this screen.
 */
package com.torrolin.invitationcardmaker.main;

import common.ErrorLogger;
import common.ScreenMetrics;

import util.DeviceUtils;
import util.EdgeToEdgeUtils;
import utils.PermissionUtils;

import dbcheck.DatabaseCheckListener;
import dbcheck.DatabaseCheckThread;

import shared.MigrationResult;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implements DatabaseCheckListener so the check thread can call back into checkDatabaseData; the
 * fields below are shared between UI callbacks, the handler and the migration task.
 */
public class SplashActivity extends AppCompatActivity implements DatabaseCheckListener {
    private TextView statusText;
    /**
     * Request code for the mail intent; when a result comes back with it, onActivityResult opens
     * the home screen.
     */
    private int activityRequestCode = 2222;
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Passed to PermissionUtils.showPermissionDialog and reset to false after every permission
     * launcher result.
     */
    private boolean permissionAsked = false;
    /**
     * Stays null until startLoading runs, so the handler checks for null before stopping it.
     */
    private AnimationDrawable loadingAnimation = null;
    private DatabaseCheckThread dbThread;
    /**
     * Must be created before startLoading, because checkDatabaseData posts its result through this
     * handler.
     */
    private Handler dbCheckHandler;
    private LinearLayout loadingLayout;
    /**
     * Delay in milliseconds between openHomeActivity being called and HomeActivity being started.
     */
    private int splashDelay = 3000;

    private void startLoading(){
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);

        ImageView loadingIcon = findViewById(R.id.ivItemLoading);
        // The cast needs the ivItemLoading drawable to be an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
        loadingAnimation.start();

        // Initialize database check Thread
        dbThread = new DatabaseCheckThread("DBThread",this);
        // Started only after the loading UI is visible, so the spinner runs while the database is
        // read off the UI thread.
        dbThread.start();
    }

    /**
     * Inner, non-static task, so it can reach the activity's views, resources and migration
     * methods; it is executed with no arguments, and the String parameters are unused.
     */
    public class MigrationTask extends AsyncTask<String,Void, ArrayList<MigrationResult>> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, swapping the spinner for the status
            // text that progress updates will overwrite.
            loadingLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(String.format("%s..", getResources().getString(R.string.text_migrating)));
        }

        @Override
        protected ArrayList<MigrationResult> doInBackground(String... v) {
            // Collects one MigrationResult per path item, or a single result when there is nothing
            // to migrate or an exception stops the run.
            ArrayList<MigrationResult> migrationResults = new ArrayList<>();
            try {
                DatabaseHandler db = DatabaseHandler.fromContext(SplashActivity.this);
                ArrayList<PathItem> thumbPaths = db.getThumbPaths();
                ArrayList<PathItem> tempPaths = db.getTemplateTempPaths();
                ArrayList<PathItem> stickerPaths = db.getStickerPaths();
                int totalPathItemsCount = thumbPaths.size()+tempPaths.size()+stickerPaths.size();
                // Each item adds 100/total percent; for example 8 items give 12.5 each, so after
                // the third item the display shows (int)37.5 = 37%. The 100F fallback is never
                // used, because a zero total returns just below.
                float progressPerStore = (totalPathItemsCount > 0) ? 100F/ totalPathItemsCount : 100F;
                ArrayList<PathItem> pathItemArrayList = new ArrayList<>();
                // No stored paths: a single successful result is returned, so onPostExecute counts
                // no failures and goes straight home.
                if(totalPathItemsCount==0){
                    MigrationResult result = new MigrationResult("",true, SplashActivity.this.getString(R.string.text_no_files_found),"");
                    migrationResults.add(result);
                    return migrationResults;
                }
                // Items are processed in a fixed order: thumbnails, then template temp paths, then
                // stickers.
                pathItemArrayList.addAll(thumbPaths);
                pathItemArrayList.addAll(tempPaths);
                pathItemArrayList.addAll(stickerPaths);
                int successfulMigrationCount = 0;
                int i = 0;
                // Each item is migrated one after another on the background thread; a failure in
                // one item is returned as a result and does not stop the loop.
                for(PathItem pathItem:pathItemArrayList){
                    MigrationResult result = migratePathInfo(pathItem);
                    ++i;
                    // Copied into a final local so the Runnable can capture it; it is computed
                    // here because i keeps changing.
                    final int progress = (int) (i * progressPerStore);
                    // Views may only be touched on the UI thread, so each progress update is
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The percentage is joined into the format string itself, so %% is
                            // needed to print a literal percent sign.
                            statusText.setText(String.format("%s.. "+progress+"%%", getResources().getString(R.string.text_migrating)));
                        }
                    });
                    if(result.migrateSuccessful) successfulMigrationCount++;
                    migrationResults.add(result);
                }
                // Old files are deleted only when every item succeeded; a single failure keeps all
                // originals on disk.
                if(successfulMigrationCount==pathItemArrayList.size()){
                    for(PathItem pathItem:pathItemArrayList){
                        deleteMigratedFile(pathItem.getPath());
                    }
                }
                db.close();
            } catch (Error | Exception error) {
                error.printStackTrace();
                MigrationResult migrationResult = new MigrationResult("",false,error.getMessage(),"");
                migrationResults.add(migrationResult);
                ErrorLogger.logException(error,"Error | Exception");
            }
            return migrationResults;
        }

        @Override
        protected void onPostExecute(ArrayList<MigrationResult> migrationResults) {
            // Builds the failure summary: all failures are counted, but only the first failure of
            // each of the four source types adds a detail line. Three failed sticker items give
            // falseCount 3 and one sticker line.
            StringBuilder resultBuilderString = new StringBuilder();
            int falseCount = 0;
            int successFulCount = 0;

            int extraMasterThumb=0;
            int extraInfoThumb=0;
            int extraTempPath=0;
            int extraStickerPath=0;
            for(MigrationResult result:migrationResults)
            {
                if(result.migrateSuccessful){
                    successFulCount++;
                }
                else{
                    falseCount++;
                    // Results with any other type, such as the empty type from the exception path,
                    // are counted without adding a detail line.
                    if(result.type.equals(PathItem.PathSource.TEMPLATE_MASTER_THUMB.name()) && extraMasterThumb==0){
                        resultBuilderString.append("\n").append(" DataPath ").append(result.dataPath).append(" MigrateSuccessful ")
                                .append(result.migrateSuccessful).append(" Message ").append(result.message).append(" Type ").append(result.type);
                        extraMasterThumb=1;
                    }
                    else if(result.type.equals(PathItem.PathSource.TEMPLATE_INFO_THUMB.name()) && extraInfoThumb==0){
                        resultBuilderString.append("\n").append(" DataPath ").append(result.dataPath).append(" MigrateSuccessful ")
                                .append(result.migrateSuccessful).append(" Message ").append(result.message).append(" Type ").append(result.type);
                        extraInfoThumb=1;
                    }
                    else if(result.type.equals(PathItem.PathSource.TEMPLATE_INFO_TEMP_PATH.name())
                            && extraTempPath==0){
                        resultBuilderString.append("\n").append(" DataPath ").append(result.dataPath).append(" MigrateSuccessful ")
                                .append(result.migrateSuccessful).append(" Message ").append(result.message).append(" Type ").append(result.type);
                        extraTempPath=1;
                    }
                    else if(result.type.equals(PathItem.PathSource.COMPONENT_INFO_STICKER_PATH.name())
                            && extraStickerPath==0){
                        resultBuilderString.append("\n").append(" DataPath ").append(result.dataPath).append(" MigrateSuccessful ")
                                .append(result.migrateSuccessful).append(" Message ").append(result.message).append(" Type ").append(result.type);
                        extraStickerPath=1;
                    }
                }
            }
            // Any failure shows the dialog and returns, so the home screen opens only through the
            // dialog's buttons, cancel or mail result.
            if(falseCount>0){
                final String dcim_info = getDcimFilesInfo();
                // The DCIM listing is added so that the emailed report also shows what is on
                // shared storage.
                String template_info = "Files Migrating Successful =  "+successFulCount+" Files Migrating UnSuccessful "+falseCount+resultBuilderString.toString()+"\n\n"+dcim_info;
                showInfoDialog(getResources().getString(R.string.text_error_message),getResources().getString(R.string.desc_pref_feedback)
                       ,getResources().getString(R.string.text_error_message),template_info);
                return;
            }
            openHomeActivity();
        }
    }

    /**
     * Removes one old file after a fully successful migration, then broadcasts a media-scanner
     * request for its path so the media index can drop it. Returns false when the file is missing,
     * the delete fails or an exception is thrown.
     */
    private boolean deleteMigratedFile(String data){
        try {
            File file = new File(data);
            boolean deleted = false;
            if(file.exists()){
                deleted = file.delete();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                sendBroadcast(intent);
            }
            return deleted;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e,"Exception: deleteMigratedFile(String path)");
        }
        return false;
    }

    /**
     * Copies src to dst in 1024-byte chunks; FileOutputStream truncates dst, so an existing file
     * is overwritten. Try-with-resources closes both streams, and any failure returns false, which
     * can leave dst partly written.
     */
    public static boolean transferFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; a non-empty buffer never yields
            // 0.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e,"Exception: transferFile(File src, File dst)");
            return false;
        }
    }

    /**
     * Copies one readable file into a folder chosen by its source and stores the new absolute path
     * in the matching table. A source outside the three listed here uses an empty folder name, so
     * the file lands directly in the Pictures root and no row is updated. Its result is therefore
     * a failure.
     */
    private MigrationResult transferData(File migrateFile, PathItem pathInfo){
        String storeName = "";
        if(pathInfo.getSource()== PathItem.PathSource.TEMPLATE_INFO_THUMB){
            storeName = "Thumbnail";
        }
        else if(pathInfo.getSource()== PathItem.PathSource.TEMPLATE_INFO_TEMP_PATH){
            storeName = "Background";
        }
        else if(pathInfo.getSource()== PathItem.PathSource.COMPONENT_INFO_STICKER_PATH){
            storeName = "Sticker";
        }
        else{
            storeName = "";
        }
        try {
            // getExternalFilesDir is app-specific storage, which needs no media permission to
            // write to.
            File rootPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES); // Main Directory Path
            // Store Directory
            File storeDirectory = new File(rootPath, storeName);
            boolean storeCreated = false;
            if (!storeDirectory.exists()){
                storeCreated = storeDirectory.mkdirs();
            }
            else{
                storeCreated=true;
            }
            // A folder that cannot be created throws; the catch below turns that into a failed
            // result carrying the resource message.
            if(!storeCreated){
                throw  new RuntimeException(getResources().getString(R.string.text_unable_create_store_uri));
            }
            // The destination keeps the source file's name, so an existing file of the same name
            // in the store folder is reused and overwritten.
            File toMigrateFile = new File(storeDirectory.getPath()+File.separator+migrateFile.getName());
            boolean fileCreated = false;
            if (!toMigrateFile.exists()) {
                fileCreated = toMigrateFile.createNewFile();
            }
            else{
                fileCreated = true;
            }
            if(!fileCreated){
                return new MigrationResult(migrateFile.getAbsolutePath(),false,getResources().getString(R.string.text_unable_create_file_uri)+" "+toMigrateFile.getAbsolutePath(),pathInfo.getSource().name());
            }
            // The database is updated only after the copy succeeds, so a failed copy leaves the
            // stored path pointing at the original file.
            boolean migrateCompleted = transferFile(migrateFile,toMigrateFile);
            if(migrateCompleted){
                String uriFilePath = toMigrateFile.getAbsolutePath();
                boolean successMigrated = false;
                // A separate handler is opened and closed for each item, apart from the one held
                // by doInBackground.
                DatabaseHandler databaseHandler = DatabaseHandler.fromContext(this);
                if(pathInfo.getSource()==PathItem.PathSource.TEMPLATE_INFO_THUMB){
                    successMigrated = databaseHandler.updateTemplateThumbPath(uriFilePath,pathInfo.getId());
                }
                else if(pathInfo.getSource()== PathItem.PathSource.TEMPLATE_INFO_TEMP_PATH){
                    successMigrated = databaseHandler.updateTemplateTempPath(uriFilePath,pathInfo.getId());
                }
                else if(pathInfo.getSource()==PathItem.PathSource.COMPONENT_INFO_STICKER_PATH){
                    successMigrated = databaseHandler.updateComponentStickerPath(uriFilePath,pathInfo.getId());
                }
                databaseHandler.close();
                // Copy succeeded but no row was updated: the message names the new path, so the
                // report shows where the copied file is.
                String successMigratedMessage = successMigrated ? getResources().getString(R.string.text_migrate_successful_db) :
                        getResources().getString(R.string.text_migrate_unsuccessful_db) + " " + uriFilePath;
                return new MigrationResult(migrateFile.getAbsolutePath(),successMigrated,successMigratedMessage,pathInfo.getSource().name());
            }
            // Copy failed: the message lists both the source and the destination paths.
            return new MigrationResult(migrateFile.getAbsolutePath(),false,getResources().getString(R.string.text_unable_copy_file)+"\n"+getResources().getString(R.string.text_data_file) +" "+migrateFile.getAbsolutePath()+"\n"+
                    getResources().getString(R.string.text_uri_file)+" "+toMigrateFile.getAbsolutePath(),pathInfo.getSource().name());
        }
        catch (Error | Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e,"Error | Exception : transferData(File inputFile, PathInfo pathInfo)");
            return new MigrationResult(migrateFile.getAbsolutePath(),false,e.getMessage(),pathInfo.getSource().name());
        }
    }

    /**
     * Picks the action from path fragments. A path with "/." that no longer exists has its stored
     * path set to "" and counts as a success. One that exists but cannot be read has every "/."
     * replaced by "/1" in the database and counts as a failure. A readable one is copied by
     * transferData. The "/1" block is a separate if, so its result replaces an earlier one.
     */
    public MigrationResult migratePathInfo(PathItem pathInfo){
        String data = pathInfo.getPath();
        File file = new File(data);
        MigrationResult result = null;
        if(data.contains("/.")){
            // A missing file counts as successful whether or not the database update worked; only
            // the message differs.
            if(!file.exists()){
                boolean successDbUpdate = false;
                DatabaseHandler db = DatabaseHandler.fromContext(this);
                if(pathInfo.getSource()==PathItem.PathSource.TEMPLATE_INFO_THUMB){
                    successDbUpdate = db.updateTemplateThumbPath("", pathInfo.getId());
                }
                else if(pathInfo.getSource()==PathItem.PathSource.TEMPLATE_INFO_TEMP_PATH){
                    successDbUpdate = db.updateTemplateTempPath("", pathInfo.getId());
                }
                else if(pathInfo.getSource()==PathItem.PathSource.COMPONENT_INFO_STICKER_PATH){
                    successDbUpdate = db.updateComponentStickerPath("", pathInfo.getId());
                }
                db.close();
                String successMessage = successDbUpdate? getResources().getString(R.string.text_migrate_successful_db):getResources().getString(R.string.text_migrate_unsuccessful_db);
                return new MigrationResult(file.getAbsolutePath(),true, successMessage+" "+getResources().getString(R.string.text_uri_not_exists),pathInfo.getSource().name());
            }
            else{
                if(!file.canRead()){
                    // String.replace swaps every occurrence, so "/a/.b/.c.png" becomes
                    // "/a/1b/1c.png".
                    String uriPath = data.replace("/.","/1");
                    boolean successDbUpdate = false;
                    DatabaseHandler db = DatabaseHandler.fromContext(this);
                    if(pathInfo.getSource()==PathItem.PathSource.TEMPLATE_INFO_THUMB){
                        successDbUpdate = db.updateTemplateThumbPath(uriPath, pathInfo.getId());
                    }
                    else if(pathInfo.getSource()==PathItem.PathSource.TEMPLATE_INFO_TEMP_PATH){
                        successDbUpdate = db.updateTemplateTempPath(uriPath, pathInfo.getId());
                    }
                    else if(pathInfo.getSource()==PathItem.PathSource.COMPONENT_INFO_STICKER_PATH){
                        successDbUpdate = db.updateComponentStickerPath(uriPath, pathInfo.getId());
                    }
                    db.close();
                    String successMessage = successDbUpdate? getResources().getString(R.string.text_migrate_successful_db):getResources().getString(R.string.text_migrate_unsuccessful_db);
                    return new MigrationResult(pathInfo.getPath(),false,successMessage+" "+getResources().getString(R.string.text_new_uri)+" "+uriPath+" "
                            +getResources().getString(R.string.text_unable_read_uri)
                            +" "+file.getAbsolutePath(),pathInfo.getSource().name());
                }
                result = transferData(file, pathInfo);
            }
        }
        // Paths with "/1" are never rewritten; a missing or unreadable file is simply reported as
        // a failure.
        if(data.contains("/1")){
            if(!file.exists()){
                return new MigrationResult(file.getAbsolutePath(),false,getResources().getString(R.string.text_uri_not_exists)+" "+file.getAbsolutePath(),pathInfo.getSource().name());
            }
            else{
                if(!file.canRead()){
                    return new MigrationResult(file.getAbsolutePath(),false,getResources().getString(R.string.text_unable_read_uri)+" "+file.getAbsolutePath(),pathInfo.getSource().name());
                }
                result = transferData(file, pathInfo);
            }
        }
        // Neither fragment present, for example "/sdcard/Pictures/x.png": the item fails with the
        // unable-to-find message.
        if(result==null) result = new MigrationResult(file.getAbsolutePath(),false,getResources().getString(R.string.text_unable_find_uri)+" "+file.getAbsolutePath(),pathInfo.getSource().name());
        return result;
    }

    // Checking for Database Existence
    @Override
    public void checkDatabaseData() {
        // Runs on whichever thread calls the listener. It reads all three path lists only to total
        // their sizes.
        DatabaseHandler databaseHandler = DatabaseHandler.fromContext(this);
        String databasePath = databaseHandler.getDatabaseName();
        ArrayList<PathItem> thumbPaths = databaseHandler.getThumbPaths();
        ArrayList<PathItem> tempPaths = databaseHandler.getTemplateTempPaths();
        ArrayList<PathItem> stickerPaths = databaseHandler.getStickerPaths();
        int totalPathsCount = thumbPaths.size()+tempPaths.size()+stickerPaths.size();
        File file = new File(databasePath);
        // The message comes from dbCheckHandler, so handleMessage runs on the main looper even
        // though this method may not.
        Message message = dbCheckHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // True only when the database file exists and holds at least one path; either condition
        // false sends the user home.
        bundle.putBoolean("KEY",file.exists() && (totalPathsCount>0));
        message.setData(bundle);
        dbCheckHandler.sendMessage(message);
    }

    /**
     * Builds diagnostic text for the failure email from top-level DCIM entries whose path contains
     * a fixed folder-name fragment. For a matching directory it reports the item count of its
     * category1 subfolder if one exists, otherwise of the directory itself. When listing returns
     * null it reports readability instead.
     */
    private String getDcimFilesInfo(){
        StringBuilder resultBuilder = new StringBuilder();
        //Checking DCIM directory
        try {
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File[] dirFiles = dcimDir.listFiles();
            if(dirFiles!=null){
                for(File entry:dirFiles){
                    // Logs every DCIM entry, not just those that match.
                    Log.i("file1",""+entry.getAbsolutePath());
                    String filePath = entry.getAbsolutePath();
                    if(filePath.contains("Invitation Card Maker")){
                        File folder = new File(filePath);
                        if(folder.isDirectory()){
                            File categoryFolder = new File(filePath+File.separator+"category1");
                            if(categoryFolder.exists() && categoryFolder.isDirectory()){
                                File[] files = categoryFolder.listFiles();
                                if(files != null){
                                    int itemCount = files.length;
                                    resultBuilder.append(categoryFolder.getAbsolutePath()).append(" No. of Items ").append(itemCount).append("\n");
                                    continue;
                                }
                                resultBuilder.append(categoryFolder.getAbsolutePath()).append(" File Readable ").append(categoryFolder.canRead()).append("\n");
                                continue;
                            }
                            File[] files = folder.listFiles();
                            if(files != null){
                                int itemCount = files.length;
                                resultBuilder.append(filePath).append(" No. of Items ").append(itemCount).append("\n");
                                continue;
                            }
                            resultBuilder.append(filePath).append(" File Readable ").append(folder.canRead()).append("\n");
                            continue;
                        }
                        // A matching entry that is not a directory gets only a readability line.
                        resultBuilder.append(filePath).append(" File Readable ").append(folder.canRead()).append("\n");
                    }
                }
            }
        }
        catch (Exception | Error e){
            e.printStackTrace();
            // Errors are appended to the text, so the caller still gets a usable string.
            resultBuilder.append(" Error ").append(e.getMessage());
            ErrorLogger.logException(e,"Exception | Error: getDCIMFilesInfo()");
        }
        return resultBuilder.toString();
    }

    // Notify results after response of permission is received from user
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 starts migration only if media permission is now held; otherwise it
        // falls through and, not matching activityRequestCode, does nothing.
        if(requestCode == 101){
            if(PermissionUtils.hasPermissions(SplashActivity.this, PermissionUtils.PermissionType.MEDIA)){
                new SplashActivity.MigrationTask().execute();
                return;
            }
        }
        // Returning from the mail app, whatever its result, opens the home screen.
        if(requestCode==activityRequestCode)
            openHomeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Execute a block of code based on the current Android version.
        Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorSplashStatusBar));
        // On API 35 and later the window is drawn edge to edge with visible bars. The false
        // light-appearance flags give light bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorSplashStatusBar));

            WindowInsetsControllerCompat windowInsetsControllerCompat =
                    new WindowInsetsControllerCompat(window, window.getDecorView());

            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            windowInsetsControllerCompat.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            windowInsetsControllerCompat.setAppearanceLightStatusBars(false);
            windowInsetsControllerCompat.setAppearanceLightNavigationBars(false);
        } else {
            // requestWindowFeature has to be called before setContentView, which is why this
            // branch runs first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_splash);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Pads the main layout by the system bar insets, so content drawn edge to edge is not
            // hidden under the bars.
            EdgeToEdgeUtils.applyInsets(findViewById(R.id.llMainLayout), 15);
        }

        loadingLayout = findViewById(R.id.ll_loading);
        statusText = findViewById(R.id.tv_status);

        Typeface font = AppUtils.getTextTypeface(SplashActivity.this);
        ((TextView)findViewById(R.id.tvAppName)).setTypeface(font);
        ((TextView)findViewById(R.id.tvLibrary)).setTypeface(font);
        ((TextView)findViewById(R.id.tvVersion)).setText(String.format("V%s", "2.2.1"));
        Size screenSize = ScreenMetrics.getScreenSize(this);
        // Screen size is stored in static AppUtils fields for use beyond this activity; the height
        // is reduced by 105 dp converted to pixels.
        AppUtils.screenWidth = screenSize.getWidth();
        AppUtils.screenHeight = screenSize.getHeight() - DeviceUtils.dpToPx(this,105.0F);

        final SplashActivity activity = this;
        // registerForActivityResult must be called before the activity is STARTED, so the launcher
        // is set up here in onCreate. The callback starts migration if media permission is now
        // held; otherwise it shows the permission dialog again.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            if(PermissionUtils.hasPermissions(activity,PermissionUtils.PermissionType.MEDIA)){
                // grant all
                new SplashActivity.MigrationTask().execute();
            }
            else{
                PermissionUtils.showPermissionDialog(activity, getResources().getString(R.string.app_name),permissionAsked,
                        PermissionUtils.PermissionType.MEDIA,permissionLauncher);
            }
            // Reset after each result, so the next dialog call receives false.
            permissionAsked=false;
        });

        // Bound to the main looper so UI and permission work run on the main thread. The animation
        // is stopped first, because every branch either replaces the spinner or shows a dialog.
        dbCheckHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(loadingAnimation!=null)
                    loadingAnimation.stop();

                if(msg.getData().getBoolean("KEY")){
                    if(PermissionUtils.hasPermissions(activity, PermissionUtils.PermissionType.MEDIA)){
                        new SplashActivity.MigrationTask().execute();
                    }
                    else{
                        // When a rationale should be shown, the explanation dialog is shown;
                        // otherwise permission is requested straight away through the launcher.
                        if(PermissionUtils.shouldShowRationale(activity,PermissionUtils.PermissionType.MEDIA)){
                            PermissionUtils.showPermissionDialog(activity, getResources().getString(R.string.app_name),permissionAsked,
                                    PermissionUtils.PermissionType.MEDIA,permissionLauncher);
                        }
                        else{
                            PermissionUtils.requestPermissions(permissionLauncher, PermissionUtils.PermissionType.MEDIA);
                        }
                    }
                }
                else{
                    openHomeActivity();
                }
            }
        };

        // Called last, so the launcher and handler exist before the thread can post a result.
        startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Insets are applied again on resume and when focus returns, since the window can change
        // while the activity is paused.
        applyWindowInsets();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyWindowInsets();
    }

    private void applyWindowInsets(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeUtils.reapplyInsets(findViewById(R.id.llMainLayout));
        }
    }

    /**
     * Title and subTitle are shown in the dialog; emailTitle and emailDetail are used only in the
     * body of the mail.
     */
    private void showInfoDialog(final String title, final String subTitle, final String emailTitle, final String emailDetail){
        // Each OK tap, cancel or mail result leads to openHomeActivity.
        final Dialog dialog =new Dialog(SplashActivity.this,android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelling with back or an outside touch opens the home screen, as OK does.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(d -> openHomeActivity());
        dialog.setContentView(R.layout.dialog_info);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtSubTitle = dialog.findViewById(R.id.txtSubTitle);
        txtSubTitle.setText(subTitle);
        //Cancel Button
        Button cancelBtn = dialog.findViewById(R.id.close);
        cancelBtn.setText(getResources().getString(R.string.text_ok));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openHomeActivity();
            }
        });
        //Next Button
        Button nextBtn = dialog.findViewById(R.id.next);
        nextBtn.setText(getResources().getString(R.string.text_send_mail));
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the recipient
                // is given through EXTRA_EMAIL rather than in the URI.
                Intent intent=new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getResources().getString(R.string.email_id) });
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) +" V2.2.1 15");
                intent.putExtra(Intent.EXTRA_TEXT,emailTitle
                        + "\n\n"
                        + emailDetail
                        + "\n\n"
                        + getResources().getString(R.string.msg_feedback)
                        +"\n"
                        + DeviceUtils.getDeviceInfo(SplashActivity.this)
                );
                // With no app to handle mailto, the failure is logged and the home screen opens.
                try {
                    // Started for a result so that onActivityResult can open the home screen when
                    // the user comes back from the mail app.
                    startActivityForResult(intent,activityRequestCode);
                } catch (ActivityNotFoundException e) {
                    ErrorLogger.logException(e,"android.content.ActivityNotFoundException: showInfoDialog");
                    openHomeActivity();
                }
            }
        });
        dialog.show();
    }

    private void openHomeActivity(){
        // Brings the spinner back, so the splash delay shows loading rather than the status text.
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        // A DatabaseHandler is opened on the application context and closed a few lines later,
        // before the delay starts.
        DatabaseHandler db = DatabaseHandler.fromContext(getApplicationContext());
        ImageView loading = findViewById(R.id.ivItemLoading);
        AnimationDrawable loadingAnim = (AnimationDrawable) loading.getDrawable();
        loadingAnim.start();
        db.close();
        // Taking some time to load Splash screen
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingAnim.stop();
                Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(i);
                // Finishing removes the splash screen from the back stack, so Back from
                // HomeActivity does not return here.
                SplashActivity.this.finish();
            }
        }, splashDelay);
    }
}
