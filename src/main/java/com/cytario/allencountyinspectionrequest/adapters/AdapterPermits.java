/*
 * Turns the permits held by a PermitManager into list rows, with a possible load-more row at the
 * end. getView picks the row type. The last position becomes a load-more row when its Permit is
 * named "LoadMore", and every other position becomes a permit card with history and schedule
 * buttons tagged by position. The static flag FragmentPermit.loadMoreCalled decides whether the
 * load-more row shows its button or a progress bar.
 */
package com.cytario.allencountyinspectionrequest.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.R;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.datastructures.PermitManager;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdapterPermits extends ArrayAdapter<Permit> {
	private PermitManager permitManager;

	private View.OnClickListener clickListenerLoadMore;
	private View.OnClickListener clickListenerInspectionHistory;
	private View.OnClickListener clickListenerScheduleInspection;

	public AdapterPermits(Context context, int textViewResourceId,
			PermitManager permitManager,
			View.OnClickListener clickListenerLoadMore,
			View.OnClickListener clickListenerInspectionHistory,
			View.OnClickListener clickListenerScheduleInspection) {
		// The row count comes from the permit list passed here, while rows are built from
		// permitManager by position, and getView compares positions against
		// permitManager.getSize().
		super(context, textViewResourceId, permitManager.getPermitList());
		this.permitManager = permitManager;

		this.clickListenerLoadMore = clickListenerLoadMore;
		this.clickListenerInspectionHistory = clickListenerInspectionHistory;
		this.clickListenerScheduleInspection = clickListenerScheduleInspection;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only the final position can be a load-more row. With 21 entries, position 20 is
			// checked by name and positions 0 to 19 always render as permits.
			if (position != permitManager.getSize() - 1) {
				convertView = loadPermitView(convertView, inflater, position);
			} else {
				// The name comparison ignores case, so "loadmore" also matches.
				if (permitManager.getPermitAt(position).getName()
						.equalsIgnoreCase("LoadMore")) {
					convertView = loadMoreView(convertView, inflater, position);
				} else {
					convertView = loadPermitView(convertView, inflater,
							position);
				}
			}
		} catch (Exception e) {
		}
		return convertView;
	};

	private View loadPermitView(View convertView,
			LayoutInflater inflater, int position) {
		// Each call inflates a fresh permit row, so listeners and tags are set anew on every draw.
		convertView = inflater.inflate(R.layout.row_permit, null);

		Permit permit = permitManager.getPermitAt(position);

		// Set the text of permit fields
		TextView openedDate = convertView
				.findViewById(R.id.textViewPermitInspectionDate);
		TextView permitName = convertView
				.findViewById(R.id.textViewPermitName);
		TextView permitInspection = convertView
				.findViewById(R.id.textViewPermitInspection);
		TextView permitRecordNo = convertView
				.findViewById(R.id.textViewPermitRecordNo);
		TextView applicantName = convertView
				.findViewById(R.id.textViewApplicant);
		TextView permitType = convertView
				.findViewById(R.id.textViewPermitType);
		TextView permitAddress = convertView
				.findViewById(R.id.textViewPermitAddress);
		TextView permitDescription = convertView
				.findViewById(R.id.textViewDescription);

		Button buttonViewHistory = convertView
				.findViewById(R.id.buttonInspectionHistory);
		buttonViewHistory.setOnClickListener(clickListenerInspectionHistory);
		Button buttonSchedule = convertView
				.findViewById(R.id.buttonScheduleInspection);
		buttonSchedule.setOnClickListener(clickListenerScheduleInspection);

		// Both buttons share listeners across all rows, and the position tag is what tells them
		// which permit was tapped.
		buttonViewHistory.setTag(position);
		buttonSchedule.setTag(position);

		permitType.setText(permit.getTypeDisplay());
		openedDate.setText(permit.getOpenedDate());
		permitName.setText(permit.getName());
		permitInspection.setText(permit.getStatus());
		permitRecordNo.setText(permit.getCustomId());
		applicantName.setText(permit.getBusinessName());
		permitName.setText(permit.getName());
		permitAddress.setText(permit.getAddress());
		permitDescription.setText(permit.getDescription());

		// The bar section of the permit layout is hidden on every row built here.
		convertView.findViewById(R.id.relativeLayoutBar).setVisibility(
				View.GONE);

		return convertView;
	}

	private View loadMoreView(View convertView,
			LayoutInflater inflater, int position) {
		convertView = inflater.inflate(R.layout.row_load_more, null);

		Button buttonLoadMore = convertView
				.findViewById(R.id.buttonLoadMore);
		ProgressBar progressBar = convertView
				.findViewById(R.id.progressBarLoadMore);

		buttonLoadMore.setOnClickListener(clickListenerLoadMore);

		// The static flag is read each time the row is built. While it is true the button is
		// swapped for the progress bar, so the list must redraw after the flag changes for the row
		// to switch back.
		if (FragmentPermit.loadMoreCalled) {
			buttonLoadMore.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			buttonLoadMore.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		return convertView;
	}

	private boolean isDateEqual(String strDate1, String strDate2) {
		// Both strings are parsed as yyyy-MM-dd and compared by epoch milliseconds, so differently
		// padded forms of the same day count as equal.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		try {
			Date date1 = df.parse(strDate1);
			Date date2 = df.parse(strDate2);
			if (date1.getTime() == date2.getTime()) {
				return true;
			} else {
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached only after a ParseException from either string, so an unparseable date never
		// compares equal, even to itself.
		return false;
	}
}
