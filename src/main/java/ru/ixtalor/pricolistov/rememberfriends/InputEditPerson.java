/*
 * Screen for adding a contact record or editing one, in edit mode when the launching intent
 * carries an "_id" extra. Each phone field has a MyTextWatcher that appends an empty phone row
 * when the last field gets text and removes the rows after a field that is cleared; the rows
 * change through Handler h on the main thread. The add button calls writeToBase, which joins the
 * phones with "|" and either updates the record by editId or inserts a new one, then sends the
 * widget-update broadcast. With auto-send SMS checked and more than one number, a dialog picks
 * targetPhoneSms first.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class InputEditPerson extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	static final String LOG_TAG = "myLogs";
	
	EditText name, phone, birthDate, notes, site, address, email;
	Button add;
	CheckBox chBAlarm, chBMoreData, chBAutoSendSms;
	/**
	 * Database helper; writeToBase and fillFieldsFromDB call open before each read or write, and
	 * the row is closed on save and on finish.
	 */
	DB db;
	TextView title;
	boolean fromShowAll;
	Intent intent;
	DialogFragment dlf;
	/**
	 * True from addRowsPhone until the end of fillPhonesFields, so the watchers ignore the setText
	 * calls that load stored phones.
	 */
	boolean willEdit;
	TableRow trAddress, trPhone, trEmail, trSite, trNotes, trow;
	/**
	 * -1 means add mode; set from the "_id" extra and reset to -1 after an update.
	 */
	int editId = -1;
	/**
	 * Set by fillFieldsFromDB; makes writeToBase update the record instead of inserting a new one.
	 */
	boolean isEdited;
	boolean isEditedDate;
	/**
	 * Set after an insert whose birthday matches today's dd.MM; onBackPressed returns it to the
	 * caller.
	 */
	boolean isAddedBirthday;
	LinearLayout llAddTel;
	/**
	 * Birthday as loaded from the database, compared with the field on save to set isEditedDate.
	 */
	String sBirthInit;
	/**
	 * Created on the main thread in onCreate, so the row changes that worker threads send as
	 * messages run where views may be touched.
	 */
	Handler h;
	/**
	 * Mirrors chBAutoSendSms through onCheckedChanged; onClick reads it to decide whether a target
	 * phone must be chosen.
	 */
	boolean isAutoSendSmsChecked;
	int countSymbols;
	TableRow trWithChbAutoSendSms;
	/**
	 * Number that auto-send SMS goes to; null when auto-send is off, and stored as "" in that
	 * case.
	 */
	String targetPhoneSms;
	final int STATUS_NONE = 0;		// опции скрыты
	final int STATUS_ADD_TEL =2;	// добавление номера телефона в таблицу (без отметки об успехе и сдвига)
	final int STATUS_DEL_TEL =3;	// удаление номера тейлефона из таблицы  (с соответствующим сдвигом)
	final int STATUS_SHOW = 1;		// опции отрисованы
	
	String query = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// A boolean resource chooses the fixed orientation: portrait on phones, landscape
		// otherwise.
		boolean isPhone = getResources().getBoolean(R.bool.isPhone);
		if(isPhone)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		
		setContentView(R.layout.add);
		
		Log.d(LOG_TAG, "onCreate");

		intent = getIntent();
		if (intent.hasExtra("action")) {
			fromShowAll = true;
		}
		// A missing "_id" leaves editId at -1, so the screen stays in add mode.
		if (intent.hasExtra("_id")) {
			Log.d(LOG_TAG, "hasExtraId");
			editId = intent.getIntExtra("_id", -1);
		}

		llAddTel = (LinearLayout) findViewById(R.id.llAddTel);
		
		title = (TextView) findViewById(R.id.tvTitleAdd);
		// The back arrow sits in the left compound drawable, and the right padding copies the left
		// padding.
		title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back, 0, 0, 0);
		title.setPadding(0, 0, title.getTotalPaddingLeft(), 0);
		title.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch that ends inside the left padding, where the drawable is drawn, acts as
				// the back button.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() >= title.getLeft()
							&& event.getX() <= (title.getLeft() + title
									.getTotalPaddingLeft())) {
						Log.d(LOG_TAG, "onTouchBack");
						onBackPressed();
					}
				}
				// Returning false lets the view go on handling the touch.
				return false;
			}
		});
		chBAlarm = (CheckBox) findViewById(R.id.chBAlarm);
		chBAutoSendSms = (CheckBox) findViewById(R.id.chBAutoSendSms);
		chBMoreData = (CheckBox) findViewById(R.id.chBMoreOptions);
		
		trAddress = (TableRow) findViewById(R.id.trowAddress);
		trPhone = (TableRow) findViewById(R.id.trowPhone);
		trEmail = (TableRow) findViewById(R.id.trowEmail);
		trSite = (TableRow) findViewById(R.id.trowSite);
		trNotes = (TableRow) findViewById(R.id.trowNotes);
		
		trWithChbAutoSendSms = (TableRow) findViewById(R.id.trWithChbAutoSendSms);
		

		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(this);

		birthDate = (EditText) findViewById(R.id.birthDate);

		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		// The main phone is tag 0 and the extra rows are tags 1, 2, …; MyTextWatcher compares a
		// tag with llAddTel's child count to know if its field is the last one.
		phone.setTag(0);
		
		phone.addTextChangedListener(new MyTextWatcher(phone));
		address = (EditText) findViewById(R.id.address);
		email = (EditText) findViewById(R.id.email);
		site = (EditText) findViewById(R.id.site);
		notes = (EditText) findViewById(R.id.notes);

		// create DB
		db = new DB(this);
		
		// STATUS_NONE and STATUS_SHOW hide or show the optional rows, extra phone rows included.
		// STATUS_ADD_TEL appends the row in msg.obj. STATUS_DEL_TEL removes arg2 children starting
		// at index arg1.
		h = new Handler(){ 
		    
		    @Override
		    public void handleMessage(Message msg) { 
		      switch (msg.what) {
		    case STATUS_NONE:
	    		trAddress.setVisibility(View.GONE);
	    		trEmail.setVisibility(View.GONE);
	    		trPhone.setVisibility(View.GONE);
	    		trSite.setVisibility(View.GONE);
	    		trNotes.setVisibility(View.GONE);
	    		if (llAddTel.getChildCount() > 0)
	    			for (int i = 0; i < llAddTel.getChildCount(); i++) {
	    				trow = (TableRow) llAddTel.getChildAt(i);
	    				trow.setVisibility(View.GONE);
	    			}
	    			break;
		    
	    	case STATUS_SHOW:
	    		trAddress.setVisibility(View.VISIBLE);
	    		trEmail.setVisibility(View.VISIBLE);
	    		trPhone.setVisibility(View.VISIBLE);
	    		trSite.setVisibility(View.VISIBLE);
	    		trNotes.setVisibility(View.VISIBLE);
	    		if (llAddTel.getChildCount() > 0)
	    			for (int i = 0; i < llAddTel.getChildCount();i++) {
	    				trow = (TableRow) llAddTel.getChildAt(i);
	    				trow.setVisibility(View.VISIBLE);
	    			}
	    		break;
		    	
		    case STATUS_ADD_TEL:
		    	Log.d(LOG_TAG, "onTextChanged in telephone edittext!");
				llAddTel.addView((View) msg.obj);
				Log.d(LOG_TAG,
						"llAddTel.count=" + llAddTel.getChildCount());
				break;
				
		    case STATUS_DEL_TEL:
		    	Log.d(LOG_TAG, "delete trows!");
		    	// Child i has tag i+1, so this keeps the cleared field and drops every row after
		    	// it; clearing tag 2 with 3 rows removes only index 2.
		    	llAddTel.removeViews(msg.arg1, msg.arg2);
		    	
		      } 
		    } 
		  };

		chBMoreData.setOnCheckedChangeListener(this);
		chBAutoSendSms.setOnCheckedChangeListener(this);

		// Fields are filled only after the listeners and handler exist, because loading the phones
		// checks chBMoreData and adds watchers.
		if (editId != -1) {
			Log.d(LOG_TAG,"editId="+editId);
			fillFieldsFromDB(editId);
		}
		

	}


	@Override
	protected void onResume() {
		// Keeps the soft keyboard hidden when the screen comes back.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		super.onResume();
	}

	/* Переопределение функции нажатия кнопки Назад */
	@Override
	public void onBackPressed () {
		// In both branches the caller gets RESULT_OK with an "addedBirthday" extra, true only if a
		// record with today's birthday was inserted.
		if (isAddedBirthday) {
			Bundle b = new Bundle();
			b.putBoolean("addedBirthday", true);
			db.close();
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			intent.putExtras(b);
			setResult(RESULT_OK,intent);
			finish();
			Log.d(LOG_TAG,"with added extras");
		}
		else {
			Bundle b = new Bundle();
			b.putBoolean("addedBirthday", false);
			db.close();
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			intent.putExtras(b);
			setResult(RESULT_OK,intent);
			finish();
			Log.d(LOG_TAG,"with no extras");
		}
		
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Filled only when auto-send is on: main phone first, then the non-empty extra rows in row
		// order.
		final ArrayList<String> phones = new ArrayList<String>();
		
		Log.d(LOG_TAG, "check Auto Send");
		
		switch(v.getId()) {
			case R.id.add:
				// Without auto-send no target number is needed, so the record is written at once.
				if (!isAutoSendSmsChecked){
					targetPhoneSms = null;
					writeToBase();
					break;
				}
				// Extra rows are read only when the main phone is non-empty.
				if (!phone.getText().toString().equals("")) {
					phones.add(phone.getText().toString());
					if (llAddTel.getChildCount() > 0) {
	    				for (int i=0; i < llAddTel.getChildCount(); i++) {
							EditText etTel = (EditText) ((TableRow) llAddTel.getChildAt(i)).getChildAt(1);
							String currentTel = etTel.getText().toString();
							if (!currentTel.equals(""))
								phones.add(currentTel);
	    				}
						Iterator it = phones.iterator();
						while (it.hasNext())
							Log.d(LOG_TAG,"phone="+it.next());
					}
				}
				// With two or more numbers, a single-choice list opens with the first one
				// preselected. OK stores the checked number and writes the record; Cancel writes
				// nothing.
				if(phones.size() > 1) {
					
					AlertDialog alertDialog;
					View lv = getLayoutInflater().inflate(R.layout.single_list, null);
					final ListView lvPhones = (ListView) lv.findViewById(R.id.lvPhones);
					lvPhones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_phone_item, phones);
					lvPhones.setAdapter(adapter);
					lvPhones.setItemChecked(0, true);
					
					alertDialog = new AlertDialog.Builder(this)
							.setNegativeButton(R.string.btnCancel, null)
							.setView(lv)
							.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									int item = lvPhones.getCheckedItemPosition();
									
									Log.d(LOG_TAG,"Choosen phone="+phones.get(item));
									targetPhoneSms = phones.get(item);
									writeToBase();
									dialog.dismiss();
								}
							}).create();
					
					alertDialog.show();
					
					// The dialog buttons exist only after show(), so their colour is set here.
					Button posBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button negBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		            negBtn.setTextColor(Color.parseColor("#A05BBB"));
		            posBtn.setTextColor(Color.parseColor("#A05BBB"));
				}
				else {
					// With exactly one number, it becomes the target without a dialog.
					targetPhoneSms = phones.get(0);
					writeToBase();
				}
				break;
				
			case R.id.birthDate:
				Log.d(LOG_TAG, "onCLick birth!");
				dlf = DatePickerMy.getInstance(true);
				dlf.show(getFragmentManager(), "dlf");
				break;
		}

	}

	private void writeToBase() {
		// Stored as the true value for checked boxes, and !hasImage as false, in both "image" and
		// "autosendsms".
		Boolean hasImage = true;
		if (isEdited) {
			ContentValues cv4Edit = new ContentValues();

			// An empty name blocks the update: the keyboard is hidden and a toast is shown, and
			// nothing is written.
			if (name.getText().toString().equals("")) {
				InputMethodManager imm = (InputMethodManager) 
						 		getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				Toast.makeText(
						InputEditPerson.this,
						R.string.nameFieldMustBeFullNecessarily,
						Toast.LENGTH_SHORT).show();
			} else {
				
				String nameToWrite = name.getText().toString();
				nameToWrite = MyParser.firstUpperCase(nameToWrite);
				String birthToWrite = birthDate.getText().toString();
				
				if (!sBirthInit.equals(birthToWrite))
					isEditedDate = true;
								
				String phoneToWrite = phone.getText().toString();
				
				// The phone column is the main number followed by getCommonPhone's suffix, e.g.
				// "111" + "|222" gives "111|222".
				phoneToWrite += getCommonPhone();
				
				String addressToWrite = address.getText().toString();
				
				String emailToWrite = email.getText().toString();
				
				String siteToWrite = site.getText().toString();


				String notesToWrite = notes.getText().toString();

				
				boolean isCheckedImage;
				if (chBAlarm.isChecked()) {
					isCheckedImage = true;
				} else
					isCheckedImage = false;
				
				if (targetPhoneSms != null)
					cv4Edit.put("target_phone", targetPhoneSms);
				else
					cv4Edit.put("target_phone", "");
				cv4Edit.put("name", nameToWrite);
				cv4Edit.put("birthday", birthToWrite);
				cv4Edit.put("phone", phoneToWrite);
				cv4Edit.put("address", addressToWrite);
				cv4Edit.put("email", emailToWrite);
				cv4Edit.put("site", siteToWrite);
				cv4Edit.put("notes", notesToWrite);
				if (isCheckedImage)
					cv4Edit.put("image", hasImage);
				else
					cv4Edit.put("image", !hasImage);
				
				// Авторассылка смс
				if (chBAutoSendSms.isChecked() )
					cv4Edit.put("autosendsms", hasImage);
				else
					cv4Edit.put("autosendsms", !hasImage);

				
				// The update is done by editId, then the widget broadcast is sent and the screen
				// closes with RESULT_OK.
				db.update(cv4Edit, editId);
				Log.d(LOG_TAG, "row updated");
				editId = -1;
				sendBroadcast(new Intent("ru.hanasaka.updateWidget"));
				Toast.makeText(InputEditPerson.this, getString(R.string.rowEdited), Toast.LENGTH_SHORT).show();
				db.close();
				setResult(RESULT_OK,new Intent());
				finish();
			}
		} else {

			// create ContentValues
			ContentValues cv = new ContentValues();
			Log.d(LOG_TAG, "--- Button has name add item ---");

			// An empty name blocks the insert; only a toast is shown.
			if (name.getText().toString().equals("")) {
				Toast.makeText(InputEditPerson.this,
						R.string.nameFieldMustBeFullNecessarily, Toast.LENGTH_SHORT).show();
			} else {
				Log.d(LOG_TAG, "--- Name and surname are not empty ---");
				String nameToWrite = name.getText().toString();
				nameToWrite = MyParser.firstUpperCase(nameToWrite);
				String birthToWrite = birthDate.getText().toString();
				Log.d(LOG_TAG,
						"today="
								+ new SimpleDateFormat("dd.MM")
										.format(new Date()));
				String phoneToWrite = phone.getText().toString();
				
				phoneToWrite += getCommonPhone();
				
				String addressToWrite = address.getText().toString();
				String emailToWrite = email.getText().toString();
				
				// Only the insert path passes email and site through
				// MyParser.getTrueStringToWriteToDB; the edit path stores them as typed.
				emailToWrite = MyParser.getTrueStringToWriteToDB(emailToWrite);
				String siteToWrite = site.getText().toString();
				
				siteToWrite = MyParser.getTrueStringToWriteToDB(siteToWrite);
				
				String notesToWrite = notes.getText().toString();


				boolean isCheckedImage;
				if (chBAlarm.isChecked())
					isCheckedImage = true;
				else
					isCheckedImage = false;

				Log.d(LOG_TAG, "--- Before db.open(): ---");
				db.open();
				Log.d(LOG_TAG, "--- Insert in mytable: ---");
								
				if (targetPhoneSms != null)
					cv.put("target_phone", targetPhoneSms);
				else
					cv.put("target_phone", "");
				cv.put("name", nameToWrite);
				cv.put("birthday", birthToWrite);
				cv.put("phone", phoneToWrite);
				cv.put("address", addressToWrite);
				cv.put("email", emailToWrite);
				cv.put("site", siteToWrite);
				cv.put("notes", notesToWrite);
				if (isCheckedImage)
					cv.put("image", hasImage);
				else
					cv.put("image", !hasImage);
				
				if (chBAutoSendSms.isChecked() )
					cv.put("autosendsms", hasImage);
				else
					cv.put("autosendsms", !hasImage);
				
				long recno = db.addRec(cv);
				Log.d(LOG_TAG, "row inserted, ID = " + recno);
				// Back tells the caller when someone with today's birthday was added.
				if (InputEditPersonFragment.checkWithRegExp(birthToWrite, new SimpleDateFormat("dd.MM").format(new Date())))
					isAddedBirthday = true;

							
				// The form is cleared for the next entry. Clearing phone fires its watcher with
				// tag 0 and no letters, which unchecks and hides auto-send and removes every extra
				// phone row.
				name.setText("");
				email.setText("");
				birthDate.setText("");
				phone.setText("");
				address.setText("");
				site.setText("");
				notes.setText("");

				// The name field gets focus here, so getCurrentFocus below has a window token for
				// hiding the keyboard.
				name.requestFocus();
				
				sendBroadcast(new Intent("ru.hanasaka.updateWidget"));
				
				Toast.makeText(InputEditPerson.this, R.string.rowInserted, Toast.LENGTH_SHORT).show();
				InputMethodManager imm = (InputMethodManager) 
									getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
				db.close();

			}
		}
	}

	/**
	 * Needs the rows from addRowsPhone: phones[0] goes to the main field and phones[k] to row k-1.
	 * Checking chBMoreData sends STATUS_SHOW, which makes the rows visible.
	 */
	private void fillPhonesFields(String[] phones) {

		Log.d(LOG_TAG, "childCount in llAddTel=" + llAddTel.getChildCount());
		chBMoreData.setChecked(true);
		if (phones != null && phones.length > 0) {
			phone.setText(phones[0]);
			int count = 0;
			// With ["111","222"] there are two rows: row 0 gets "222" and a watcher, and row 1
			// stays empty as the next input slot, its watcher added by addRowsPhone.
			while (count < phones.length - 1) {
				Log.d(LOG_TAG, "flag");
				trow = (TableRow) llAddTel.getChildAt(count);
				EditText etPhone = (EditText) trow.getChildAt(1);
				etPhone.addTextChangedListener(new MyTextWatcher(etPhone));

				count++;
				etPhone.setText(phones[count]);
			}
		}
		
		// Loading is done, so later typing in the phone fields again adds and removes rows.
		willEdit = false;
	}

	private void addRowsPhone(String[] phones) {

		if (phones != null) {
			// Inflates one hidden row per stored number, tagged 1..length and labelled from "2"
			// upward, so that one empty row follows the last stored extra number.
			for (int i = 1; i <= phones.length; i++) {
				trow = (TableRow) getLayoutInflater().inflate(R.layout.table_row,
								null, false);
				trow.setVisibility(View.GONE);
				TextView textview = (TextView) trow.getChildAt(0);
				EditText etPhone = (EditText) trow.getChildAt(1);
				etPhone.setTag(i); // N.B.: номер заполняемого поля варьируется в соответствии с числом добавленных записей, он начинается с 1

				textview.setText(getString(R.string.phone) + " " + (i + 1));
				llAddTel.addView(trow);
				
				if (i == phones.length)
					etPhone.addTextChangedListener(new MyTextWatcher(etPhone));
			}
		}
		
		// Set even when phones is null; fillPhonesFields clears it again, so the two must run in
		// this order.
		willEdit = true;
	}

	private void fillFieldsFromDB(int id) { // собственно его-то мы и будем
											// редактировать
		isEdited = true;
		db.open();
		Cursor c = db.getRecord(id);
		TextView tvTitleAdd = (TextView) findViewById(R.id.tvTitleAdd);
		tvTitleAdd.setText(R.string.editItem);
		if (c != null) {
			c.moveToFirst();
			int nameIndex = c.getColumnIndex("name");
			String nameFromDB = c.getString(nameIndex);
			name.setText(nameFromDB);

			int birthIndex = c.getColumnIndex("birthday");
			String birthFromDB = c.getString(birthIndex);
			birthDate.setText(birthFromDB);

			int addressIndex = c.getColumnIndex("address");
			String addressFromDB = c.getString(addressIndex);
			address.setText(addressFromDB);

			int phoneIndex = c.getColumnIndex("phone");
			// Taken after the field is set, so the value matches exactly what writeToBase later
			// reads back.
			sBirthInit = birthDate.getText().toString();
			
			// The stored phone string becomes an array; addRowsPhone must run before
			// fillPhonesFields, which writes into the rows it creates.
			String[] phones = MyParser.getArrayPhones(c.getString(phoneIndex));
			addRowsPhone(phones);
			fillPhonesFields(phones);
				
			int emailIndex = c.getColumnIndex("email");
			String emailFromDB = c.getString(emailIndex);
			
			// показ компонента с чекбоксом
			countSymbols = phone.getText().length();
			// The auto-send row is shown only if a main phone was loaded.
			if (countSymbols > 0) {
				trWithChbAutoSendSms.setVisibility(View.VISIBLE);
			}
			
			email.setText(emailFromDB);

			int imageIndex = c.getColumnIndex("image");
			int nImage = c.getInt(imageIndex);
			// A stored 0 means unchecked; any other integer means checked.
			if (nImage == 0)
				chBAlarm.setChecked(false);
			else
				chBAlarm.setChecked(true);
			int siteIndex = c.getColumnIndex("site");
			String siteFromDB = c.getString(siteIndex);
			site.setText(siteFromDB);

			int notesIndex = c.getColumnIndex("notes");
			String notesFromDB = c.getString(notesIndex);
			notes.setText(notesFromDB);
			
			// автоматическая рассылка смс
			int autoSendSmsIndex = c.getColumnIndex("autosendsms");
			int nAutoSendSms = c.getInt(autoSendSmsIndex);
			if (nAutoSendSms == 0)
				chBAutoSendSms.setChecked(false);
			else
				chBAutoSendSms.setChecked(true);
			c.close();
		}
		// слушатели галок
		chBMoreData.setOnCheckedChangeListener(this);
		// Labels the button for edit mode.
		add.setText("Редактировать");
	}

	public void setDateString(String dateStr) {
		// Replaces the birth date text; writeToBase stores it as it is.
		birthDate.setText(dateStr);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		Log.d(LOG_TAG, "onPrepareDialog");
	}

	@Override
	protected void onDestroy() {
		db.close();

		super.onDestroy();
	}
	
	/**
	 * One watcher per phone field; the field's tag gives its position, 0 for the main phone.
	 */
	class MyTextWatcher implements TextWatcher {

		EditText watchedEditText;
		boolean fromEdit = true;
		int tag;
		int childCount;
		/**
		 * Set in onTextChanged, which Android calls before afterTextChanged, so it holds the new
		 * text length.
		 */
		int countLetters = 0;
		/**
		 * Shared by this watcher's add and delete tasks.
		 */
		Message msg;

		
		
		
		MyTextWatcher(EditText edittext) {
			Log.d(LOG_TAG, "from constructor without flag. FromEdit=" + fromEdit);
			watchedEditText = edittext;
		}

		@Override
		public void afterTextChanged(Editable edittext) {
			// Skipped while stored phones are being loaded.
			if (!willEdit) {
				tag = (Integer) (watchedEditText.getTag());
	
				// показ компонента с чекбоксом
				if (tag>=0 && countLetters > 0 &&
						birthDate.getText().toString().length() > 0) {
					trWithChbAutoSendSms.setVisibility(View.VISIBLE);
				}
	
				// Здесь автоматически прячу компонент
				else if (tag == 0 && countLetters <= 0) {
					chBAutoSendSms.setChecked(false);
					trWithChbAutoSendSms.setVisibility(View.GONE);
				}
	
				childCount = llAddTel.getChildCount();
	
				if (countLetters > 0) { // есть кол-во букв -> создаем новое
					Log.d(LOG_TAG, "before actions tag=" + tag + " count=" + childCount);
					// childCount <= tag means no row follows this field, so a new empty one is
					// made. With the main phone typed and no rows, childCount 0 and tag 0 give a
					// row tagged 1 labelled "2". Further typing in the same field then finds
					// childCount > tag and adds nothing.
					if (childCount <= tag) {
						Log.d(LOG_TAG, "control");
						trow = (TableRow) getLayoutInflater().inflate(R.layout.table_row, null, false);
						TextView tvPhone = (TextView) trow.getChildAt(0);
						EditText etPhone = (EditText) trow.getChildAt(1);
						etPhone.setTag(tag + 1); // N.B.: номер заполняемого поля варьируется в соответствии с числом добавленных записей,
												// он начинается с 1 (0 - заполняется основной телефон)
						
						etPhone.addTextChangedListener(new MyTextWatcher(etPhone));
						tvPhone.setText(getString(R.string.phone) + " " + (childCount + 2));
						
						// The row is held here: trow is shared and may point to another row by the
						// time the thread runs.
						final TableRow newRow = trow;
						Runnable addRowTask = new Runnable() {
							
							@Override
							public void run() {
								msg = h.obtainMessage(STATUS_ADD_TEL, 0, 0, newRow);
								h.sendMessage(msg);
							}
						};
						
						// The thread only sends the message; addView runs on the handler's main
						// thread.
						new Thread(addRowTask).start();
						
					}
				} else { // нет букв -> удаление полей
					Log.d(LOG_TAG, "in deleting block tag=" + tag);
					// Rows exist after the cleared field; diff rows from index tag are removed, as
					// in the STATUS_DEL_TEL case.
					if (childCount > tag) {
						Log.d(LOG_TAG, "control deleting");
						final int ourTag = tag;
						final int diff = childCount - tag; 
						Runnable deleteRowTask = new Runnable() {
							
							@Override
							public void run() {
								msg = h.obtainMessage(STATUS_DEL_TEL, ourTag, diff, trow);
								h.sendMessage(msg);								
							}
						};
						
						new Thread(deleteRowTask).start();
					}
				}	
			}
			else {
				Log.d(LOG_TAG, "field not added");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() > 0) {
				countLetters = s.length();
			} else countLetters = 0;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// chBMoreOptions shows or hides the optional rows through the handler; chBAutoSendSms only
		// updates the flag.
		switch (buttonView.getId()) {
		case R.id.chBAutoSendSms:
			if (isChecked)
				isAutoSendSmsChecked = true;
			else
				isAutoSendSmsChecked = false;
			break;
			
		case R.id.chBMoreOptions:
			if (isChecked){
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						h.sendEmptyMessage(STATUS_SHOW);
						
					}
				}).start();
				
				break;
			}
				
			
			else {
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						h.sendEmptyMessage(STATUS_NONE);
						
					}
				}).start();
				
				break;
			}

		}

	}
	
	/**
	 * Builds the extra-phone suffix for the phone column. The last row is always the empty input
	 * slot, so it is left out. Rows "222","333","" give "|222|333". Rows "222","" give "|222". A
	 * single row gives "".
	 */
	private String getCommonPhone() {
		String commonPhone = "";
		int childCount = llAddTel.getChildCount();
		String tel = ""; // временная переменная
		
		if (childCount >0) {
			if (childCount != 1)
				commonPhone += "|"; // разделитель
			for (int i = 0; i < childCount - 1; i++) {
				EditText etTel = (EditText) ((TableRow) llAddTel.getChildAt(i)).getChildAt(1);
				tel = etTel.getText().toString();
				Log.d(LOG_TAG, "text=" + tel);
				commonPhone += tel;
				if (i < childCount - 2)
					commonPhone += "|"; // разделитель
			}
		}
		return commonPhone;
	}

}
