/*
 * Shows a dialog where the user picks an hour and a minute on two NumberPickers, which start at
 * the current time, and sends the result to the screen that opened it. onCreateView inflates the
 * layout and wires the two buttons, then calls onPrepareDialog, which fills and styles the
 * pickers. onStart sizes the window from the screen width. Change listeners keep sHours and
 * sMinutes as two-digit strings. onClick turns those strings into an "HH:MM" result and hands it,
 * with the fragment tag, to the Preferences activity on phones or to the PreferencesFragment in
 * the details pane otherwise.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class TimePickerMy extends DialogFragment implements View.OnClickListener{

    View v;
    Button ok;
    Button cancel;
    Dialog d;
    NumberPicker hour;
    NumberPicker minute;
    /**
     * Both strings are seeded in onPrepareDialog and updated by the picker listeners, so onClick
     * always reads zero-padded values.
     */
    String sHours;
    String sMinutes;
    /**
     * The array index equals the picker value, so labels[7] is "07".
     */
    String[] labels;
    /**
     * Read from a resource flag, this selects the dialog width, the button centering and the host
     * that receives the result.
     */
    boolean isPhone;
    private static final String LOG_TAG = "myLogs";
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog gets its content, which happens
        // after this view is returned.
        d = getDialog();
        isPhone = getResources().getBoolean(R.bool.isPhone);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        v = inflater.inflate(R.layout.timepicker, null);
        ok = (Button) v.findViewById(R.id.btnSetTimeDialog);
        cancel = (Button) v.findViewById(R.id.btnCancelTime);
                
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        
          
        // Runs last because it uses v, ok and cancel, which are assigned above.
        onPrepareDialog();
        return v;
    }

    /**
     * return current screen width
     * @return display width in pixels
     */
    public static int getOurScreenWidth(){
  	  return getScreenWidth();
  	}


  	@Override
  	public void onStart() {
  	  super.onStart();

  	  // For example, a width of 1080 pixels gives 810 on a phone (0.75) and 720 otherwise (divided
  	  // by 1.5).
  	  int width = TimePickerMy.getOurScreenWidth();
  	  if(isPhone)
  	    getDialog().getWindow().setLayout((int) (width * 0.75), WindowManager.LayoutParams.WRAP_CONTENT);
  	  else
  	    getDialog().getWindow().setLayout((int) (width / 1.5), WindowManager.LayoutParams.WRAP_CONTENT);
  	}
	
  	public static int getScreenWidth() {
	    // Uses the system display metrics, which describe the whole screen rather than this
	    // dialog's window.
	    return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	
	public static int getScreenHeight() {
	    return Resources.getSystem().getDisplayMetrics().heightPixels;
	}
    
    private void onPrepareDialog() {
    	if(isPhone) {
	      LinearLayout layout = (LinearLayout) v.findViewById(R.id.buttonsInTimePickerDialog);
	      Log.d(LOG_TAG, "in setting lp");
	      layout.setGravity(Gravity.CENTER);
    	}
    	
        hour = (NumberPicker) v.findViewById(R.id.hours);
        minute = (NumberPicker) v.findViewById(R.id.minutes);
        
        // Holds 60 entries, "00" to "59". The hour picker, with range 0 to 23, shows only the
        // first 24 of them.
        labels = new String[60];
        for (int j=0;j<60;j++) {
     	   if(j<10) {
     	   		labels[j] = "0"+j;
     	   	   }
     	   else labels[j]=j+"";
        }
        
        hour.setDisplayedValues(labels);
        minute.setDisplayedValues(labels);
        
        hour.setMinValue(0);
     	hour.setMaxValue(23);
     	minute.setMaxValue(59);
     	minute.setMinValue(0);
     	setDividerColor(hour,true);
     	setDividerColor(minute,true);
     	
     	// The pickers and strings start at the current time, so pressing OK without scrolling
     	// returns it; for example, 9:05 gives "09" and "05".
     	Calendar calendar = Calendar.getInstance();
     	int hours = calendar.get(Calendar.HOUR_OF_DAY);
     	int minutes = calendar.get(Calendar.MINUTE);
     	sHours = labels[hours];
     	sMinutes = labels[minutes];
     	
     	hour.setValue(hours);
     	minute.setValue(minutes);
     	
     	// Clearing the transformation method turns off text transforms such as all-caps, so the
     	// button text shows as written.
     	ok.setTransformationMethod(null);
     	cancel.setTransformationMethod(null);
     	
     	hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					sHours = setTrueTime(newVal);         
				}
			});
     	minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					sMinutes = setTrueTime(newVal);
				}
			});
    }
    
    /**
     * Pads to two digits in the same format as labels, so resTime is always "HH:MM", e.g. 9
     * becomes "09".
     */
    private String setTrueTime(int val) {
		String sVal;
		if(val<10) 
			sVal = "0"+val;
		else
			sVal = "" + val;
		return sVal;
	}

	// Replaces the picker's private selection divider drawable via reflection
	private void setDividerColor(NumberPicker picker, Boolean enable) {
        // Looks up the private divider field by name. If no field has that name, the picker keeps
        // its default divider.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {                
                pf.setAccessible(true);
                try {
                    if(enable) 
                        pf.set(picker, getResources().getDrawable(R.drawable.customdivider));
                    else
                        pf.set(picker, getResources().getDrawable(R.drawable.customdividerdisabled));
                } catch (IllegalArgumentException e) {
                    // On any of these failures the error is only logged and the default divider
                    // stays.
                    Log.v("myLogs", "Illegal Argument Exception");
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    Log.v("myLogs", "Resources NotFound");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.v("myLogs", "Illegal Access Exception");
                    e.printStackTrace();
                }
                // Only one field can match, so the scan stops at the first hit.
                break;
            }
        }        
    }
    
    private int setIntTime(String str) {
		// Input comes only from labels or setTrueTime, so it is digits only; "07" parses to 7.
		return Integer.parseInt(str);
	}

	@Override
    public void onClick(View v) {
    	// The tag tells the host which time setting opened this dialog, and it is passed through
    	// unchanged.
    	String tag=getTag();
    	Log.d(LOG_TAG, "tag of dialog ="+tag);
        switch(v.getId()) {
        case R.id.btnCancelTime:
        	// Cancel sends the default time text with -1 for both hour and minute to mark that no
        	// time was chosen.
        	if(isPhone)
	        	 ((Preferences)getActivity()).setTimeString(getResources().getString(R.string.defaultTimeAlarm), -1,-1,tag);
	        else
	        	((PreferencesFragment)getFragmentManager().findFragmentById(R.id.detailsContent)).setTimeString(getResources().getString(R.string.defaultTimeAlarm), -1,-1,tag);
	        d.dismiss();
        	break;
        case R.id.btnSetTimeDialog:
        	// For example, "07" and "30" give "07:30", and the host also gets the integers 7 and
        	// 30.
        	String resTime=sHours+":"+sMinutes;
	        Log.d(LOG_TAG, "resTime in onClick TimePickerMy="+resTime);
	        if(isPhone)
	        	((Preferences)getActivity()).setTimeString(resTime, setIntTime(sHours),setIntTime(sMinutes),tag);
	        else
	        	((PreferencesFragment)getFragmentManager().findFragmentById(R.id.detailsContent)).setTimeString(resTime, setIntTime(sHours),setIntTime(sMinutes),tag);
	        d.dismiss();
        	break;
        default:
        	break;
        }
    }

	

}
