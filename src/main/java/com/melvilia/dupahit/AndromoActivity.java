/*
 * Gives every station screen the same start and the same Up behaviour. onCreate lets the subclass
 * set its layout through setContentView(), then shows the Up arrow only when the toolbar is on and
 * the parent is reachable. A tap on that arrow starts the first class in
 * getParentClassNamesArray() with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. The parent's
 * existing instance is brought forward rather than a new one stacked. The empty hooks and the
 * constant defaults are points where a subclass changes behaviour by overriding.
 */
package com.melvilia.dupahit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the station screens: it sets their content, their title and the Up button that goes
 * back to the parent named in getParentClassNamesArray().
 */
public abstract class AndromoActivity
	extends AppCompatActivity
{
	protected abstract void setContentView();
	
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	protected abstract boolean isParentReachable();
	
	public abstract String[] getParentClassNamesArray();
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}
	
	public void onDelayedAdLoad()
	{
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is set before the action bar is asked for, so a toolbar set up with it can be
		// found; a null bar only means no Up arrow.
		setContentView();
		
		final ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && isToolbarEnabled() && isParentReachable())
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}
	
	/**
	 * The flag is always false and is not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ((item.getItemId() == android.R.id.home) && isParentReachable())
		{
			final Intent intent = new Intent();
			// Only the first name is used; whenever isParentReachable() is true, the array must
			// have at least one entry for this index to exist.
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public static class ActivityHelper
	{
		/**
		 * True when the first parent class name loads. The theme name is always "material".
		 */
		public boolean isReachable(AndromoActivity activity, String themeName)
		{
			final String[] names = activity.getParentClassNamesArray();
			// A null or empty array means there is no parent to load, so the class lookup is
			// skipped.
			if ((names == null) || (names.length == 0))
			{
				return false;
			}
			try
			{
				Class.forName(names[0]);
				return true;
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
	}
}
