/*
 * Shows each Category from a CategoryManager as a selectable row with its display name, a striped
 * background and a check icon when selected. It reuses the date row layout. The row count comes
 * from the category list handed to ArrayAdapter, while text and selection are looked up in the
 * manager by position on every draw.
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
import com.cytario.allencountyinspectionrequest.datastructures.Category;
import com.cytario.allencountyinspectionrequest.datastructures.CategoryManager;

public class AdapterGroupCode extends ArrayAdapter<Category>{
	private CategoryManager categoryManager;
	
	public AdapterGroupCode(Context context, int textViewResourceId, CategoryManager categoryManager) {
		super(context, textViewResourceId, categoryManager.getCategoryList());
		this.categoryManager = categoryManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A new row is inflated on each call instead of reusing convertView, and with a null
			// parent the layout root's own layout params are not applied.
			convertView = inflater.inflate(R.layout.row_inspection_code_date, null);

			// Odd positions are grey and even ones white, so position 0 is white.
			if (position % 2 == 1) {
				convertView.findViewById(R.id.relativeLayoutInspection).setBackgroundColor(Color.parseColor("#dfdfdf"));
			} else {
				convertView.findViewById(R.id.relativeLayoutInspection).setBackgroundColor(Color.parseColor("#ffffff"));
			}
			
			TextView textView = convertView.findViewById(R.id.textViewInspection);
			textView.setText(categoryManager.getCategoryAt(position).getDisplayName()); 
			
			ImageView imageView = convertView.findViewById(R.id.imageViewSelect);
	
			if (categoryManager.getCategoryAt(position).isSelected())
				imageView.setVisibility(View.VISIBLE);
			else
				imageView.setVisibility(View.GONE);
		} catch (Exception e) {
		}

		return convertView;
	}
}
