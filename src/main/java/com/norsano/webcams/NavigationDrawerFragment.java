/*
 * Builds a single-choice ListView of five section titles and reports each chosen position to the
 * hosting activity through NavigationDrawerCallbacks. onAttach stores the activity as the
 * callback, onCreate selects position 0 before any view exists, and onCreateView then marks row 0
 * checked to match. setUp must run before a tap can close the drawer, since selectItem skips that
 * step while mDrawerLayout is null.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer's list of the five sections. A tap closes the drawer and hands the position to the
 * activity; the first section is selected on creation, which loads the grid.
 */
public class NavigationDrawerFragment extends Fragment {

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement
		// NavigationDrawerCallbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the callback fires here: the list view is still null at this point, so position 0
		// reaches the activity without touching any view.
		selectItem(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(Color.WHITE);
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, new String[] {
				getString(R.string.title_section1),
				getString(R.string.title_section2),
				getString(R.string.title_section3),
				getString(R.string.title_section4),
				getString(R.string.title_section_exit) }));
		mDrawerListView.setItemChecked(0, true);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	private void selectItem(int position) {
		if (mDrawerListView != null) mDrawerListView.setItemChecked(position, true);
		if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
		if (mCallbacks != null) mCallbacks.onNavigationDrawerItemSelected(position);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a tap arriving after detach does not call into an activity the fragment
		// no longer belongs to; selectItem checks for null.
		mCallbacks = null;
	}
}
