package com.pririvel.healthtree.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.model.BlogItem;
import com.pririvel.healthtree.utils.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one entry of BlogItemListFragment.blogItems, chosen by the position passed in ARG_ITEM_ID.
 */
public class BlogItemDetailFragment extends Fragment {

	public static final String ARG_ITEM_ID = "item_id";

	private BlogItem blogItem;

	public BlogItemDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey(ARG_ITEM_ID)) {

			Log.e("---"+getArguments().getString(ARG_ITEM_ID));
			// The argument must be a decimal string that is a valid index into blogItems, or
			// parseInt or get throws.
			blogItem = BlogItemListFragment.blogItems.get(Integer.parseInt(getArguments().getString(ARG_ITEM_ID)));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_blogitem_detail,
				container, false);

		// Without the item argument blogItem stays null and the inflated layout is returned
		// unfilled.
		if (blogItem != null) {

			((TextView) rootView.findViewById(R.id.blogitem_detail)).setText(Html.fromHtml(blogItem.getSummary()));
			((TextView) rootView.findViewById(R.id.lblHeading)).setText(Html.fromHtml(blogItem.getTitle()));
			((TextView) rootView.findViewById(R.id.lblTime)).setText(Html.fromHtml(blogItem.getUpdated()));
			((TextView) rootView.findViewById(R.id.lblAuthor)).setText(Html.fromHtml(blogItem.getAuthorName()));

			// The time label is rewritten with the day of the item's updated value, which the feed
			// gives as RFC 3339 (e.g. "2024-08-12T10:30:00Z"); a value that does not start with a
			// date keeps the text set above.
			Date updated = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(blogItem.getUpdated(), new ParsePosition(0));
			if (updated != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(updated);
				System.out.println(" " + c.getTime());

				// The leading space in the pattern is kept, giving text like " 05 Mar, 2024" in the
				// device's default locale.
				SimpleDateFormat df = new SimpleDateFormat(" dd MMM, yyyy");

				String formattedDate = df.format(c.getTime());
				TextView txtView = ((TextView) rootView.findViewById(R.id.lblTime));
				txtView.setText(" " + formattedDate);
				txtView.setGravity(Gravity.CENTER);
				txtView.setTextSize(16.0f);
			}
		}

		return rootView;
	}
}
