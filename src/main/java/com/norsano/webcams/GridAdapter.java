/*
 * Supplies the cells of a camera grid from a list of Camera objects, each cell showing a like
 * count, a place name and a thumbnail. getView reuses recycled cell views through a Holder kept in
 * the view's tag, and a tap on a cell opens CameraActivity with that camera's id. When a camera
 * has no thumbnail yet, getView shows a placeholder and spinner, marks the camera as loading and
 * posts its position to the activity's thumbnailHandler, which is expected to fill
 * thumbnailDrawable and have the grid redrawn.
 */
package com.norsano.webcams;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

//---------------------------------------

public class GridAdapter extends BaseAdapter 
{
	/**
	 * Held by reference, so changes made to the list elsewhere appear here after
	 * notifyDataSetChanged.
	 */
	List<Camera>  items;

	MainActivity context;
	private static LayoutInflater inflater=null;

	//---------------------------------------

	public GridAdapter(MainActivity mainActivity, List<Camera> itemsList) 
	{	
		items              = itemsList;
		context            = mainActivity;
		inflater           = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Allows every operation, network access included, on the thread that builds the adapter;
		// the policy stays set on that thread after the constructor returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	//---------------------------------------
	//---------------------------------------
	
	@Override
	public int getCount() 
	{
		return items.size();
	}

	//---------------------------------------
	
	@Override
	public Object getItem(int position) 
	{
		// Returns the position itself rather than the Camera; callers wanting the camera index the
		// list directly.
		return position;
	}

	//---------------------------------------
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	//---------------------------------------
	
	public class Holder 
	{     
		/**
		 * Child views found once per inflated cell, so a recycled cell skips findViewById.
		 */
		TextView   likeTextView;
		TextView   countryTextView;
		ImageView  img;
		ProgressBar progressBar;
	}

	//---------------------------------------
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Holder holder;
		
		if (convertView==null)
		{
			holder            = new Holder();
			convertView       = LayoutInflater.from(context).inflate(R.layout.grid_item, null);
			holder.likeTextView      = (TextView) convertView.findViewById(R.id.textViewLike);
			holder.countryTextView   = (TextView) convertView.findViewById(R.id.textViewCountry);
			holder.img        = (ImageView) convertView.findViewById(R.id.imageView);
			holder.progressBar= (ProgressBar) convertView.findViewById(R.id.progressBar);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		//---------------------------------------
		//---------------------------------------
		
		convertView.setOnClickListener(new View.OnClickListener()
		{
			
			//---------------------------------------
			
			@Override
			public void onClick(View v) 
			{
				// The listener is replaced on every call because a recycled view still carries the
				// listener of its previous position; position is captured as final for it.
				Intent intent = new Intent(context, CameraActivity.class);
				intent.putExtra("camera_id", MainActivity.items.get(position).id );
				context.startActivity(intent);
			}
		});

		// For example, 12 likes give "12 " followed by the localized like string.
		holder.likeTextView.setText( items.get(position).likes + " " + context.getResources().getString(R.string.camera_action_like) );
			
		String addr = "";
	
		if (items.get(position).country != null && items.get(position).country.length()>0 )
		{
			addr = items.get(position).country;
		}

		// City is checked after country, so when both are set the city wins; with neither, the
		// cell shows an empty string.
		if (items.get(position).city != null && items.get(position).city.length()>0 )
		{
			addr = items.get(position).city;
		}

		holder.countryTextView.setText( addr );
		
		//---------------------------------------
		//---------------------------------------
		
		if ( items.get(position).thumbnailDrawable != null )
		{	
			holder.img.setImageDrawable( items.get(position).thumbnailDrawable );
			holder.progressBar.setVisibility(View.GONE);
		}
		else
		{	
			holder.img.setImageDrawable( context.getResources().getDrawable(R.drawable.preview) );
			holder.progressBar.setVisibility(View.VISIBLE);

			// The flag stops each redraw from posting another request while one is pending for
			// this camera.
			if( ! items.get(position).isLoadingThumbnail && items.get(position).thumbnailDrawable == null )
			{
				items.get(position).isLoadingThumbnail = true;

				// the activity's handler loads the thumbnail for this position
				Message msg = Message.obtain();
				msg.obj = new Integer(position);
				msg.setTarget( context.thumbnailHandler  );
				msg.sendToTarget();
			}
		}

		return convertView;
	}


}
