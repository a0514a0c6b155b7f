/*
 * Search screen that collects a permit, license and pin number, plus optional street fields,
 * checks the pin against the backend and then opens ActivityPermitInspection with the matching
 * records. Backend work is chained through CommunicationModule callbacks: each request reports a
 * task id to onTaskComplete, which starts the next step, in the order login, TASK_IVRUSERNUMBER,
 * TASK_PERMIT_RECORD, then inspection loads. Search values are handed on through ActivityHome's
 * static fields and Common's statics rather than through the intent. An AppSecret fetched at start
 * drives a notice popup that can hold back searching, and a Play in-app update check runs on
 * launch.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;
import com.cytario.allencountyinspectionrequest.datastructures.PermitManager;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivitySearch extends Activity implements Task{

    private RelativeLayout relativeLayoutSearch;
    private EditText editTextStreetNo;
    private EditText editTextStreetName;
    private EditText editTextLicenseNumber;
    private EditText editTextPermitNumber;
    private EditText editTextPinNumber;
    private TextView textViewSuffix;
    private TextView textViewEnvironment;
    private Button buttonBuilding;
    private Button buttonPlanning;
    private ProgressDialog progressDialog;
    /**
     * Shared by every backend call; each call is given this activity as the Task whose
     * onTaskComplete receives the task id.
     */
    CommunicationModule cm;
    /**
     * Filled in by cm.getSecrets from onCreate; its dates, title, message, blocking flags and
     * versionCheck decide what shouldDisplayPopUp returns.
     */
    AppSecret appSecret;
    private TextView textViewVersion;

    AppUpdateManager appUpdateManager;
    /**
     * Must match the check in onActivityResult for the result of the immediate update flow to be
     * recognised.
     */
    private int APP_UPDATE_REQUEST_CODE = 100;
    private String TAG = "ActivitySearch.class";
    /**
     * Set each time shouldDisplayPopUp runs and read there for versionName.
     */
    PackageInfo info = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set and before any backend request is made.
        Common.initializeLanguageURL();
        setContentView(R.layout.activity_search);
        cm = new CommunicationModule();
        appSecret = new AppSecret();
        // Runs asynchronously; the result arrives in onTaskComplete as TASK_APP_SECRETS, which may
        // show the notice popup. progressDialog has not been created yet at this point.
        cm.getSecrets(appSecret, this, this, Constants.TASK_APP_SECRETS, progressDialog);

        getActionBar().setTitle(getString(R.string.txt_title_app));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initialization();
        // Common.initialize runs before deSerializeUserDetails; userDetail is then cleared, so
        // validateAndLogin starts with the agency login branch.
        Common.initialize(this);
        Common.deSerializeUserDetails();
        Common.userDetail = null;
        // Starts the Play update check; the listener registered there is removed in onDestroy.
        checkForUpdate();
    }

    //initialization of views
    private void initialization() {
        textViewEnvironment = findViewById(R.id.text_view_environment);
        editTextStreetNo = findViewById(R.id.editTextStreetNo);
        editTextStreetName = findViewById(R.id.editTextStreetName);
        editTextLicenseNumber = findViewById(R.id.editTextLicNumber);
        editTextPermitNumber = findViewById(R.id.editTextPermitNumber);
        addFormatterToEditTextPermitView();
        editTextPinNumber = findViewById(R.id.editTextPinNumber);
        relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);

        textViewSuffix = findViewById(R.id.textViewSuffix);
        textViewSuffix.setOnClickListener(clickListener);
        relativeLayoutSearch.setOnClickListener(clickListener);

        buttonBuilding = findViewById(R.id.buttonBuilding);
        buttonBuilding.setOnClickListener(clickListener);
        buttonPlanning = findViewById(R.id.buttonPlanning);
        buttonPlanning.setOnClickListener(clickListener);

        // The environment label is shown only outside PROD, with the environment name appended to
        // the string resource.
        if (!Constants.ACCELA_ENVIRONMENT.equals("PROD")){
            textViewEnvironment.setVisibility(View.VISIBLE);
            textViewEnvironment.setText(getString(R.string.text_environment)+ Constants.ACCELA_ENVIRONMENT);
        }
        textViewVersion =findViewById(R.id.textViewVersion);
        // If the package lookup throws, the exception is ignored and the version text keeps its
        // layout value.
        try{
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textViewVersion.setText("Version: "+versionName);
        }catch(Exception e){

        }

        // Restores the Building/Planning toggle from Common.buttonTypeText, which is static and
        // outlives this activity.
        loadModuleTypeView();
    }

    private void addFormatterToEditTextPermitView(){
        editTextPermitNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // At 9 characters every key event is consumed and none reaches the field, so this
                // acts as the length cap.
                if (editTextPermitNumber.length() == 9){
                    return true;
                }
                // On key up, once the text is exactly two characters a hyphen is appended and the
                // cursor moved to the end, so typing 1 then 2 shows 12-.
                if (event.getAction() == KeyEvent.ACTION_UP){
                    if (editTextPermitNumber.getText().toString().length() == 2){
                        editTextPermitNumber.setText(editTextPermitNumber.getText().toString()+"-");
                        editTextPermitNumber.setSelection(editTextPermitNumber.getText().length());
                    }
                }
                return false;
            }
        });
    }

    public static int keyDel;
    private void loadModuleTypeView(){
        // Only the exact text Building selects the left button; any other value, including Fire
        // set by the Planning button, selects the right one.
        if (Common.buttonTypeText.equals("Building") ){
            buttonBuilding.setBackgroundResource(R.drawable.buttonselectedleft);
            buttonBuilding.setTextColor(getResources().getColor(R.color.buttonWhite));


            buttonPlanning.setBackgroundResource(R.drawable.buttonnormalright);
            buttonPlanning.setTextColor(getResources().getColor(R.color.color_biege));

        }else {
            buttonBuilding.setBackgroundResource(R.drawable.buttonnormalleft);
            buttonBuilding.setTextColor(getResources().getColor(R.color.color_biege));

            buttonPlanning.setBackgroundResource(R.drawable.buttonselectedright);
            buttonPlanning.setTextColor(getResources().getColor(R.color.buttonWhite));
        }
    }

    //click listener for all views and buttons in the activity window
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One handler serves four views, branching on the view id: the suffix picker, the
            // search area and the two module buttons.
            if(v.getId()==R.id.textViewSuffix){

                // Hides the keyboard before the picker opens; if nothing has focus,
                // getCurrentFocus returns null and the resulting exception is caught and printed.
                try{
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ActivitySearch.this.getCurrentFocus().getWindowToken(), 0);
                }catch (Exception e){
                    e.printStackTrace();
                }

                final String[] streetSuffix = new String[] { "Select Street Type",

                        "AVE", "BLVD", "CIR", "CT", "DR", "HWY", "LN", "PKWY", "PL", "PLZ", "RD", "SQ", "ST", "TER", "TPKE", "TRL", "WAY"};

                final String[] searchStreetSuffix = new String[]{ "Select Street Type",

                        "AV", "BL", "BLK-AV", "BLK-BL", "BLK-CI", "BLK-CT", "BLK-DR", "BLK-EX",
                        "BLK-FR", "BLK-GR", "BLK-LN", "BLK-ML", "BLK-PL", "BLK-RD", "BLK-RP", "BLK-RW", "BLK-ST", "BLK-TR", "BLK-WK", "BLK-WY",
                        "BLOCK", "CI", "CIR", "CT", "DR", "EX", "EXPY", "FR", "FWY", "GR", "LN", "ML", "PL", "RD", "RP", "RW", "ST", "STR",
                        "TER", "TR", "WK", "WY"

                };

                // Index of the current suffix in the list, compared ignoring case; it stays 0, the
                // placeholder entry, when the field is empty or holds a value not in the list.
                int find=0;
                for(int i=0;i<searchStreetSuffix.length;i++){
                    if(searchStreetSuffix[i].equalsIgnoreCase(textViewSuffix.getText().toString())){
                        find=i;
                        break;
                    }
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySearch.this);
                builder.setTitle("Select Street Type");
                // Only searchStreetSuffix feeds the dialog. Picking the placeholder clears the
                // field, so an empty suffix goes to the search.
                builder.setSingleChoiceItems(searchStreetSuffix, find, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(searchStreetSuffix[which].equalsIgnoreCase("Select Street Type")){
                            textViewSuffix.setText("");
                        }else{
                            textViewSuffix.setText(searchStreetSuffix[which]);
                        }
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
            }else if (v.getId() == R.id.relativeLayoutSearch){
                // With true, shouldDisplayPopUp skips its own non-blocking version alert; a true
                // result here means a blocking notice, so the popup is shown and no search starts.
                if(shouldDisplayPopUp(true)) {
                    displayAlertDialog(appSecret.getTitle() , appSecret.getMessage() , getString(R.string.txt_msg_ok));
                }else{


                    // Cleared so a value left from an earlier search is not compared with the new
                    // pin in onTaskComplete.
                    Common.ivrUserNumber = "";
                    Common.searchScreenLicenseNumber = "";
                    if (validateSearchText()) {
                        // Indeterminate and not cancelable; it is passed to each backend call and
                        // dismissed in onTaskComplete when the pin check fails or the permit
                        // records arrive.
                        progressDialog = ProgressDialog.show(ActivitySearch.this, getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);
                        validateAndLogin();
                    }
                }

            }else if (v.getId() == R.id.buttonBuilding){
                buttonBuilding.setBackgroundResource(R.drawable.buttonselectedleft);
                buttonBuilding.setTextColor(getResources().getColor(R.color.buttonWhite));

                buttonPlanning.setBackgroundResource(R.drawable.buttonnormalright);
                buttonPlanning.setTextColor(getResources().getColor(R.color.color_biege));
                // Building and Fire are the two values this toggle stores; the value is sent as
                // the module type in loadPermitRecordsFromBackend.
                Common.buttonTypeText = "Building";

            }else if (v.getId() == R.id.buttonPlanning){
                buttonBuilding.setBackgroundResource(R.drawable.buttonnormalleft);
                buttonBuilding.setTextColor(getResources().getColor(R.color.color_biege));

                buttonPlanning.setBackgroundResource(R.drawable.buttonselectedright);
                buttonPlanning.setTextColor(getResources().getColor(R.color.buttonWhite));
                // The Planning button stores Fire, not Planning.
                Common.buttonTypeText = "Fire";
            }
        }
    };


    //when we need to validate the search text
    private boolean validateSearchText() {
        // Clears every shared search field first so nothing from a previous search survives; on a
        // false return some of them may already hold the new input.
        ActivityHome.strLicenseNumber="";
        ActivityHome.strPermitNumber="";
        ActivityHome.strPinNumber="";
        ActivityHome.strStreetName="";
        ActivityHome.strStreetNo="";
        ActivityHome.strStreetSuffix="";
        ActivityHome.strValue="";

        if(editTextPermitNumber.getText().toString().trim().length()>0){
            ActivityHome.strPermitNumber=editTextPermitNumber.getText().toString();
            // Spaces are removed only when Common.isWhiteSpace reports some, and the cleaned text
            // is written back to the field.
            if(Common.isWhiteSpace(ActivityHome.strPermitNumber)){
                ActivityHome.strPermitNumber=ActivityHome.strPermitNumber.replace(" ", "");
                editTextPermitNumber.setText(ActivityHome.strPermitNumber);
            }
        }
        // Permit number is required. Without a hyphen and with at least two characters, one is
        // inserted at index 2, so 12345 becomes 12-345, and the field is re-read just after.
        if(editTextPermitNumber.getText().toString().trim().length()<=0){
            displayAlert("Please specify permit number.");
            return false;
        }else if (!editTextPermitNumber.getText().toString().contains("-")
                && editTextPermitNumber.getText().toString().length() >= 2){
            StringBuilder tempString = new StringBuilder(editTextPermitNumber.getText().toString());
            tempString.insert(2, '-');
            editTextPermitNumber.setText(tempString.toString());
        }

        // Street number, name and suffix are optional and copied as entered (number and name
        // trimmed), so empty values pass through as empty strings.
        ActivityHome.strPermitNumber = editTextPermitNumber.getText().toString();
        ActivityHome.strStreetNo = editTextStreetNo.getText().toString().trim();
        ActivityHome.strStreetName = editTextStreetName.getText().toString().trim();
        ActivityHome.strStreetSuffix = textViewSuffix.getText().toString();

        if(editTextLicenseNumber.getText().toString().trim().length()>0){
            ActivityHome.strLicenseNumber=editTextLicenseNumber.getText().toString();
            if(Common.isWhiteSpace(ActivityHome.strLicenseNumber)){
                ActivityHome.strLicenseNumber=ActivityHome.strLicenseNumber.replace(" ", "");
                editTextLicenseNumber.setText(ActivityHome.strLicenseNumber);
            }
        }
        // License number is required.
        if(editTextLicenseNumber.getText().toString().trim().length()<=0){
            displayAlert("Please specify license number.");
            return false;
        }

        if(editTextPinNumber.getText().toString().length()> 0){
            ActivityHome.strPinNumber=editTextPinNumber.getText().toString();
            if(Common.isWhiteSpace(ActivityHome.strPinNumber)){
                ActivityHome.strPinNumber=ActivityHome.strPinNumber.replace(" ", "");
                editTextPinNumber.setText(ActivityHome.strPinNumber);
            }
        }
        // Pin is required; its check uses the raw length rather than the trimmed one used for
        // permit and license.
        if(editTextPinNumber.getText().toString().length() <= 0){
            displayAlert("Please specify pin number.");
            return false;
        }

        return true;
    }

    //when we call the webservices to get the ivrusernumber
    private void validateAndLogin(){
        // With user details present it goes straight to the license and pin lookup
        // (TASK_IVRUSERNUMBER); otherwise it logs in first, and onTaskComplete sends TASK_LOGIN
        // back here to take this branch again.
        if(Common.userDetail!=null){
            cm.getProfessionalsToVerifyLicenseNumberAndIvrUserNumber(ActivitySearch.this, this, Constants.TASK_IVRUSERNUMBER, editTextLicenseNumber.getText().toString(), progressDialog);
        }else{
            cm.loadAgencyLogin(ActivitySearch.this, this, Constants.TASK_LOGIN, progressDialog);
        }
    }

    //normal method for displaying the alert.
    private void displayAlert(String message) {
        // Cancelable message dialog used for validation and pin errors, unlike displayAlertDialog,
        // which only its button can close.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up button closes this screen; false is returned for every item, including
        // home.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    //interface overridden method called when a background task completes
    @Override
    public void onTaskComplete(int taskId) {
        if(taskId==Constants.TASK_LOGIN){
            validateAndLogin();
        }else if(taskId == Constants.TASK_APP_SECRETS){
            // Called with false, so a non-blocking version notice is shown inside
            // shouldDisplayPopUp; a true result shows the general notice once the secrets have
            // loaded.
            if(shouldDisplayPopUp(false)){
                displayAlertDialog(appSecret.getTitle() , appSecret.getMessage() , getString(R.string.txt_msg_ok));
            }
        }else if(taskId == Constants.TASK_PERMIT_RECORD){
            FragmentInspection.inspectionCounter = 0;
            Common.loadInspectionsFromRecordId(ActivitySearch.this, this, 0);
            progressDialog.dismiss();
            startActivity(new Intent(ActivitySearch.this , ActivityPermitInspection.class));
        }else if(taskId == Constants.TASK_ADDRESS_RECORDID){
            FragmentInspection.inspectionCounter = 0;
            Common.loadInspectionsFromRecordId(ActivitySearch.this, this, 0);
            progressDialog.dismiss();
            startActivity(new Intent(ActivitySearch.this , ActivityPermitInspection.class));
        }else if(taskId == Constants.TASK_INSPECTION){

            // Each TASK_INSPECTION marks the permit at inspectionCounter as no longer downloading
            // and advances the counter, so after a reset to 0 the first completion marks permit 0
            // and moves the counter to 1; the inspection fragment is told only when it exists.
            if(FragmentPermit.permitManager!=null && FragmentPermit.permitManager.getSize()>0){
                FragmentPermit.permitManager.getPermitAt(FragmentInspection.inspectionCounter).setDownloading(false);
                FragmentInspection.inspectionCounter+=1;
                if(ActivityPermitInspection.fragmentInspection != null){
                    ActivityPermitInspection.fragmentInspection.onTaskComplete(Constants.TASK_INSPECTION_DOWNLOADED);
                }
            }
        }else if(taskId == Constants.TASK_IVRUSERNUMBER){
            // Common.ivrUserNumber, filled by the license lookup, must equal the entered pin
            // ignoring case; otherwise the progress dialog closes and the search stops.
            if(!Common.ivrUserNumber.equalsIgnoreCase(editTextPinNumber.getText().toString())){
                progressDialog.dismiss();
                displayAlert("Please check your license number and pin number");
                return;
            }

            // A non-blank license number from the lookup replaces the one typed in.
            if(!Common.searchScreenLicenseNumber.trim().equals("")){
                ActivityHome.strLicenseNumber = Common.searchScreenLicenseNumber;
            }

            // Fresh managers and zeroed paging and counter before the permit request, so results
            // of an earlier search are not mixed in.
            FragmentPermit.permitManager = new PermitManager();
            FragmentInspection.inspectionManagerDisplay = new InspectionManager();
            Common.PAGE_OFFSET = 0;
            FragmentInspection.inspectionCounter = 0;
            cm.loadPermitRecordsFromBackend(ActivitySearch.this, this, Constants.TASK_PERMIT_RECORD,
                    ActivityHome.strLicenseNumber, ActivityHome.strPermitNumber, ActivityHome.strPinNumber,
                    ActivityHome.strStreetNo, ActivityHome.strStreetName, ActivityHome.strStreetSuffix, Common.buttonTypeText, progressDialog);
        }
    }

    //checks the app secret date range and version to decide whether the popup should be shown
    private boolean shouldDisplayPopUp(){
        boolean isTrue = true;
        try {
            info = getPackageManager().getPackageInfo(
                    this.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd" , Locale.US);
        Date startDate = null;
        Date endDate = null;
        try {
            if (appSecret.getStartDate() != null && !appSecret.getStartDate().isEmpty()) {
                startDate = dateFormat.parse(appSecret.getStartDate());
            } else {
                startDate = null;
            }

            if (appSecret.getEndDate() != null && !appSecret.getEndDate().isEmpty()) {
                endDate = dateFormat.parse(appSecret.getEndDate());
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        if(appSecret.getStartDate() != null && appSecret.getEndDate() == null &&
                !(new Date()).equals(startDate) &&
                !(new Date()).after(startDate))
        {
            return false;
        }

        else if (appSecret.getEndDate() != null && appSecret.getStartDate() == null &&
                !(new Date()).before(endDate) &&
                !(new Date()).equals(endDate))
        {
            return false;
        } else if (
                appSecret.getStartDate() != null && appSecret.getEndDate() != null &&
                        !(new Date()).equals(startDate) && !(new Date()).equals(endDate)
                        && (!((new Date()).after(startDate)) || !((new Date()).before(endDate))))
        {
            return false;
        }
        else if (appSecret.getVersionCheck() != 0 && !(Double.parseDouble(info.versionName) < appSecret.getVersionCheck())) {
            return false;
        }
        return isTrue;
    }

    private boolean shouldDisplayPopUp(Boolean shouldDisplayInVersionCheck){
        boolean isTrue = true;
        try {
            info = getPackageManager().getPackageInfo(
                    this.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd" , Locale.US);
        Date startDate = null;
        Date endDate = null;
        Date todaysDate = null ;
        try {
            // Formatting and re-parsing drops the time of day, so today compares equal to a start
            // or end date on the same day.
            todaysDate = dateFormat.parse(dateFormat.format(new Date()));

            // A bound that hasValidDate rejects, or that fails to parse, stays null and is treated
            // as open.
            if (appSecret.hasValidDate(appSecret.getStartDate())) {
                startDate = dateFormat.parse(appSecret.getStartDate());
            } else {
                startDate = null;
            }

            if (appSecret.hasValidDate(appSecret.getEndDate())) {
                endDate = dateFormat.parse(appSecret.getEndDate());
            } else endDate = null;

        }catch(ParseException e){
            e.printStackTrace();
        }

        // Without both a title and a message there is nothing to show.
        if(appSecret.getTitle().equals("") || appSecret.getMessage().equals("")){
            return false;
        }

        else if(startDate != null && endDate == null &&
                !todaysDate.equals(startDate) &&
                !todaysDate.after(startDate))
        {
            // Only a start date: before it the popup is off; on or after it the checks continue.
            return false;
        }

        else if (endDate != null && startDate == null &&
                !todaysDate.before(endDate) &&
                !todaysDate.equals(endDate))
        {
            // Only an end date: after it the popup is off; on or before it the checks continue.
            return false;
        } else if (
                startDate != null && endDate != null &&
                        !todaysDate.equals(startDate) && !todaysDate.equals(endDate)
                        && (!(todaysDate.after(startDate)) || !(todaysDate.before(endDate))))
        {
            // Both dates: the window includes both ends, so only a day before the start or after
            // the end turns the popup off.
            return false;
        }

        else if (appSecret.isBlockingCall() ) {
            // Inside the window a blocking notice applies ahead of any version rule.
            return true;
        }  else if(appSecret.getVersionCheck() != 0){
            // A versionCheck of 0 means no version rule, and the method falls through to true.
            // Otherwise the notice applies only when versionCheck is greater than the installed
            // versionName read as a double, so 2.0 against 1.5 qualifies and 1.5 against 1.5 does
            // not.
            if( appSecret.getVersionCheck() > Double.parseDouble(info.versionName)){
                // A blocking version rule returns true so the caller shows the popup; a
                // non-blocking one shows its alert here only when called with false, from the
                // secrets load, and returns false so searching goes ahead.
                if(appSecret.isBlockingCallVersionCheck()){
                    return true;
                }
                else {
                    if(!shouldDisplayInVersionCheck) {
                        displayAlertDialog(appSecret.getTitle() , appSecret.getMessage() , getString(R.string.txt_msg_ok));
                    }
                    return false;
                }
            } else{
                return false;
            }
        }

        return isTrue;
    }

    private void checkForUpdate(){
        // The listener is registered before the info task resolves, so a download that finishes
        // later still brings up the install prompt.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        com.google.android.play.core.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateManager.registerListener(installStateUpdatedListener);

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {

                Log.e("onSuccess", "gpVersion:" + appUpdateInfo.availableVersionCode());

                // An available update starts the immediate flow, whose result returns to
                // onActivityResult under APP_UPDATE_REQUEST_CODE; an update already downloaded
                // gets the install prompt instead.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, ActivitySearch.this, APP_UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    popupDialogForCompleteUpdate();
                } else {
                    Log.e(TAG, "checkForAppUpdateAvailability: something else");
                }
            }
        });
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("onFailure", e.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_UPDATE_REQUEST_CODE) {
            // A failed or cancelled flow is only logged; the screen stays usable.
            if (resultCode != RESULT_OK) {

                Log.e("onActivityResult", "Update flow failed! Result code: " + resultCode);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in checkForUpdate, which runs in onCreate, so appUpdateManager
        // is set by now.
        appUpdateManager.unregisterListener(installStateUpdatedListener);
        super.onDestroy();
    }

    private void popupDialogForCompleteUpdate(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();

        alertDialog.setTitle("Update");
        alertDialog.setMessage("New app is ready!");
        // The only button completes the downloaded update.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (appUpdateManager != null) {
                    appUpdateManager.completeUpdate();
                }
            }
        });

        alertDialog.show();
    }

    InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            // DOWNLOADED prompts for install, INSTALLED removes this listener, and other states
            // are only logged.
            if (state.installStatus() == InstallStatus.DOWNLOADED){
                popupDialogForCompleteUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED){
                if (appUpdateManager != null){
                    appUpdateManager.unregisterListener(installStateUpdatedListener);
                }

            } else {
                Log.i(TAG, "InstallStateUpdatedListener: state: " + state.installStatus());
            }
        }
    };

    private void displayAlertDialog(String title, String message, String buttonText){
        // Not cancelable: back presses and outside taps do not close it, only the button does.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
