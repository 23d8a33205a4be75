/*
 * Shows the tools layout under a toolbar with an up button and wires the BMI card so a tap starts
 * BmitoolActivity. The up arrow finishes the screen.
 */
package com.pririvel.healthtree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.pririvel.healthtree.R;

/**
 * The health tools chosen from the home screen's chooser; a tap on the BMI calculator opens
 * BmitoolActivity.
 */
public class ToolActivity extends AppCompatActivity {

	Toolbar toolbar;
	/**
	 * Held as a plain View, so any view type with this id in the layout can act as the card.
	 */
	View cardBmiTool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Health Tools");
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		cardBmiTool = findViewById(R.id.cardBmiTool);
		cardBmiTool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ToolActivity.this is needed because inside the anonymous listener a plain this
				// refers to the listener, not to a Context.
				startActivity(new Intent(ToolActivity.this, BmitoolActivity.class));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
