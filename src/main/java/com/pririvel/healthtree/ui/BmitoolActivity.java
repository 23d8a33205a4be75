/*
 * Reads height in feet and inches and a weight, computes a body mass index when the calculate
 * button is pressed, and outlines one of five range rows. initView binds every view field and
 * installs the click listener. The listener checks that each input is filled, in a fixed order,
 * before calling bmiCalculation. That method parses and computes the value, clears all rows
 * through layoutRefresh, then outlines the matching row and writes the number to the result label.
 */
package com.pririvel.healthtree.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.utils.Utils;

public class BmitoolActivity extends AppCompatActivity {

	/**
	 * The txt fields label the five range rows and the lbl fields are the row layouts whose
	 * background marks the current range, paired in order from lowest to highest.
	 */
	TextView txtOne;
	TextView txtTwo;
	TextView txtThree;
	TextView txtFour;
	TextView txtFive;
	TextView txtResult;
	LinearLayout lblOne;
	LinearLayout lblTwo;
	LinearLayout lblThree;
	LinearLayout lblFour;
	LinearLayout lblFive;
	RadioButton rdbFemale;
	RadioButton rdbMale;
	Button cmdCalculateBmi;
	EditText txtAge;
	EditText txtHeightFt;
	EditText txtHeightInch;
	EditText txtWeight;
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbmi);
		initView();

	}

	private void initView() {
		toolbar = (Toolbar) findViewById(R.id.toolbar_bmitool);
		if (toolbar != null) {
			toolbar.setTitle("Body Mass Index");
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		txtOne = (TextView) findViewById(R.id.txtOne);
		txtTwo = (TextView) findViewById(R.id.txtTwo);
		txtThree = (TextView) findViewById(R.id.txtThree);
		txtFour = (TextView) findViewById(R.id.txtFour);
		txtFive = (TextView) findViewById(R.id.txtFive);
		// These labels must match the thresholds tested in bmiCalculation (19, 24, 30 and 40);
		// changing one without the other outlines a row whose label disagrees with the result.
		txtOne.setText("< 19");
		txtTwo.setText("19 - 24");
		txtThree.setText("24 - 30");
		txtFour.setText("30 - 40");
		txtFive.setText("> 40");

		txtResult = (TextView) findViewById(R.id.txtResult);

		cmdCalculateBmi = (Button) findViewById(R.id.cmdCalculateBmi);

		txtAge = (EditText) findViewById(R.id.txtAge);
		txtHeightFt = (EditText) findViewById(R.id.txtHeightFt);
		txtHeightInch = (EditText) findViewById(R.id.txtHeightInch);
		txtWeight = (EditText) findViewById(R.id.txtWeight);

		rdbFemale = (RadioButton) findViewById(R.id.rdbFemale);
		rdbMale = (RadioButton) findViewById(R.id.rdbMale);

		lblOne = (LinearLayout) findViewById(R.id.lblOne);
		lblTwo = (LinearLayout) findViewById(R.id.lblTwo);
		lblThree = (LinearLayout) findViewById(R.id.lblThree);
		lblFour = (LinearLayout) findViewById(R.id.lblFour);
		lblFive = (LinearLayout) findViewById(R.id.lblFive);

		cmdCalculateBmi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the first failing check shows a toast, so a user missing several fields
				// sees one message at a time. A height needs both feet and inches, even if inches
				// is 0.
				if (rdbFemale.isChecked() == false && rdbMale.isChecked() == false) {
					Utils.showToast(getApplicationContext(), "Enter Male or Female");
				} else if (txtAge.getText().toString().length() == 0) {
					Utils.showToast(getApplicationContext(), "Age can not be empty.");
				} else if (txtHeightFt.getText().toString().length() == 0 || txtHeightInch.getText().toString().length() == 0) {
					Utils.showToast(getApplicationContext(), "Height can not be empty.");
				} else if (txtWeight.getText().toString().length() == 0) {
					Utils.showToast(getApplicationContext(), "Weight can not be empty.");
				} else {
					// A field holding only "." passes the checks above but is not a number.
					try {
						bmiCalculation();
					} catch (NumberFormatException e) {
						Utils.showToast(getApplicationContext(), "Enter a valid height and weight.");
					}
				}
			}
		});

	}

	/**
	 * Inputs that are not valid numbers make Float.valueOf throw NumberFormatException, which the
	 * calculate button turns into a toast.
	 */
	public void bmiCalculation() {
		float weight, height, BMI;
		float heightft;
		float heightinch;
		// Float.valueOf accepts decimals such as "70.5", so fractional inches and weights work.
		weight = Float.valueOf(txtWeight.getText().toString()).floatValue();
		heightft = Float.valueOf(txtHeightFt.getText().toString()).floatValue();
		heightinch = Float.valueOf(txtHeightInch.getText().toString()).floatValue();
		// height in centimetres
		height = (float) ((heightft * 12 + heightinch) * 2.54);
		height = height * height;
		// Dividing by centimetres squared and multiplying by 10000 gives kg/m² for a weight in
		// kilograms. For example, 5 ft 10 in is 70 in or 177.8 cm, which squares to 31612.84, and
		// 70 / 31612.84 * 10000 ≈ 22.14, which falls in the second row.
		BMI = weight / height * 10000;

		// Ranges are half-open so each value lights exactly one row; a negative or NaN result lights
		// none, and the rows are cleared first so an earlier result's row does not stay lit.
		layoutRefresh();
		if (0 <= BMI && BMI < 19) {
			layoutRefresh();
			lblOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_textview_bmitool));
		}
		if (19 <= BMI && BMI < 24) {
			layoutRefresh();
			lblTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_textview_bmitool));
		}
		if (24 <= BMI && BMI < 30) {
			layoutRefresh();
			lblThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_textview_bmitool));
		}
		if (30 <= BMI && BMI < 40) {
			layoutRefresh();
			lblFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_textview_bmitool));
		}
		// A zero height with a nonzero weight divides to Infinity, which passes this test and
		// outlines the last row.
		if (BMI >= 40) {
			layoutRefresh();
			lblFive.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_border_textview_bmitool));

		}
		txtResult.setText("Result - " + String.valueOf(BMI));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes this screen and returns to the tools screen that opened it.
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Removes the outline from all five rows so that only the row set afterwards is marked.
	 */
	public void layoutRefresh() {
		lblOne.setBackgroundDrawable(null);
		lblTwo.setBackgroundDrawable(null);
		lblThree.setBackgroundDrawable(null);
		lblFour.setBackgroundDrawable(null);
		lblFive.setBackgroundDrawable(null);

	}

}
