/*
 * Feeds a grid with one cell per entry of HistoryActivity's list, showing the hours-ago label and
 * either the loaded thumbnail or a placeholder with a spinner. Because the adapter holds the same
 * list object, it shows whatever the activity has stored in it at the time getView runs. A tap
 * hands its position to HistoryViewActivity through the static pos field before starting it, so
 * the viewer has to read that field rather than an intent extra.
 */
package com.norsano.webcams;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

//---------------------------------------

public class HistoryGridAdapter extends BaseAdapter 
{
	/**
	 * The past hours' images, newest first: HistoryActivity.items itself.
	 */
	List<HistoryActivity.History>  items;

	HistoryActivity context;

	//---------------------------------------

	public HistoryGridAdapter(HistoryActivity historyActivity, List<HistoryActivity.History> itemsList) 
	{
		items   = itemsList;
		context = historyActivity;
	}

	//---------------------------------------
	
	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the position itself, so it does not follow an entry if the list is reordered.
		return position;
	}

	//---------------------------------------
	
	public class Holder 
	{
		TextView    textView;
		ImageView   img;
		ProgressBar progressBar;
	}

	//---------------------------------------
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Holder holder;
		
		// cells are recycled, their views kept in a Holder tag
		if (convertView==null)
		{
			holder             = new Holder();
			convertView        = LayoutInflater.from(context).inflate(R.layout.history_item, null);
			holder.textView    = (TextView) convertView.findViewById(R.id.textView);
			holder.img         = (ImageView) convertView.findViewById(R.id.imageView);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		// a tap opens the viewer at this position
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The listener is replaced on every getView because a recycled view may now show
				// another position; the captured final position gives each cell its own value.
				HistoryViewActivity.pos = position;
				context.startActivity(new Intent(context, HistoryViewActivity.class));
			}
		});

		HistoryActivity.History history = items.get(position);
		// The label is the number, a space, then the localized history_hours_ago text.
		holder.textView.setText( history.houres_ago + " " + context.getResources().getString(R.string.history_hours_ago) );
		
		// the thumbnail once HistoryActivity's loader has it, else the preview and a spinner
		if ( history.thumbnailDrawable != null )
		{	
			holder.img.setImageDrawable( history.thumbnailDrawable );
			holder.progressBar.setVisibility(View.GONE);
		}
		else
		{	
			holder.img.setImageDrawable( context.getResources().getDrawable(R.drawable.preview) );
			holder.progressBar.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
