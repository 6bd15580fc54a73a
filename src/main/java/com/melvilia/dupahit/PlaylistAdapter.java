/*
 * Shows a Playlist in a RecyclerView. getItemCount and getItem read straight from the playlist the
 * adapter holds, onBindViewHolder fills a RowHolder for each position, and each RowHolder forwards
 * taps and context-menu creation to the two listeners given at construction. setPlaylist swaps the
 * playlist and redraws every row, and each bind recomputes the current-item indicator from the
 * playlist's current index.
 */
package com.melvilia.dupahit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a station's playlist: title, description (hidden when empty) and a play indicator on
 * the playlist's current item. A tap goes to the ItemClickListener and a long press builds the row's
 * context menu through the ContextMenuListener, both with the row position.
 */
public class PlaylistAdapter
	extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}
	
	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}
	
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist replaces it. A null playlist is allowed and makes the list
	 * empty.
	 */
	private Playlist playlist;
	
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, because the new playlist can differ from the old
		// one at any position.
		notifyDataSetChanged();
	}
	
	/**
	 * The item at a position, or null when there is none.
	 */
	public AudioItem getItem(int position)
	{
		if ((playlist == null) || (position < 0) || (position >= playlist.size()))
		{
			return null;
		}
		return playlist.getItem(position);
	}
	
	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}
	
	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}
	
	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		final AudioItem item = getItem(position);
		if (item == null)
		{
			// A position with no item leaves the holder as it was last bound.
			return;
		}
		holder.title.setText(item.title);
		final boolean hasDescription = (item.description != null) && (item.description.length() > 0);
		// The text is set whatever the visibility, so a recycled row never keeps an earlier item's
		// description.
		holder.description.setText(item.description);
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// The indicator view may be absent from the row layout. INVISIBLE rather than GONE keeps
		// the row's layout the same whether or not it is current.
		if (holder.indicator != null)
		{
			holder.indicator.setVisibility((position == playlist.getCurrentIndex()) ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	class RowHolder
		extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView indicator;
		
		RowHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.audio_row_title);
			description = (TextView) itemView.findViewById(R.id.audio_row_description);
			indicator = (ImageView) itemView.findViewById(R.id.audio_row_indicator);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be NO_POSITION (-1) while the list is changing.
			// Radio264211.onItemClick ignores negative positions.
			clickListener.onItemClick(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
