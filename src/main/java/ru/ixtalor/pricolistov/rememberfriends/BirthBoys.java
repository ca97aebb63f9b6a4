/*
 * Shows the contacts whose birthday falls on today and whose image column is 1, and finishes at
 * once when there are none. Each onResume reruns searchBirthday, which opens DB, queries it, hands
 * the cursor to a SimpleCursorAdapter and closes DB again. A tap on a row starts ShowPersonInfo
 * for that contact's id. The caller gets RESULT_OK when no birthday was found and RESULT_CANCELED
 * when the user leaves with the back button or the title arrow.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BirthBoys extends Activity {

	public final String LOG_TAG = "myLogs";

	boolean isNoneBirthday;
	ListView lvBirthday;
	SimpleCursorAdapter sca;
	TextView tvBirth;
	TextView tvTitleBirthday;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.birth_boys);
		// The isPhone resource value picks the orientation: portrait on phones, landscape
		// otherwise.
		if (getResources().getBoolean(R.bool.isPhone))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		tvTitleBirthday = (TextView) findViewById(R.id.birthDate);
		tvTitleBirthday.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.back, 0, 0, 0);

		// getTotalPaddingLeft is read before the padding changes, so it still counts the back
		// drawable's width; the same width goes to the right side so the text sits between equal
		// margins.
		tvTitleBirthday.setPadding(0, 0, tvTitleBirthday.getTotalPaddingLeft(),
				0);
		// A tap on the "back" drawable area of the title acts as the back button
		tvTitleBirthday.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Only a release whose x lies between the title's left edge and the end of its
					// left padding (the drawable) counts as back; returning false elsewhere lets
					// other touch handling proceed.
					if (event.getX() >= tvTitleBirthday.getLeft()
							&& event.getX() <= tvTitleBirthday.getLeft()
									+ tvTitleBirthday.getTotalPaddingLeft()) {
						Log.d(LOG_TAG, "onTouchBack");
						onBackPressed();
						return true;
					}
				}
				return false;
			}
		});

		tvBirth = (TextView) findViewById(R.id.tvBirth);
		lvBirthday = (ListView) findViewById(R.id.lvBirthday);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rerunning the query on every resume rebuilds the list after returning from
		// ShowPersonInfo.
		searchBirthday();
	}

	private void searchBirthday() {
		DB myDb = new DB(this);
		// On a freshly built DB the helper is still null, so this close does nothing and open
		// creates it.
		myDb.close();
		myDb.open();
		Log.d(LOG_TAG, "db opened!");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
		// The pattern is the day and month plus a wildcard: on 5 March it is "05.03%", which
		// matches a stored "05.03.1990".
		String today = dateFormat.format(new Date()) + "%";
		Log.d(LOG_TAG, "today = " + today);
		String query = "select _id, name, birthday from mytable where image = 1 and birthday like '"
				+ today + "';";
		Cursor c = myDb.execQuery(query);
		// moveToFirst is false for an empty result, which sends control to the finishing branch.
		if (c.moveToFirst()) {
			Log.d(LOG_TAG, "Into BirthoysCursor has items=" + c.getCount());
			String[] from = new String[] { DB.COLUMN_NAME, DB.COLUMN_BIRTH };
			int[] to = new int[] { R.id.tvName, R.id.tvBirth };
			// The list from the last resume gives way to this one.
			if (sca != null) sca.getCursor().close();
			sca = new SimpleCursorAdapter(this, R.layout.item, c, from, to, 0) {

				@Override
				public View newView(Context context, Cursor cursor,
						ViewGroup parent) {
					View view = super.newView(context, cursor, parent);

					// getDimension returns pixels as a float and the cast truncates, so 48.75
					// becomes 48.
					float heightPx = getResources().getDimension(
							R.dimen.lvHeight);
					int height = (int) heightPx;
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					lp.height = height;

					// Set the height
					view.setLayoutParams(lp);
					return view;
				}
			};
			lvBirthday.setAdapter(sca);
		} else {
			Log.d(LOG_TAG, "Cursor has no items!");
			c.close();
			// RESULT_OK with finish tells the caller that nobody has a birthday today.
			isNoneBirthday = true;
			setResult(RESULT_OK);
			finish();
		}
		lvBirthday.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(),
						ShowPersonInfo.class);
				intent.putExtra("from", "Start");

				Log.d(LOG_TAG, "" + position);
				// getItem returns the adapter's cursor moved to the tapped row, so the id is read
				// from that row.
				Cursor thiscursor = (Cursor) sca.getItem(position);
				int personID = thiscursor.getInt(thiscursor
						.getColumnIndex(DB.COLUMN_ID));
				intent.putExtra(DB.COLUMN_ID, personID);
				// Request code 2 marks the result as coming from the person screen.
				startActivityForResult(intent, 2);
			}
		});
		myDb.close();
	}

	@Override
	public void onBackPressed() {
		// The result is set before the default back handling finishes the activity, so the caller
		// can tell this exit from the no-birthday one.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
