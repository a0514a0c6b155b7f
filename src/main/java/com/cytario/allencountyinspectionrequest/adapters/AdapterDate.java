/*
 * Shows the dates held by a SelectDateManager as list rows, with alternating background colors and
 * a check icon on selected dates. ArrayAdapter counts rows from the manager's list. Each row's
 * text and selected flag are read from the manager by position every time the row is drawn, so a
 * changed flag shows on the next redraw.
 */
package com.cytario.allencountyinspectionrequest.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.R;
import com.cytario.allencountyinspectionrequest.datastructures.SelectDate;
import com.cytario.allencountyinspectionrequest.datastructures.SelectDateManager;

public class AdapterDate extends ArrayAdapter<SelectDate>{
	private SelectDateManager dateManager;
	
	public AdapterDate(Context context, int textViewResourceId, SelectDateManager dateManager) {
		super(context, textViewResourceId, dateManager.getDateList());
		this.dateManager = dateManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.row_inspection_code_date, null);

			// Odd positions get the #dfdfdf grey and even ones white, so position 3 (3 % 2 == 1)
			// is grey.
			if (position % 2 == 1) {
				convertView.findViewById(R.id.relativeLayoutInspection).setBackgroundColor(Color.parseColor("#dfdfdf"));
			} else {
				convertView.findViewById(R.id.relativeLayoutInspection).setBackgroundColor(Color.parseColor("#ffffff"));
			}
			
			TextView textView = convertView.findViewById(R.id.textViewInspection);
			textView.setText(dateManager.getDateAt(position).getDate()); 
			
			ImageView imageView = convertView.findViewById(R.id.imageViewSelect);
	
			// GONE rather than INVISIBLE leaves no space for the icon on unselected rows.
			if (dateManager.getDateAt(position).isSelected())
				imageView.setVisibility(View.VISIBLE);
			else
				imageView.setVisibility(View.GONE);
		} catch (Exception e) {
		}

		return convertView;
	}
	
}
