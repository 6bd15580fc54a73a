/*
 * Builds a plain list of station titles at startup. A tap starts the activity whose class name is
 * the app's package name followed by the station entry for the tapped row.
 */
package com.melvilia.dupahit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: one row per station, by its title; a tap opens the station.
 */
public class MainActivity
	extends AppCompatActivity
	implements AdapterView.OnItemClickListener
{
	/**
	 * Each entry is the simple class name of an activity. The entries must line up by index with
	 * STATION_TITLES, because the tapped row indexes both arrays.
	 */
	private static final String[] STATIONS =
	{
		"Radio81540",
		"Radio81541",
		"Radio81542",
		"Radio81548",
		"Radio81550",
		"Radio81551",
		"Radio81553",
		"Radio81555",
		"Radio81556",
		"Radio81558",
		"Radio81559",
		"Radio81560",
		"Radio81561",
		"Radio81564",
		"Radio81565",
		"Radio82032",
		"Radio82034",
		"Radio82035",
		"Radio82036",
		"Radio82038",
		"Radio264209",
		"Radio264210",
		"Radio264211",
	};
	
	private static final int[] STATION_TITLES =
	{
		R.string.Radio81540_activity_title,
		R.string.Radio81541_activity_title,
		R.string.Radio81542_activity_title,
		R.string.Radio81548_activity_title,
		R.string.Radio81550_activity_title,
		R.string.Radio81551_activity_title,
		R.string.Radio81553_activity_title,
		R.string.Radio81555_activity_title,
		R.string.Radio81556_activity_title,
		R.string.Radio81558_activity_title,
		R.string.Radio81559_activity_title,
		R.string.Radio81560_activity_title,
		R.string.Radio81561_activity_title,
		R.string.Radio81564_activity_title,
		R.string.Radio81565_activity_title,
		R.string.Radio82032_activity_title,
		R.string.Radio82034_activity_title,
		R.string.Radio82035_activity_title,
		R.string.Radio82036_activity_title,
		R.string.Radio82038_activity_title,
		R.string.Radio264209_activity_title,
		R.string.Radio264210_activity_title,
		R.string.Radio264211_activity_title,
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final List<String> titles = new ArrayList<String>();
		// Titles are looked up once, in STATION_TITLES order, so row positions match indexes in
		// STATIONS.
		for (int titleId : STATION_TITLES)
		{
			titles.add(getString(titleId));
		}
		
		// The list is built in code and set as the whole content view, with no layout file.
		final ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Row 0 starts the class named getPackageName() + ".Radio81540". The app's package name
		// must therefore match the package these activities live in, and a class not declared as
		// an activity makes startActivity throw.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + STATIONS[position]));
	}
}
