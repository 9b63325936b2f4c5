/*
 * Edits the camera filter held in the static fields. onCreate copies those values into the search
 * box, the two spinners and the three checkboxes, and only the select button writes them back
 * before finishing. Leaving with Back or the Up arrow keeps the old values, because neither path
 * touches the statics. Spinner positions and stored ids are converted through the country_ids and
 * category_ids integer arrays.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

//---------------------------------------

public class SelectActivity extends Activity 
{
	/**
	 * The filter MainActivity builds its query from. old_select is MainActivity's key of the last
	 * query; "" makes the first tryLoad load. The names are set to title_all by
	 * MainActivity.onSectionAttached(1).
	 */
	public static String  search        = "";
	public static int     country_id    = 0;
	public static String  country_name  = "";
	public static int     category_id   = 0;
	public static String  category_name = "";
	public static boolean isRandom      = false;
	public static boolean isLike        = false;
	public static boolean isPTZ         = false;
	public static String  old_select    = "";

	EditText searchEditText;
	Spinner  countrySpinner, categorySpinner;
	CheckBox randomCheckBox, likeCheckBox, ptzCheckBox;

	//---------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.title_section2);

		// opens showing the current filter
		searchEditText  = (EditText) findViewById(R.id.searchEditText);
		searchEditText.setText(search);
		countrySpinner  = (Spinner) findViewById(R.id.countrySpinner);
		// The spinner entries have to line up with the integer-array entries, because the same
		// index is used here and when the filter is saved.
		countrySpinner.setSelection(indexOf(R.array.country_ids, country_id));
		categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
		categorySpinner.setSelection(indexOf(R.array.category_ids, category_id));
		randomCheckBox  = (CheckBox) findViewById(R.id.randomCheckBox);
		randomCheckBox.setChecked(isRandom);
		likeCheckBox    = (CheckBox) findViewById(R.id.likeCheckBox);
		likeCheckBox.setChecked(isLike);
		ptzCheckBox     = (CheckBox) findViewById(R.id.ptzCheckBox);
		ptzCheckBox.setChecked(isPTZ);

		((Button) findViewById(R.id.selectButton)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// stores the choices; MainActivity's onResume reloads if they changed
				search        = searchEditText.getText().toString().trim();
				// The selected position indexes the id array directly, so a spinner with more
				// entries than the array would throw ArrayIndexOutOfBoundsException.
				country_id    = getResources().getIntArray(R.array.country_ids)[countrySpinner.getSelectedItemPosition()];
				country_name  = countrySpinner.getSelectedItem().toString();
				category_id   = getResources().getIntArray(R.array.category_ids)[categorySpinner.getSelectedItemPosition()];
				category_name = categorySpinner.getSelectedItem().toString();
				isRandom      = randomCheckBox.isChecked();
				isLike        = likeCheckBox.isChecked();
				isPTZ         = ptzCheckBox.isChecked();
				// Calling overridePendingTransition after finish sets the closing animation, the
				// same one onBackPressed uses.
				finish();
				overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
			}
		});
	}

	//---------------------------------------

	/**
	 * Position of id in the integer-array, 0 (all) when absent.
	 */
	int indexOf(int arrayId, int id)
	{
		int[] ids = getResources().getIntArray(arrayId);
		// Example: with ids {0, 7, 12}, id 12 gives 2, while id 5 gives 0, the same result as an
		// id stored at position 0.
		for (int i=0; i<ids.length; i++)
		{
			if (ids[i]==id) return i;
		}
		return 0;
	}

	//---------------------------------------

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// No items are added; the Up arrow is handled in onOptionsItemSelected regardless.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// the Up arrow goes back like Back
		if (item.getItemId()==android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
