/*
 * Serves as the home screen: the user picks Building or Fire and types a search value, then a
 * chain of backend tasks loads permits and their inspections. Pressing Enter in the field runs
 * validateAndLogin, which logs in first when Common.userDetail is null. Each finished task calls
 * onTaskComplete, which starts the next step in order: login, permit records, then addresses by
 * record id, then inspections. One progress dialog spans the chain until the address step
 * finishes, and then ActivityPermitInspection opens.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;
import com.cytario.allencountyinspectionrequest.datastructures.PermitManager;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

public class ActivityHome extends Activity implements Task {

    private EditText editTextLicenseNumber;
    private RelativeLayout relativeLayoutSearch;
    private TextView textViewDesc;
    private Button buttonBuilding;
    private Button buttonPlanning;
    /**
     * Street number, name and suffix are sent with the permit search; this class never assigns
     * them.
     */
    public static String strStreetNo = "";
    public static String strStreetName = "";
    public static String strStreetSuffix = "";
    /**
     * The typed value with spaces removed, sent as the main term of the permit search.
     */
    public static String strValue = "";
    public static String strPinNumber = "";
    public static String strLicenseNumber = "";
    public static String strPermitNumber = "";

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(getString(R.string.txt_title_app));
        setContentView(R.layout.activity_home);
        initialization();
    }

    private void initialization() {

        relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);
        relativeLayoutSearch.setOnClickListener(clickListener);

        textViewDesc = findViewById(R.id.textViewdTwo);

        buttonBuilding = findViewById(R.id.buttonBuilding);
        buttonBuilding.setOnClickListener(clickListener);

        buttonPlanning = findViewById(R.id.buttonPlanning);
        buttonPlanning.setOnClickListener(clickListener);

        editTextLicenseNumber = findViewById(R.id.editTextLicenseNumber);
        editTextLicenseNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacts only to the key-down of Enter, so one press starts one search; the key-up
                // falls through and returns false.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

                    if (editTextLicenseNumber.getText().length() > 0) {
                        strValue = editTextLicenseNumber.getText().toString();

                        // When Common.isWhiteSpace reports whitespace, plain spaces are stripped
                        // and written back: "AB 123" becomes "AB123".
                        if (Common.isWhiteSpace(strValue)) {
                            strValue = strValue.replace(" ", "");
                            editTextLicenseNumber.setText(strValue);
                        }

                        //Display loading message.
                        progressDialog = ProgressDialog.show(ActivityHome.this, getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);

                        validateAndLogin();
                    } else {
                        displayAlert(getString(R.string.txt_msg_pleaseenterlicensenumber));
                    }
                    return true;
                }
                return false;
            }
        });

        loadModuleTypeView();
    }

    private void loadModuleTypeView() {
        // Any value other than "Building" highlights the right-hand button, which is the one that
        // sets "Fire".
        if (Common.buttonTypeText.equals("Building")) {
            buttonBuilding.setBackgroundResource(R.drawable.buttonselectedleft);
            buttonBuilding.setTextColor(getResources().getColor(R.color.buttonWhite));
            buttonPlanning.setBackgroundResource(R.drawable.buttonnormalright);
            buttonPlanning.setTextColor(getResources().getColor(R.color.buttonBlack));
        } else {
            buttonBuilding.setBackgroundResource(R.drawable.buttonnormalleft);
            buttonBuilding.setTextColor(getResources().getColor(R.color.buttonBlack));
            buttonPlanning.setBackgroundResource(R.drawable.buttonselectedright);
            buttonPlanning.setTextColor(getResources().getColor(R.color.buttonWhite));
        }
    }

    private void validateAndLogin() {
        CommunicationModule commModule = new CommunicationModule();

        // With no user yet, the login result comes back through onTaskComplete(TASK_LOGIN), which
        // calls this method again for the search.
        if (Common.userDetail == null) {
            commModule.loadAgencyLogin(this, this, Constants.TASK_LOGIN, progressDialog);
        } else {
            // Resets the shared permit and inspection holders, the page offset and the inspection
            // counter, so a new search starts from empty lists and index 0.
            FragmentPermit.permitManager = new PermitManager();
            FragmentInspection.inspectionManagerDisplay = new InspectionManager();
            Common.PAGE_OFFSET = 0;
            FragmentInspection.inspectionCounter = 0;
            commModule.loadPermitRecordsFromBackend(this, this, Constants.TASK_PERMIT_RECORD, strValue, "", "", strStreetNo, strStreetName, strStreetSuffix, Common.buttonTypeText, progressDialog);
        }
    }

    private void displayAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        builder.show();
    }


    @Override
    public void onTaskComplete(int result) {
        if (result == Constants.TASK_LOGIN) {
            validateAndLogin();
        } else if (result == Constants.TASK_PERMIT_RECORD) {
            // Uses the permit records just loaded to fetch addresses, reusing the same progress
            // dialog.
            Common.getRecordsAndLoadAddressFromBackend(this, this, progressDialog);
        } else if (result == Constants.TASK_ADDRESS_RECORDID) {
            // Starts the inspection download for the permit at index 0. The dialog is then
            // dismissed and the next screen opens without waiting for it.
            FragmentInspection.inspectionCounter = 0;
            Common.loadInspectionsFromRecordId(this, this, FragmentInspection.inspectionCounter);

            progressDialog.dismiss();
            Intent intent = new Intent(this, ActivityPermitInspection.class);
            startActivity(intent);
        }
        else if (result == Constants.TASK_INSPECTION) {
            // inspectionCounter indexes the permit whose inspections just arrived. It is marked
            // done and then advanced, so the next TASK_INSPECTION applies to the following permit.
            FragmentPermit.permitManager.getPermitAt(FragmentInspection.inspectionCounter).setDownloading(false);
            FragmentInspection.inspectionCounter++;

            // The fragment is told only if ActivityPermitInspection currently holds one.
            if (ActivityPermitInspection.fragmentInspection != null)
                ActivityPermitInspection.fragmentInspection.onTaskComplete(Constants.TASK_INSPECTION_DOWNLOADED);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.relativeLayoutSearch) {
                Intent intent = new Intent(ActivityHome.this, ActivitySearch.class);
                startActivityForResult(intent, Constants.ACTIVITY_SEARCH);
            } else if (v.getId() == R.id.buttonBuilding) {
                buttonBuilding.setBackgroundResource(R.drawable.buttonselectedleft);
                buttonBuilding.setTextColor(getResources().getColor(R.color.buttonWhite));
                buttonPlanning.setBackgroundResource(R.drawable.buttonnormalright);
                buttonPlanning.setTextColor(getResources().getColor(R.color.buttonBlack));
                // Common.buttonTypeText is the module type passed to the permit search: "Building"
                // here and "Fire" for the right-hand button.
                Common.buttonTypeText = "Building";
            } else if (v.getId() == R.id.buttonPlanning) {
                buttonBuilding.setBackgroundResource(R.drawable.buttonnormalleft);
                buttonBuilding.setTextColor(getResources().getColor(R.color.buttonBlack));
                buttonPlanning.setBackgroundResource(R.drawable.buttonselectedright);
                buttonPlanning.setTextColor(getResources().getColor(R.color.buttonWhite));
                Common.buttonTypeText = "Fire";
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ACTIVITY_SEARCH) {
            // Re-applies the button highlight on return from search, so it matches
            // Common.buttonTypeText as it stands then.
            loadModuleTypeView();
        }
    }
}
