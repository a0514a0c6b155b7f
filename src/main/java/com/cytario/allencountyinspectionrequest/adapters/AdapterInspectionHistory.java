/*
 * Builds one row per past inspection held by an InspectionManager: type name, inspector, status,
 * optional comments, and the schedule date split into day, month and year fields. Each call
 * inflates a fresh row and fills it top to bottom from the Inspection at that position. If any
 * getter throws, the exception is caught and the row is returned with whatever fields were filled
 * before it.
 */
package com.cytario.allencountyinspectionrequest.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.R;
import com.cytario.allencountyinspectionrequest.datastructures.Inspection;
import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;

public class AdapterInspectionHistory extends ArrayAdapter<Inspection> {
	private InspectionManager inspectionManager;
	
	public AdapterInspectionHistory(Context context, int textViewResourceId, InspectionManager inspectionManager) {
		super(context, textViewResourceId, inspectionManager.getInspectionList());
		this.inspectionManager = inspectionManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.row_inspection_history, null);
			
			Inspection inspection = inspectionManager.getInspectionAt(position);
			
			// Set inspection type name
			TextView textView = convertView.findViewById(R.id.textViewInspectionType);
			textView.setText(inspection.getName());

			// Set inspector name
			textView = convertView.findViewById(R.id.textViewInspectorName);
			// Cleared first, so the field stays blank when the inspector matches the one excluded
			// fixed name, compared ignoring case.
			textView.setText("");
			if (!inspection.getInspectordisplay().equalsIgnoreCase("Pat Sample"))
				textView.setText(inspection.getInspectordisplay());
			
			// Set status
			textView = convertView.findViewById(R.id.textViewStatus);
			textView.setText(inspection.getStatus());
			
			// Set comments
			textView = convertView.findViewById(R.id.textViewComments);
			TextView textView2 = convertView.findViewById(R.id.tvComments);

			// Only the exact, case-sensitive text "N/A" hides both the comment text and its
			// heading; any other value, including an empty one, shows them.
			if (inspection.getComments().equals("N/A")) {
				textView.setVisibility(View.GONE);
				textView2.setVisibility(View.GONE);
			} else {
				// The heading is upper-cased from its layout text, and since the row is freshly
				// inflated this runs once per row.
				textView2.setText(textView2.getText().toString()
						.toUpperCase()); // Making the heading uppercase
				textView.setText(inspection.getComments());
			}
			
			// Set inspection date
			textView = convertView.findViewById(R.id.textViewDateNo);
			textView.setText(inspection.getScheduleDateDay());
			
			textView = convertView.findViewById(R.id.textViewDateMonth);
			textView.setText(inspection.getScheduleDateMonth());
			
			textView = convertView.findViewById(R.id.textViewDateYear);
			textView.setText(inspection.getScheduleDateYear());
			
			// Set row color
			if (position %2 == 0) {
				// Even positions get #dfdfdf here, so row 0 is grey, the reverse of the date and
				// category rows.
				convertView.findViewById(R.id.relativelayoutBody).setBackgroundColor(Color.parseColor("#dfdfdf"));
			} else  {
				convertView.findViewById(R.id.relativelayoutBody).setBackgroundColor(Color.parseColor("#ffffff"));
			}
		} catch (Exception e) {
		}

		return convertView;
	}

}
