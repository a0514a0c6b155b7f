package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** The class manage selecting language */
public class ActivityLanguage extends Activity
{
	// GUI Objects
	private Button	buttonEnglish, buttonSpanish;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);

		// Initialized objects
		this.initialization();
	}

	/** Initialized objects and bind events */
	private void initialization()
	{
		this.buttonEnglish = this.findViewById(R.id.buttonEnglish);
		// Both buttons share one listener whose onClick is empty, so tapping either has no effect.
		this.buttonEnglish.setOnClickListener(this.clickListener);

		this.buttonSpanish = this.findViewById(R.id.buttonSpanish);
		this.buttonSpanish.setOnClickListener(this.clickListener);
	}

	/** Click listener over the GUI; clicks are not handled */
	private View.OnClickListener	clickListener	= new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
												}
											};
}
