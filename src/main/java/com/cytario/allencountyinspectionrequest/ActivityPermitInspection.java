/*
 * Hosts two action-bar tabs that switch between a permit fragment and an inspection fragment
 * inside one activity. setupFragments adds both fragments hidden in one transaction, reusing
 * instances found by tag. showFragment hides the fragment tracked in mVisible and fades in the
 * requested one. Tab position 0 maps to the permit fragment and position 1 to the inspection
 * fragment, matching the order the tabs are added. The inspection fragment is held in a static
 * field.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

/** The class manages permit and inspection fragment */
public class ActivityPermitInspection extends Activity implements ActionBar.TabListener
{
	private FragmentPermit			fragmentPermit;
	public static FragmentInspection		fragmentInspection;
	/**
	 * Tracks the fragment currently shown so the next showFragment can hide it; null until the
	 * first show.
	 */
	private Fragment	mVisible				= null;
	private ActionBar.Tab			tabPermit, tabInspection;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(this.getString(R.string.txt_title_app));
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_permit_inspection);

		// Initializing objects
		initialization();
	}

	/** Set up tabs and fragments */
	private void initialization()
	{
		this.tabPermit = this.getActionBar().newTab();
		this.tabPermit.setText(this.getString(R.string.txt_tab_permits));

		this.tabInspection = this.getActionBar().newTab();
		this.tabInspection.setText(this.getString(R.string.txt_tab_inspections));

		this.tabPermit.setTabListener(this);
		this.tabInspection.setTabListener(this);

		// Adding the first tab selects it, so onTabSelected runs here before setupFragments has
		// created the fragments. The null check in showFragment turns that call into a no-op.
		this.getActionBar().addTab(this.tabPermit);
		this.getActionBar().addTab(this.tabInspection);

		this.setupFragments();
		this.showFragment(fragmentPermit);
	}

	/** Add and hide fragments for permit and inspection */
	private void setupFragments()
	{
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		// Permit Fragment
		this.fragmentPermit = (FragmentPermit) getFragmentManager().findFragmentByTag("FragmentPermit");
		if (this.fragmentPermit == null)
		{
			this.fragmentPermit = new FragmentPermit();
			fragmentTransaction.add(R.id.relativeLayoutPermit, this.fragmentPermit, "FragmentPermit");
		}
		fragmentTransaction.hide(this.fragmentPermit);

		// Inspection Fragment
		fragmentInspection = (FragmentInspection) getFragmentManager().findFragmentByTag("FragmentInspection");
		if (fragmentInspection == null)
		{
			fragmentInspection = new FragmentInspection();
			fragmentTransaction.add(R.id.relativeLayoutInspection, fragmentInspection, "FragmentInspection");
		}

		fragmentTransaction.hide(fragmentInspection);
		fragmentTransaction.commit();
	}

	/** Show particular fragment */
	public void showFragment(Fragment fragment)
	{
		if (fragment == null)
			return;

		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

		if (this.mVisible != null)
		{
			fragmentTransaction.hide(this.mVisible);
		}

		// The first call has no mVisible to hide. Later calls hide only the tracked fragment, so
		// exactly one of the two stays shown.
		fragmentTransaction.show(fragment).commit();
		this.mVisible = fragment;
	}

	/** Tab listener */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		if (tab.getPosition() == 0)
		{
			showFragment(fragmentPermit);
		}
		else if (tab.getPosition() == 1)
		{
			// The inspection fragment is flagged as visible to the user each time its tab is
			// selected, before it is shown.
			fragmentInspection.setUserVisibleHint(true);
			showFragment(fragmentInspection);
		}
	}

	/** Tab listener */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{

	}

	/** Tab listener */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{

	}

	/** Home button listener */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		// Returns false even after finishing on the home button.
		return false;
	}
}
