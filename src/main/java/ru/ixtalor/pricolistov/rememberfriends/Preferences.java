/*
 * Settings screen for the app. It stores a reminder time and an automatic-SMS time in the
 * SharedPreferences files "time" and "timeSms" and schedules broadcasts for them through
 * AlarmManager. It saves the SMS text when the screen is left, and drives a password switch backed
 * by "mytable" in SQLite. It also exports contact rows to text dumps in the MDFriend folder on
 * external storage, and imports them back. The hours and minutes fields carry the chosen time from
 * setTimeString into setTime. The lvPhones list carries the chosen dump file from the import
 * dialog into onImportFromFile.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * Acts as the listener for the password switch. Its view click handler is empty; the time labels
 * are routed to onClickSetTime instead.
 */
public class Preferences extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	final static String LOG_TAG = "myLogs";
	/**
	 * Intent action for the reminder alarm sent to AlarmReceiver under request code 1.
	 */
	final public static String BROADCAST_ACTION = "ru.hanasaka.alarmbroadcast";
	/**
	 * Intent action for the auto-SMS alarm sent to AutoSenderSms under request code 2.
	 */
	final public static String BROADCAST_ACTION_AUTO_SMS = "ru.hanasaka.autosendsms";
	/**
	 * Name of the password database opened by the inner DBHelper.
	 */
	final static String DB_NAME = "enterDB";

	/**
	 * Created in onCreate; onPostExecute of the import calls close on it.
	 */
	DB db;
	AlertDialog dialog;
	Intent intent;
	/**
	 * Rebuilt whenever it is needed with the same component, action and request code.
	 * FLAG_UPDATE_CURRENT then yields a PendingIntent that AlarmManager treats as the same one, so
	 * cancel finds the alarm set earlier.
	 */
	PendingIntent pi;
	PendingIntent piSms;
	File dumpDir;
	TextView tvTime;
	DialogFragment df;
	AlarmManager am;
	EditText etNewPass;
	EditText etNewPassAgain;
	TableRow trChangeTextSMS;
	EditText etChangeSMSText;
	/**
	 * File "time" with keys control, h and m for the reminder. sPrefSms uses the same keys in
	 * "timeSms", and sPrefTextSMS keeps the SMS body under "text".
	 */
	public static SharedPreferences sPref;
	SharedPreferences.Editor ed;
	public static SharedPreferences sPrefSms;
	public static SharedPreferences sPrefTextSMS;
	SharedPreferences.Editor edTime;
	SharedPreferences.Editor edTextSMS;
	SharedPreferences.Editor edTimeSms;

	/**
	 * Daily repeat interval used only on the pre-KitKat setRepeating path.
	 */
	public final long PAUSE = AlarmManager.INTERVAL_DAY;

	TextView tvTimeAutoSms;
	View view;
	TextView tvTitlePref;
	/**
	 * -1 in hours or minutes means no time is chosen. Both schedules share these two fields. If
	 * both "control" flags are set, onCreate leaves them holding the auto-SMS time.
	 */
	int hours = -1;
	int minutes = -1;
	ListView lvPhones;
	ProgressDialog pd;
	private SwitchCompat switchCompat;
	/**
	 * Zero-pads the picked time: h=7, m=5 gives "07:05". It writes the result to tvTime and the
	 * fields but does not call setTime, so nothing is saved or scheduled here.
	 */
	TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int h, int m) {
			Log.d("myLogs", "onTimeSet");

			String tempH;
			String tempM;
			if (h < 10) {
				tempH = "0" + h;
			} else {

				tempH = h + "";
			}
			if (m < 10) {
				tempM = "0" + m;
			} else {
				tempM = m + "";
			}

			tvTime.setText(tempH + ":" + tempM);
			hours = h;
			minutes = m;

		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Same folder that export writes to; import lists its files.
		dumpDir = new File(Environment.getExternalStorageDirectory() + "/MDFriend");
		setContentView(R.layout.preferences);
		LayoutInflater li = getLayoutInflater();
		// Inflated once with no parent and reused as the content of every import dialog, which is
		// why its old parent is removed before each reuse.
		view = li.inflate(R.layout.single_list, null);
		lvPhones = (ListView) view.findViewById(R.id.lvPhones);
		trChangeTextSMS = (TableRow) findViewById(R.id.trChangeTextSMS);

		tvTitlePref = (TextView) findViewById(R.id.tvTitlePref);
		tvTitlePref.setVisibility(View.VISIBLE);

		switchCompat = (SwitchCompat) findViewById(R.id.switch_password);
		switchCompat.setOnCheckedChangeListener(this);
		Log.d("myLogs", "after setting listener");

		// Runs after the listener is attached. It detaches the listener around each setChecked, so
		// restoring the saved state opens no password dialog.
		setSwitchPass();

		db = new DB(this);

		tvTitlePref.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back, 0,
				0, 0);
		// Sets right padding equal to the left total padding measured before the call, which
		// includes the back drawable, so the title text is balanced between both sides.
		tvTitlePref.setPadding(0, 0, tvTitlePref.getTotalPaddingLeft(), 0);
		tvTitlePref.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A release whose x lies between getLeft() and getLeft() plus the left total
				// padding counts as a tap on the back icon. Any other touch returns false so
				// normal handling goes on.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (((event.getX() >= tvTitlePref.getLeft()) && (event
							.getX() <= tvTitlePref.getLeft()
							+ tvTitlePref.getTotalPaddingLeft()))) {
						Log.d("myLogs", "onTouchBack");
						onBackPressed();
						return true;
					}
				}
				return false;
			}

		});
		am = (AlarmManager) getSystemService(ALARM_SERVICE);

		tvTime = (TextView) findViewById(R.id.tvTime);
		tvTimeAutoSms = (TextView) findViewById(R.id.tvTimeAutoSms);

		sPrefTextSMS = getSharedPreferences("textSMS", MODE_PRIVATE);
		edTextSMS = sPrefTextSMS.edit();

		etNewPass = (EditText) findViewById(R.id.newPass);

		etChangeSMSText = (EditText) findViewById(R.id.editTextChangeTextSMS);
		// Shows the saved SMS text, or the default resource string if nothing has been saved yet.
		etChangeSMSText.setText(sPrefTextSMS.getString("text",
				getResources().getString(R.string.defaultTextSMS)));
		etNewPassAgain = (EditText) findViewById(R.id.newPassAgain);

		sPref = getSharedPreferences("time", MODE_PRIVATE);
		edTime = sPref.edit();
		// проверка на наличие записи и установка её в соответствующие TextView
		if (sPref.getBoolean("control", false)) {
			Log.d(LOG_TAG, "control=true");
			hours = sPref.getInt("h", 8);
			minutes = sPref.getInt("m", 0);
			String stringHour = setTrueTimeString(sPref.getInt("h", 8),
					sPref.getInt("m", 0));
			tvTime.setText(stringHour);
		}

		// SMS AUTOSENDER---------------------------------------
		sPrefSms = getSharedPreferences("timeSms", MODE_PRIVATE);
		edTimeSms = sPrefSms.edit();
		// Runs after the reminder block, so hours and minutes end up with the SMS values when both
		// are set.
		if (sPrefSms.getBoolean("control", false)) {
			Log.d(LOG_TAG, "controlSms=true");
			hours = sPrefSms.getInt("h", 8);
			minutes = sPrefSms.getInt("m", 0);
			String stringHour = setTrueTimeString(sPrefSms.getInt("h", 8),
					sPrefSms.getInt("m", 0));
			tvTimeAutoSms.setText(stringHour);
		}

		final ImageView ivInfo = (ImageView) findViewById(R.id.ivInfo);
		final ImageView ivImportFromBook = (ImageView) findViewById(R.id.ivImportFromBook);
		ivImportFromBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "onClick import from book!");

				Intent intent = new Intent(Preferences.this,
						ImportFromPhonebook.class);
				startActivity(intent);
			}
		});

		ivInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LayoutInflater li = getLayoutInflater();
				final View view = li.inflate(R.layout.info, null);
				dialog = new AlertDialog.Builder(Preferences.this).setView(view)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();
				TextView tvInfo = (TextView) view.findViewById(R.id.txtInfo);
				tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
				// An AlertDialog's buttons exist only after show(), so they are recolored after
				// it.
				Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
				okButton.setTextColor(Color.parseColor("#A05BBB"));
			}
		});

		ImageView ivImport = (ImageView) findViewById(R.id.ivImport);
		ivImport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "onClick import");
				// The chooser view is made once in onCreate: take it out of the last dialog first.
				if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
				TextView tvTitleDialogChoicePhone = (TextView) view
						.findViewById(R.id.tvTitleDialogChoicePhone);
				tvTitleDialogChoicePhone.setText(R.string.chooseFile);
				// No folder, or a folder with no entries, shows the same toast and opens no
				// dialog.
				if (!dumpDir.isDirectory()) {

					Toast.makeText(Preferences.this, R.string.noFilesToImport,
							Toast.LENGTH_SHORT).show();
				} else {
					if (dumpDir.listFiles().length == 0) {
						Toast.makeText(Preferences.this,
								R.string.noFilesToImport, Toast.LENGTH_SHORT)
								.show();
					} else {
						int length = dumpDir.listFiles().length;
						String[] fileNames = new String[length];
						// The list shows bare file names, the part after the last "/".
						// onImportFromFile joins the chosen name back onto dumpDir.
						for (int i = 0; i < length; i++) {
							String nameTemp = dumpDir.listFiles()[i].toString();
							nameTemp = nameTemp.substring(nameTemp
									.lastIndexOf("/") + 1);
							fileNames[i] = nameTemp;
						}

						lvPhones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						ArrayAdapter<String> fileAdapter = new ArrayAdapter<String>(
								Preferences.this, R.layout.list_phone_item, fileNames);
						lvPhones.setAdapter(fileAdapter);
						// Preselects the first file so getCheckedItemPosition is valid even if OK
						// is pressed at once.
						lvPhones.setItemChecked(0, true);

						AlertDialog dialogImportFromFile = new AlertDialog.Builder(
								Preferences.this).setNegativeButton(
								R.string.btnCancel, null).setView(view)
								.setPositiveButton(R.string.btnOk,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												Log.d(LOG_TAG,
														"onClickBtnOk! pos="
																+ lvPhones
																		.getCheckedItemPosition());
												// onImportFromFile reads the checked file name from
												// lvPhones while running in doInBackground.
												new ImporterFromFile().execute();
											}
										}).create();
						dialogImportFromFile.show();
						Button positiveButton = dialogImportFromFile
								.getButton(Dialog.BUTTON_POSITIVE);
						Button negativeButton = dialogImportFromFile
								.getButton(Dialog.BUTTON_NEGATIVE);
						negativeButton.setTextColor(Color.parseColor("#A05BBB"));
						positiveButton.setTextColor(Color.parseColor("#A05BBB"));

					}
				}

			}
		});
		ImageView ivExport = (ImageView) findViewById(R.id.ivExport);

		ivExport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = new AlertDialog.Builder(Preferences.this)
						.setTitle(
								Html.fromHtml("<font color='#a559bd'>"
										+ getResources().getString(
												R.string.exportDialogTitle)
										+ "</font>"))
						.setMessage(R.string.exportDialogMessage)
						.setNegativeButton(R.string.btnCancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Log.d(LOG_TAG, "in onClickExport");
										// When no external storage is reported, nothing is written
										// and the dialog simply closes.
										if (MyParser.isExternalStoragePresent()) {
											File sdPath = Environment
													.getExternalStorageDirectory();
											File myDir = new File(sdPath
													.toString()
													+ "/MDFriend");
											// A missing folder is made first; the dump is written
											// unless making it fails.
											if (!myDir.exists() && !myDir.mkdirs()) {
													Toast.makeText(
															Preferences.this,
															"error creating directory",
															Toast.LENGTH_SHORT)
															.show();
											} else {
												Log.d(LOG_TAG,
														"Тут будет создание файла");
												// Names the file
												// dump<day.month.year_hour.minute.second>.txt.
												// FileWriter opens in append mode, so a second
												// export in the same second adds lines to the same
												// file.
												SimpleDateFormat sdf = new SimpleDateFormat(
														"dd.MM.yyyy_HH.mm.ss");
												String strTime = sdf
														.format(new Date());
												Log.d(LOG_TAG, "dump" + strTime
														+ ".txt");
												File export = new File(myDir
														.toString(), "dump"
														+ strTime + ".txt");
												FileWriter fw;
												try {
													fw = new FileWriter(export,
															true);
													DB db = new DB(
															Preferences.this);
													db.open();
													Cursor cursor = db
															.getAllData();
													String row = "";
													if (cursor != null) {
														String[] columnNames = cursor
																.getColumnNames();
														// Writes one line per record: every column in cursor
														// order, each followed by "||". Newlines become
														// spaces so a record stays on one line, and null or
														// empty values become "*". Columns id and name with
														// values 3 and null give "3||*||".
														while (cursor
																.moveToNext()) {
															row = "";
															for (int i = 0, length = columnNames.length; i < length; i++) {
																String tempField = cursor
																		.getString(cursor
																				.getColumnIndex(columnNames[i]));
																if (tempField != null) {
																	tempField = tempField
																			.replace(
																					'\n',
																					' ');
																}
																if (tempField == null
																		|| "".equals(tempField)) {
																	tempField = "*";
																}
																row += tempField
																		+ "||";
															}

															fw.append(row + "\n");
														}
														fw.flush();
													}
													cursor.close();
													db.close(); // закрываем
													// подключение к БД
													fw.close();
													Toast.makeText(
															Preferences.this,
															R.string.toastExportSuccessful,
															Toast.LENGTH_SHORT)
															.show();
												} catch (IOException e) {
													Toast.makeText(
															Preferences.this,
															R.string.toastExportUnsuccessful,
															Toast.LENGTH_SHORT)
															.show();
													e.printStackTrace();
												}
											}
										}
										dialog.dismiss();
									}
								}).create();
				dialog.show();
				Button positiveButton = dialog
						.getButton(Dialog.BUTTON_POSITIVE);
				Button negativeButton = dialog
						.getButton(Dialog.BUTTON_NEGATIVE);
				positiveButton.setTextColor(Color.parseColor("#A05BBB"));
				negativeButton.setTextColor(Color.parseColor("#A05BBB"));
			}
		});

	}

	/**
	 * Reads every line of the chosen dump, turns each valid one back into a record and inserts it
	 * unless db.isSameRow reports it already exists. It returns how many rows were inserted.
	 * Fields are taken by position: 0 is the id, and 1 to 10 are name, birthday, phone, address,
	 * email, image, autosendsms, site, notes and target_phone.
	 */
	private int onImportFromFile() {
		ArrayList<String> arrFromFile = new ArrayList<String>();
		File file = new File(dumpDir.toString(),
				(String) lvPhones.getItemAtPosition(lvPhones
						.getCheckedItemPosition()));
		BufferedReader br = null;
		try {
			// A read error is only logged; lines collected before it are still imported.
			br = new BufferedReader(new FileReader(file));

			// читаем содержимое
			while (br.ready()) {
				arrFromFile.add(br.readLine());

			}
			br.close();

		} catch (Exception e) {
			Log.d(LOG_TAG, "ERROR in reading from file "
					+ e.getClass().getSimpleName());
		}
		DB db = new DB(this);
		db.open();

		int cnt = 0;
		for (String row : arrFromFile) {
			ContentValues cv = new ContentValues();

			// Pattern.quote is needed because | is regex alternation; unquoted, "||" would match
			// the empty string and split between characters. String.split drops trailing empty
			// strings, so "3||*||" becomes ["3", "*"].
			String[] arrRow = row.split(Pattern.quote("||"));
			// The first field must parse as an integer, else the line is no dump row and is
			// skipped. The parsed value is not used for the insert.
			int id;
			try {
				id = Integer.parseInt(arrRow[0]);
			} catch (NumberFormatException e) {
				continue;
			}

			for (int i = 0; i < arrRow.length; i++) {
				// Reverses the export's mapping of empty or null fields to "*".
				if (arrRow[i].equals("*")) {
					arrRow[i] = "";
				}
				Log.d(LOG_TAG, "arrRow[" + i + "]" + arrRow[i]);
			}

			if (!db.isSameRow(arrRow)) {
				cv.put("name", arrRow[1]);
				cv.put("birthday", arrRow[2]);
				cv.put("phone", arrRow[3]);
				cv.put("address", arrRow[4]);
				cv.put("email", arrRow[5]);
				cv.put("image", arrRow[6]);
				cv.put("autosendsms", arrRow[7]);
				cv.put("site", arrRow[8]);
				cv.put("notes", arrRow[9]);
				cv.put("target_phone", arrRow[10]);
				db.addRec(cv);
				cnt++;

			}

		}
		db.close();
		// Counts inserted rows only; lines that are skipped or already present are not included.
		return cnt;
	}

	/**
	 * Reads the first row of mytable through Start.DBHelper and sets the switch from it. No row
	 * means off. Otherwise is_pass is parsed as an integer, and anything nonzero means on; a
	 * boolean true put through ContentValues is stored as 1. Any exception is only logged and
	 * leaves the switch as it was.
	 */
	private void setSwitchPass() {
		try {
			Start.DBHelper dbHelper = new Start.DBHelper(this);
			SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
			Cursor cursor = sqLiteDatabase.query("mytable", null, null, null,
					null, null, null);
			if (!cursor.moveToFirst()) {
				Log.d("myLogs", "Записей пароля не найдено!");
				cursor.close();
				dbHelper.close();
				// The listener is removed around setChecked so the change does not run
				// onCheckedChanged.
				switchCompat.setOnCheckedChangeListener(null);
				switchCompat.setChecked(false);
				switchCompat.setOnCheckedChangeListener(this);
			} else {
				cursor.moveToFirst();
				String isPass = cursor.getString(cursor
						.getColumnIndex("is_pass"));
				cursor.close();
				dbHelper.close();
				if (Integer.parseInt(isPass) != 0) {
					Log.d("myLogs", "Значение пароля НЕ нулевое!");
					switchCompat.setOnCheckedChangeListener(null);
					switchCompat.setChecked(true);
					switchCompat.setOnCheckedChangeListener(this);
				} else {
					Log.d("myLogs", "Значение пароля нулевое!");
					switchCompat.setOnCheckedChangeListener(null);
					switchCompat.setChecked(false);
					switchCompat.setOnCheckedChangeListener(this);
				}
			}
		} catch (Exception e) {
			Log.d("myLogs", "some problem inside Preferences.setSwitchPass() "
					+ e.getClass() + " = " + e.getMessage());
		}

	}

	/**
	 * Leaving the screen saves the SMS text that AutoSenderSms sends.
	 */
	@Override
	protected void onPause() {
		edTextSMS.putString("text", etChangeSMSText.getText().toString()).commit();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Keeps the soft keyboard hidden when the screen comes back, despite the EditText fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onResume();
	}

	public void onClickSetTime(View v) {
		Log.d(LOG_TAG, "onCLick setTime");
		// A fresh picker each time; its tag tells which label and schedule it sets.
		df = new TimePickerMy();
		// The reminder label opens the picker tagged "alarm", the auto-SMS label tagged "sms".
		if (v.getId() == R.id.tvTime) {
			df.show(getFragmentManager(), "alarm");
		} else if (v.getId() == R.id.tvTimeAutoSms) {
			df.show(getFragmentManager(), "sms");
		}

	}

	/**
	 * Takes the chosen time and a flag. "alarm" selects the reminder and any other flag the
	 * auto-SMS. With -1 in either number, the label is reset to the default text, and setTime then
	 * sees that text and cancels. ("07:30", 7, 30, "alarm") shows "07:30", stores 7 and 30, and
	 * schedules the reminder.
	 */
	public void setTimeString(String stringTime, int hours, int minutes,
			String flag) {
		if (hours == -1 || minutes == -1) {
			if (flag.equals("alarm")) {
				tvTime.setText(R.string.defaultTimeAlarm);
				setTime(1);
			} else {
				Log.d(LOG_TAG, "before setDefault text");
				tvTimeAutoSms.setText(R.string.defaultTimeAlarm);
				setTime(2);
			}
		} else {
			if (flag.equals("alarm")) {
				tvTime.setText(stringTime);
				this.hours = hours;
				this.minutes = minutes;
				setTime(1);
			} else {
				tvTimeAutoSms.setText(stringTime);
				this.hours = hours;
				this.minutes = minutes;
				setTime(2);
			}
		}

	}

	/**
	 * 1 is the reminder and 2 the auto-SMS. It chooses between scheduling and cancelling by
	 * comparing the label with the default text, not by the fields, so the label must be updated
	 * before this call.
	 */
	protected void setTime(int dialogFlag) {
		String defaultTextValue = getResources().getString(
				R.string.defaultTimeAlarm);
		if (dialogFlag == 1) {
			if (!tvTime.getText().toString().equals(defaultTextValue)) {

				// Saved so onCreate can show the time again next time.
				edTime.putBoolean("control", true);
				edTime.putInt("h", hours);
				edTime.putInt("m", minutes);
				Log.d(LOG_TAG, "hAlarm=" + hours);
				Log.d(LOG_TAG, "mAlarm=" + minutes);
				edTime.commit();

				intent = new Intent(Preferences.this, AlarmReceiver.class);
				intent.setAction(BROADCAST_ACTION);
				// Milliseconds until the next occurrence of hours:minutes.
				long diff = setUpAlarm(hours, minutes);

				pi = PendingIntent.getBroadcast(Preferences.this, 1, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// API 19 and up gets a one-shot exact alarm. Older versions get a repeating alarm
				// every PAUSE, starting at the same moment.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // если ОС 4.4 KitKat и выше,
					Log.d(LOG_TAG, "before set Exact. diff=" + diff);
					am.setExact(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() + diff, pi);
				} else {
					Log.d(LOG_TAG, "before setRepeating. diff=" + diff
							+ "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
					GregorianCalendar gc = new GregorianCalendar();

					am.setRepeating(AlarmManager.RTC_WAKEUP,
							gc.getTimeInMillis() + diff, PAUSE, pi);
				}

			} else {

				// With control false, onCreate leaves the label at its default.
				sPref = getSharedPreferences("time", MODE_PRIVATE);
				SharedPreferences.Editor ed = sPref.edit();
				ed.putBoolean("control", false);
				ed.commit();
				Log.d(LOG_TAG, "MainActivity onStopNotif");
				if (am != null) {
					Log.d(LOG_TAG, "canselling am");
				}
				// pi is unset when no time was set since the screen opened.
				pi = PendingIntent.getBroadcast(Preferences.this, 1, new Intent(Preferences.this, AlarmReceiver.class).setAction(BROADCAST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);
				// Also cancels the alarm held in Receiver's static fields when one is set there.
				if (Receiver.am != null) {
					Receiver.am.cancel(Receiver.pi);
				}
				GregorianCalendar gc = new GregorianCalendar();
				long timeMillis = gc.getTimeInMillis();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Log.d(LOG_TAG, "befor sending cancel");
					intent = new Intent(Preferences.this, AlarmReceiver.class);
					intent.setAction(BROADCAST_ACTION);
					// On API 19 and up, AlarmReceiver is told right away, through the isCanceled
					// extra, that the reminder was turned off.
					intent.putExtra("isCanceled", true);
					pi = PendingIntent.getBroadcast(Preferences.this, 1, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					try {
						pi.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				} else {
					// Schedules a repeating alarm on a PendingIntent built from the action alone,
					// then cancels it at once, so no alarm for that intent is left set.
					intent = new Intent(BROADCAST_ACTION);
					pi = PendingIntent.getBroadcast(Preferences.this, 1, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					am.setRepeating(AlarmManager.RTC_WAKEUP, timeMillis
							+ AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi);
					am.cancel(pi);
				}

				// Back to the unset state.
				hours = -1;
				minutes = -1;

			}
		} else if (dialogFlag == 2) {
			Log.d(LOG_TAG, "in setTime, branch send sms");
			if (!tvTimeAutoSms.getText().toString().equals(defaultTextValue)) {

				edTimeSms.putBoolean("control", true);
				edTimeSms.putInt("h", hours);
				edTimeSms.putInt("m", minutes);
				Log.d(LOG_TAG, "hSms=" + hours);
				Log.d(LOG_TAG, "mSms=" + minutes);
				edTimeSms.commit();

				intent = new Intent(Preferences.this, AutoSenderSms.class);
				intent.setAction(BROADCAST_ACTION_AUTO_SMS);
				long diff = setUpAlarm(hours, minutes);

				piSms = PendingIntent.getBroadcast(Preferences.this, 2, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // если ОС 4.4 KitKat и выше,
					Log.d(LOG_TAG, "before set Exact. diff=" + diff);
					am.setExact(AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() + diff, piSms);
				} else {
					Log.d(LOG_TAG, "before setRepeating. diff=" + diff
							+ "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
					GregorianCalendar gc = new GregorianCalendar();
					// Clears any earlier alarm on piSms before setting the daily one.
					am.cancel(piSms);
					am.setRepeating(AlarmManager.RTC_WAKEUP,
							gc.getTimeInMillis() + diff, PAUSE, piSms);

				}

			} else {

				sPrefSms = getSharedPreferences("timeSms", MODE_PRIVATE);
				edTimeSms = sPrefSms.edit();
				edTimeSms.putBoolean("control", false);
				edTimeSms.commit();
				Log.d(LOG_TAG, "PrefFragm onStopSms");
				if (am != null) {
					Log.d(LOG_TAG, "canselling am with piSms");
					piSms = PendingIntent.getBroadcast(Preferences.this, 2, new Intent(Preferences.this, AutoSenderSms.class).setAction(BROADCAST_ACTION_AUTO_SMS), PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(piSms);
				}
				if (Receiver.am != null) {
					Receiver.am.cancel(Receiver.piSms);
				}
				hours = -1;
				minutes = -1;

			}
		} else {
			Log.d(LOG_TAG, "Error initializing flag of dialog timePicker");
		}
	}

	/**
	 * Encrypts the new password with Crypto.encryptKey and writes it into the first row of mytable
	 * with is_pass true. If the row is missing, getString throws, the error toast shows, and
	 * nothing is committed.
	 */
	private void setPassword() {
		String psw = Crypto.encryptKey(etNewPass.getText().toString());
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("is_pass", true);
		contentValues.put("password", psw);
		// endTransaction in finally commits only if setTransactionSuccessful was reached; an
		// exception rolls the update back.
		sqLiteDatabase.beginTransaction();
		try {
			Cursor cursor = sqLiteDatabase.query("mytable", null, null, null,
					null, null, null);
			cursor.moveToFirst();
			String id = cursor.getString(cursor.getColumnIndex("id"));
			// The row is addressed by the id read from the first row.
			sqLiteDatabase.update("mytable", contentValues, "id=" + id, null);
			cursor.close();
			// Run transaction successful
			sqLiteDatabase.setTransactionSuccessful();
			etNewPass.setText("");
			etNewPassAgain.setText("");
			Toast.makeText(this,
					R.string.passwordChanged,
					Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			Toast.makeText(this,
					String.valueOf(e.getClass()) + " error."
							+ e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.d("myLogs", String.valueOf(e.getClass()) + " error. "
					+ e.getMessage());
		} finally {
			sqLiteDatabase.endTransaction();
			dbHelper.close();
		}

	}

	/**
	 * Marks the first row as having no password and stores "none" in place of the hash. Failures
	 * are only logged, and the success toast appears only after setTransactionSuccessful.
	 */
	private void deletePassword() {
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("is_pass", false);
		contentValues.put("password", "none");
		sqLiteDatabase.beginTransaction();
		try {
			Cursor cursor = sqLiteDatabase.query("mytable", null, null, null,
					null, null, null);
			cursor.moveToFirst();
			String id = cursor.getString(cursor.getColumnIndex("id"));
			sqLiteDatabase.update("mytable", contentValues, "id=" + id, null);
			cursor.close();
			// Run transaction successful
			sqLiteDatabase.setTransactionSuccessful();
			Toast.makeText(this,
					R.string.passwordDeleted,
					Toast.LENGTH_SHORT).show();
			etNewPass.setText("");
			etNewPassAgain.setText("");

		} catch (Exception e) {
			Log.d("myLogs", String.valueOf(e.getClass()) + " error. "
					+ e.getMessage());
		} finally {
			sqLiteDatabase.endTransaction();
			dbHelper.close();
		}

	}

	/**
	 * Shows a spinner while onImportFromFile runs off the UI thread. countItems is written in
	 * doInBackground and read in onPostExecute, which runs after it.
	 */
	class ImporterFromFile extends AsyncTask<Void, Integer, Void> {
		int countItems;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(Preferences.this, R.style.myProgressDialog);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(getResources().getString(R.string.pleaseWait));
			pd.setIndeterminate(true);
			ProgressBar spinner = new ProgressBar(Preferences.this);
			// mutate() gives this drawable its own state, so the tint does not affect other
			// ProgressBars that share it.
			Drawable drawable = spinner.getIndeterminateDrawable().mutate();
			drawable.setColorFilter(
					ContextCompat.getColor(Preferences.this,
							R.color.mytheme_color), PorterDuff.Mode.SRC_IN);
			pd.setIndeterminateDrawable(drawable);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			countItems = onImportFromFile();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			db.close();
			Toast.makeText(
					Preferences.this,
					getResources().getString(R.string.importedRows)
							+ countItems, Toast.LENGTH_SHORT).show();
			// Tells receivers of this action that rows were added.
			Intent intent = new Intent("ru.hanasaka.updateWidget");
			sendBroadcast(intent);
		}

	}

	/**
	 * Same zero-padding as myCallBack: (8, 0) gives "08:00".
	 */
	private String setTrueTimeString(int hours, int minutes) {
		String h = "";
		String m = "";
		if (hours < 10) {
			h = "0" + hours;
		} else {
			h = hours + "";
		}
		if (minutes < 10) {
			m = "0" + minutes;
		} else {
			m = minutes + "";
		}

		return h + ":" + m;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns milliseconds from now until hoursOfDay:minutes:00.000 today, or the same time
	 * tomorrow if that has passed. At 10:00 a target of 09:30 gives -30 minutes, then plus one
	 * day, which is 23.5 hours. Static, so it uses no instance state.
	 */
	protected static long setUpAlarm(int hoursOfDay, int minutes) {
		GregorianCalendar gcTemp = new GregorianCalendar();
		gcTemp.set(Calendar.HOUR_OF_DAY, hoursOfDay);
		gcTemp.set(Calendar.MINUTE, minutes);
		gcTemp.set(Calendar.SECOND, 0);
		gcTemp.set(Calendar.MILLISECOND, 0);

		long result = gcTemp.getTime().getTime() - System.currentTimeMillis();
		if (result < 0) {
			Log.d(LOG_TAG, "negative diff");
			result += AlarmManager.INTERVAL_DAY; // ставить на завтра
		}
		return result;
	}

	/**
	 * Id 13 builds the about dialog from the info layout with clickable links; any other id goes
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		final View view;
		switch (id) {

		case 13:
			LayoutInflater li = getLayoutInflater();
			view = li.inflate(R.layout.info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.aboutProg)
					.setView(view)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			TextView tvInfo = (TextView) view.findViewById(R.id.txtInfo);
			tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
			return dialog;

		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Switching on opens the set-password dialog and switching off asks for confirmation to
	 * delete. Each path that leaves the stored password unchanged puts the switch back with the
	 * listener detached, so no second dialog opens.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		if (checked) {
			LayoutInflater li = getLayoutInflater();
			View view = li.inflate(R.layout.set_password, null);
			// Rebinds these fields to the dialog's inputs, which setPassword then reads.
			etNewPass = (EditText) view.findViewById(R.id.newPass);
			etNewPassAgain = (EditText) view.findViewById(R.id.newPassAgain);

			dialog = new AlertDialog.Builder(this)
					.setNegativeButton(R.string.no, null)
					.setView(view)
					.setNegativeButton(R.string.btnCancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switchCompat.setOnCheckedChangeListener(null);
									switchCompat.setChecked(false);
									switchCompat.setOnCheckedChangeListener(Preferences.this);
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Empty input and mismatched entries each show a toast and turn the
							// switch off; only two equal, non-empty entries reach setPassword.
							if (TextUtils.isEmpty(etNewPass.getText()
									.toString())
									|| TextUtils.isEmpty(etNewPassAgain
											.getText().toString())) {
								Toast.makeText(
										Preferences.this,
										Preferences.this
												.getResources()
												.getString(
														R.string.passwordCouldNotBeEmpty),
										Toast.LENGTH_SHORT).show();
								dialog.dismiss();
								switchCompat.setOnCheckedChangeListener(null);
								switchCompat.setChecked(false);
								switchCompat.setOnCheckedChangeListener(Preferences.this);
							} else {
								if (!etNewPass.getText().toString()
										.equals(etNewPassAgain.getText().toString())) {
									Toast.makeText(
											Preferences.this,
											Preferences.this
													.getResources()
													.getString(
															R.string.passwordsNotSame),
											Toast.LENGTH_SHORT).show();
									dialog.dismiss();
									switchCompat.setOnCheckedChangeListener(null);
									switchCompat.setChecked(false);
									switchCompat.setOnCheckedChangeListener(Preferences.this);
								} else {
									setPassword();

								}
							}
							dialog.dismiss();
						}
					}).create();

			// Touches outside the dialog do not dismiss it.
			dialog.setCanceledOnTouchOutside(false);

			// Width is the returned screen width divided by 1.1: 1080 gives 981 pixels after the
			// cast.
			int width = TimePickerMy.getOurScreenWidth();
			dialog.getWindow().setLayout((int) (width / 1.1), ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.show();
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
			negativeButton.setTextColor(Color.parseColor("#A05BBB"));
			positiveButton.setTextColor(Color.parseColor("#A05BBB"));
		} else {
			// Cancel turns the switch back on; Yes calls deletePassword and leaves it off.
			dialog = new AlertDialog.Builder(this)
					.setNegativeButton(R.string.no, null)
					.setTitle(
							Html.fromHtml("<font color='#a559bd'>"
									+ getResources().getString(
											R.string.doYouWantDeletePass)
									+ "</font>"))
					.setMessage(R.string.areYouShure)
					.setNegativeButton(R.string.btnCancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switchCompat.setOnCheckedChangeListener(null);
									switchCompat.setChecked(true);
									switchCompat.setOnCheckedChangeListener(Preferences.this);
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deletePassword();
									dialog.dismiss();
								}
							}).create();
			dialog.show();
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
			negativeButton.setTextColor(Color.parseColor("#A05BBB"));
			positiveButton.setTextColor(Color.parseColor("#A05BBB"));
		}

	}

	/**
	 * Opens DB_NAME at version 1. onCreate runs only when the file is first made and creates
	 * mytable with id, is_pass and password but inserts no row. onUpgrade does nothing.
	 */
	class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(LOG_TAG, "--- onCreate database enter---");
			// create table with fields
			String sql = "create table mytable ("
					+ "id integer primary key autoincrement," + "is_pass boolean,"
					+ "password text" + ");";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
