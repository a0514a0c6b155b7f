/*
 * Fills one row per scheduled inspection from an InspectionManager, showing record and permit
 * numbers, type, address, inspector, contact and status. The schedule date is split into day,
 * month and year. getView hands the work to loadInspectionView, which inflates a new row and binds
 * the Inspection at that position. Three listeners from the caller are shared by all rows and
 * attached during that binding.
 */
package com.cytario.allencountyinspectionrequest.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.R;
import com.cytario.allencountyinspectionrequest.datastructures.Inspection;
import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;

/**
 * Rows for scheduled inspections. The cancel and reschedule buttons and, on a row with a schedule
 * date, the share icon get their listeners here; each listener finds the row through its tag.
 */
public class AdapterInspections extends ArrayAdapter<Inspection>{
	private InspectionManager inspectionManager;
	
	/**
	 * Supplied by the caller and attached to every row's reschedule, cancel and share controls;
	 * the adapter only stores them.
	 */
	private View.OnClickListener clickListenerReschedule;
	private View.OnClickListener clickListenerCancel;
	private View.OnClickListener clickListenerShare;

	
	public AdapterInspections(Context context, int textViewResourceId, InspectionManager inspectionManager, 
			View.OnClickListener clickListenerReschedule, View.OnClickListener clickListenerCancel, View.OnClickListener clickListenerShare) {
		super(context, textViewResourceId, inspectionManager.getInspectionList());
		this.inspectionManager = inspectionManager;
		
		this.clickListenerReschedule = clickListenerReschedule;
		this.clickListenerCancel = clickListenerCancel;
		this.clickListenerShare = clickListenerShare;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// If anything throws, the view passed in is returned, since the row is only assigned
			// after loadInspectionView returns.
			convertView = loadInspectionView(convertView, inflater, position);
		} catch (Exception e) {
		}
		return convertView;
	};
	
	/**
	 * Returns a newly inflated, fully bound row; the convertView argument is overwritten at once
	 * and never reused, and any exception propagates to getView.
	 */
	private View loadInspectionView(View convertView, LayoutInflater inflater, int position) {
		convertView = inflater.inflate(R.layout.row_inspection, null);
		
		Inspection inspection = inspectionManager.getInspectionAt(position);
		
		// Set the views displaying info
		TextView textViewStatus = convertView.findViewById(R.id.textViewStatus);
		Button buttonCancel = convertView.findViewById(R.id.buttonCancel);
		ImageView imageViewShare = convertView.findViewById(R.id.imageViewShare);
		
		TextView textViewInspectionNo = convertView.findViewById(R.id.textViewInspectionNo);
		TextView textViewInspectionType = convertView.findViewById(R.id.textViewInspection);
		TextView textViewPermitRecordNo = convertView.findViewById(R.id.textViewPermitRecordNo);
		TextView textViewPermitAddress = convertView.findViewById(R.id.textViewPermitAddress);
		TextView textViewInspectorName = convertView.findViewById(R.id.textViewPermitInspectorName);
		// The view with id textViewAMPM receives the contact text, not a time.
		TextView textViewContact = convertView.findViewById(R.id.textViewAMPM);
		TextView textViewInspectionDateNo = convertView.findViewById(R.id.textViewDateNo);
		TextView textViewInspectionDateMonth = convertView.findViewById(R.id.textViewDateMonth);
		TextView textViewInspectionDateYear = convertView.findViewById(R.id.textViewDateYear);
		
		// Set the text on the views
		if (inspection.getScheduleDate().equalsIgnoreCase("")) {
			// Reached when getScheduleDate() is empty. The date fields are blanked, and the share
			// icon loses its listener and is made INVISIBLE, which keeps its space so the row
			// layout does not shift.
			textViewInspectionDateNo.setText("");
			textViewInspectionDateMonth.setText("");
			textViewInspectionDateYear.setText("");
			
			imageViewShare.setOnClickListener(null);
			// The tag is still set although the icon cannot be clicked, so every share icon
			// carries its position.
			imageViewShare.setTag(position);
			imageViewShare.setVisibility(View.INVISIBLE);
		} else {
			textViewInspectionDateNo.setText(inspection.getScheduleDateDay());
			textViewInspectionDateMonth.setText(inspection.getScheduleDateMonth());
			textViewInspectionDateYear.setText(inspection.getScheduleDateYear());

			// With a date present the share listener is attached, and it reads the row index from
			// this tag.
			imageViewShare.setOnClickListener(clickListenerShare);
			imageViewShare.setTag(position);
		}
		
		textViewStatus.setText(inspection.getStatus());
		
		textViewInspectionNo.setText(inspection.getRecordId());
		textViewInspectionType.setText(inspection.getTypeDisplay());
		textViewPermitRecordNo.setText(inspection.getCustomId());
		textViewPermitAddress.setText(inspection.getAddress());
		
		// Blanked first; the inspector's display name is written only when it differs, ignoring
		// case, from one fixed excluded name.
		textViewInspectorName.setText("");
		if (!inspection.getInspectordisplay().equalsIgnoreCase("Pat Sample"))
			textViewInspectorName.setText(inspection.getInspectordisplay());
		
		// The contact is shown below the inspector as first name and phone joined by a comma, e.g.
		// "Ann,555-0100". With only one part present the comma remains, as in ",555-0100".
		textViewContact.setText(inspection.getContactFirstName() + "," + inspection.getContactPhoneNumber());
		// Only when both parts are empty is the joined text replaced by a placeholder, so a lone
		// comma never shows.
		if (inspection.getContactFirstName().equalsIgnoreCase("") && inspection.getContactPhoneNumber().equalsIgnoreCase("")) {
			textViewContact.setText("(No contact number)");
		}
		
		buttonCancel.setOnClickListener(clickListenerCancel);
		// The tag is the list position, not the inspection itself, so the listeners must look the
		// inspection up in the same list order the manager uses.
		buttonCancel.setTag(position);

		Button buttonReschedule = convertView.findViewById(R.id.buttonReschedule);
		buttonReschedule.setOnClickListener(clickListenerReschedule);
		buttonReschedule.setTag(position);
		
		return convertView;
	}
}
