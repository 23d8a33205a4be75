package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.model.BlogItem;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The blog's entries, loaded from the server's Atom feed and listed by title. A tap reports the
 * entry's position (as text) to the hosting activity, which shows it with BlogItemDetailFragment
 * from blogItems.
 */
public class BlogItemListFragment extends ListFragment {

	/**
	 * Tags the feed request so onDestroyView can cancel it.
	 */
	private static final String TAG_BLOG_FEED = "BlogFeed";

	/**
	 * The entries of the last feed loaded, in the feed's order.
	 */
	public static List<BlogItem> blogItems = new ArrayList<BlogItem>();

	/**
	 * Implemented by the hosting activity to hear which entry was tapped.
	 */
	public interface Callbacks {
		void onItemSelected(String id);
	}

	private Callbacks mCallbacks;
	/**
	 * The list's empty view: says the feed is loading, then that it is empty or could not be had.
	 */
	private TextView lblEmpty;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement Callbacks; any other activity fails here with a
		// ClassCastException.
		mCallbacks = (Callbacks) activity;
	}

	/**
	 * A list with a text as its empty view, in place of ListFragment's own content with its
	 * progress spinner.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_blogitem_list, container, false);
		// The layout must also hold a ListView with id android.R.id.list for ListFragment to use;
		// this text is its empty view.
		lblEmpty = (TextView) v.findViewById(android.R.id.empty);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs on every view creation, so returning to the list fetches the feed again.
		loadFeed();
	}

	@Override
	public void onDestroyView() {
		// A feed arriving after the list is gone has nowhere to go.
		MySingleton.getInstance(getActivity()).getRequestQueue().cancelAll(TAG_BLOG_FEED);
		super.onDestroyView();
	}

	/**
	 * Fetches the feed; the list shows the titles, or a message when the feed could not be had.
	 */
	private void loadFeed() {
		String URL_BLOG_FEED = Config.getServerURL() + Config.URL_BLOG_FEED;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, URL_BLOG_FEED, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// Replaced only when the whole feed parses; on an error the previous entries
					// stay.
					blogItems = parseFeed(response);
				} catch (XmlPullParserException | IOException e) {
					Log.e("BlogItemListFragment", "feed not readable: " + e);
					showError();
					return;
				}
				List<String> titles = new ArrayList<String>();
				for (BlogItem blogItem : blogItems) {
					// Titles may carry HTML entities or tags; the list shows them as plain text.
					titles.add(Html.fromHtml(blogItem.getTitle()).toString());
				}
				// Set before the adapter so an empty feed shows this text instead of the loading
				// one.
				lblEmpty.setText("No articles yet.");
				// The activated row layout lets two-pane mode's single choice mark the tapped
				// entry.
				setListAdapter(new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("BlogItemListFragment", "feed not loaded: " + error);
				showError();
			}
		});
		stringRequest.setTag(TAG_BLOG_FEED);
		MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
	}

	private void showError() {
		lblEmpty.setText("Could not load the blog. Please retry.");
	}

	/**
	 * Reads the entries of an Atom feed: each entry's title, summary, updated and author name
	 * (missing ones are left empty).
	 */
	static List<BlogItem> parseFeed(String feed) throws XmlPullParserException, IOException {
		List<BlogItem> items = new ArrayList<BlogItem>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(feed));
		boolean inEntry = false;
		boolean inAuthor = false;
		String title = "", summary = "", updated = "", authorName = "";
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if ("entry".equals(name)) {
					inEntry = true;
					// Fields are reset per entry so a missing one never carries over from the
					// entry before.
					title = summary = updated = authorName = "";
				} else if (inEntry) {
					// The feed's own title, updated and author come before the first entry and
					// are skipped.
					if ("author".equals(name)) {
						inAuthor = true;
					} else if ("name".equals(name) && inAuthor) {
						// nextText reads up to this element's end tag, so the loop never sees that
						// end tag.
						authorName = parser.nextText();
					} else if ("title".equals(name)) {
						// A title holding child elements makes nextText throw, and the whole feed
						// is reported unreadable.
						title = parser.nextText();
					} else if ("summary".equals(name)) {
						summary = parser.nextText();
					} else if ("updated".equals(name)) {
						updated = parser.nextText();
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("author".equals(name)) {
					// Closing author stops a later "name" from being taken as the author.
					inAuthor = false;
				} else if ("entry".equals(name)) {
					items.add(new BlogItem(title, summary, updated, authorName));
					inEntry = false;
				}
			}
			eventType = parser.next();
		}
		return items;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position in blogItems, as text; it becomes the detail fragment's ARG_ITEM_ID.
		mCallbacks.onItemSelected(String.valueOf(position));
	}

	/**
	 * In two-pane mode the tapped entry stays marked as activated.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Needs the list view, so it can be called only after onCreateView.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
