/*
 * Fragment form of the today's-birthdays list, hosted by the Start activity. It runs the same
 * dd.MM query as BirthBoys each time its view is created. With no matches it closes the cursor and
 * calls Start.searchBirthday(false). A tap on a row puts a PersonInfoFragment for that id into the
 * details pane and switches the header fragment to position 5.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BirthdayFragment extends Fragment {

	public final String LOG_TAG = "myLogs";

	ListView lvBirthday;
	SimpleCursorAdapter sca;
	TextView tvBirth;
	static int position;
	OnAddContactListener onAddContactListener;
	DB myDb;
	Cursor c;

	/**
	 * Stores pos in the argument bundle so that getPosition can read it back after the fragment is
	 * recreated.
	 */
	public static BirthdayFragment getInstance(int pos) {
		BirthdayFragment bf = new BirthdayFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("position", pos);
		bf.setArguments(args);

		return bf;
	}

	int getPosition() {
		// Falls back to 0 when no position argument was set.
		return getArguments().getInt("position", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.birth_boys, container, false);
		tvBirth = (TextView) view.findViewById(R.id.tvBirth);
		TextView tvTitleBirthday = (TextView) view
				.findViewById(R.id.birthDate);
		// The title row with its back arrow is hidden because this list is embedded in another
		// screen.
		tvTitleBirthday.setVisibility(View.GONE);
		lvBirthday = (ListView) view.findViewById(R.id.lvBirthday);

		// The query runs inside onCreateView, so every new view gets a fresh list.
		searchBirthday();

		return view;
	}

	private void searchBirthday() {
		Log.d(LOG_TAG, "onAttach");
		myDb = new DB(getActivity());
		myDb.close();
		myDb.open();
		Log.d(LOG_TAG, "db opened!");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
		// Example: on 5 March today becomes "05.03%", matching any birthday text that begins with
		// "05.03".
		String today = dateFormat.format(new Date()) + "%";
		Log.d(LOG_TAG, "today = " + today);
		String query = "select _id, name, birthday from mytable where image = 1 and birthday like '"
				+ today + "';";
		c = myDb.execQuery(query);
		if (c.moveToFirst()) {
			Log.d(LOG_TAG, "Into BirthoysCursor has items=" + c.getCount());
			String[] from = new String[] { DB.COLUMN_NAME, DB.COLUMN_BIRTH };
			int[] to = new int[] { R.id.tvName, R.id.tvBirth };
			// The list of an earlier view gives way to this one.
			if (sca != null) sca.getCursor().close();
			// This adapter uses the constructor without a flags argument.
			sca = new SimpleCursorAdapter(getActivity(), R.layout.item, c,
					from, to);
			lvBirthday.setAdapter(sca);
		} else {
			Log.d(LOG_TAG, "Cursor has no items!");
			// The cast requires the host activity to be Start, which is told with false that no
			// birthday was found.
			c.close();
			((Start) getActivity()).searchBirthday(false);
		}
		lvBirthday.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor thiscursor = (Cursor) sca.getItem(position);
				int personID = thiscursor.getInt(thiscursor
						.getColumnIndex(DB.COLUMN_ID));
				// The second argument, 2, is passed to PersonInfoFragment together with the tapped
				// contact's id.
				PersonInfoFragment personInfoFragment = PersonInfoFragment.getInstance(personID, 2);
				getFragmentManager().beginTransaction().replace(R.id.detailsContent, personInfoFragment).commit();
				
				HeaderFragment header = (HeaderFragment) getFragmentManager().findFragmentById(R.id.header);
				// The header is replaced only when there is none or it is not already at position
				// 5, so repeated taps do not commit identical headers.
				if (header == null || header.getPosition() != 5) {
					// Make new fragment to show this selection.
		        	HeaderFragment newHeader = HeaderFragment.getInstance(5);
		        	Bundle args = new Bundle();
		        	// fromWhat 2 is set in a new bundle on the header built by getInstance(5).
		        	args.putInt("fromWhat", 2);
		        	newHeader.setArguments(args);
		        	
		            // Execute a transaction, replacing any existing
		            // fragment with this one inside the frame.
		            FragmentTransaction ft = getFragmentManager().beginTransaction();
		            ft.replace(R.id.header, newHeader);
		            ft.commit();
		        }
			}
		});
		// Closes the helper opened at the start of this method.
		myDb.close();
	}

	interface OnAddContactListener {
		public void onAddContact();
	}

}
