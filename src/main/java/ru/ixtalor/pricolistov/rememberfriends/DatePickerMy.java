/*
 * Shows a dialog with three number pickers for a day, a month and an optional year, and hands the
 * chosen date to the hosting activity's setDateString as "dd.MM" or "dd.MM.yyyy". onCreateView
 * inflates the layout, and onPrepareDialog finds the pickers in it, starts them at today's date
 * and attaches listeners. The listeners keep the strings sDay, sMonth and sYear in step with the
 * pickers, and a month change calls setDay to reset the number of days. The checkbox swaps the
 * year picker between a disabled four-entry stub and real years, and the leap field decides
 * whether February gets 28 or 29 days.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerMy extends DialogFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
    boolean fromFrag = false;
    NumberPicker day,month,year;
    String[] months;
    /**
     * Starts true so February offers 29 days until a real year is picked; unticking the year sets
     * it back to true.
     */
    boolean leap = true;
    CheckBox setYear;
    Dialog d;
    View v;
    /**
     * Two-digit parts joined by the Set button; a null sYear means the date is sent without a
     * year.
     */
    String sDay,sMonth,sYear;
    final String LOG_TAG = "myLogs";
    boolean isPhone;
    static Context ctx;

    public String setTrueMonth(int el){//преобразует номер месяца (с нуля) в строку с ведущим нулём: 0 в 01, 11 в 12
        if(el<10){
            sMonth="0" + el;
        }else{
            sMonth=""+el;
        }
      // Adds one to the zero-based month and pads it: 8 gives "09", while 9 already gives the
      // two-digit "10", hence the cut at 9 rather than 10.
      if(el<9) sMonth="0"+(el+1);else sMonth=""+(el+1);
        return sMonth;
    }

    public String setTrueDay(int el){//преобразует 1 в 01, 2 в 02 и т.д.
        if (el<10) sDay ="0"+el;else sDay ="" + el;
        return sDay;
    }

    /**
     * Only February (picker value 1) changes here; the other months keep the maximum that setDay
     * gave them. The picker lowers a day past the new maximum without telling its listener, so
     * sDay is taken from it again.
     */
    public void setLeap(){
        if(month.getValue()==1){
            if(leap){
                day.setMaxValue(29);
            }else{ day.setMaxValue(28);}
            sDay = setTrueDay(day.getValue());
        }
    }

    public DatePickerMy(){
    }

    public static DatePickerMy getInstance(boolean fromF){
        DatePickerMy df = new DatePickerMy();
        return df;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Read once per view; it picks the dialog width in onStart and which activity class
        // receives the date in onClick.
        isPhone = getResources().getBoolean(R.bool.isPhone);
        ctx = getActivity();
        Log.d(LOG_TAG, "onCreateDialog");
        d = getDialog();
        // Requested before the dialog gets its content view, since Android only accepts window
        // features before that point.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        v = inflater.inflate(R.layout.datepicker,null);
        // Runs after v is inflated, because it looks up every control inside v.
        onPrepareDialog();
        return v;
    }


    public void onStart() {
        super.onStart();
        int metricsW = getScreenWidth();
        if(isPhone) {
            // Phones get three quarters of the display width and other devices two thirds: on a
            // 1080-pixel-wide display that is 810 or 720 pixels, with the height fitted to the
            // content.
            getDialog().getWindow().setLayout((int) (metricsW * 0.75), WindowManager.LayoutParams.WRAP_CONTENT);
        }else{
            getDialog().getWindow().setLayout((int) (metricsW / 1.5), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public static int getScreenWidth(){
        // Taken from the system resources rather than the activity's, so it reports the default
        // display's width.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(){
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Finds the picker's selection-divider field by name through reflection and replaces its
     * drawable: true installs the normal divider, false the disabled one. If no field has that
     * name nothing changes, and failures are only logged.
     */
    private void setDividerColor(NumberPicker picker,Boolean mode) {//переключение цветов в NumberPicker
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                // Lets the reflective set go through even if the field is not public.
                pf.setAccessible(true);
                try {
                    if(mode) {
                        pf.set(picker, getResources().getDrawable(R.drawable.customdivider));
                    }else{
                        pf.set(picker, getResources().getDrawable(R.drawable.customdividerdisabled));
                    }
                } catch (IllegalArgumentException e) {
                    Log.v(LOG_TAG, "Illegal Argument Exception");
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    Log.v(LOG_TAG, "Resources NotFound");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.v(LOG_TAG, "Illegal Access Exception");
                    e.printStackTrace();
                }
                // Stops at the first match; field names declared in one class are unique.
                break;
            }
        }
    }

    private void onPrepareDialog() {
        if(isPhone) {
            Log.d(LOG_TAG, "in setting lp");
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.buttonsInDatePickerDialog);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        Button btnSet = (Button) v.findViewById(R.id.btnSetDate);//устанвка кнопок
        btnSet.setOnClickListener(this);
        // Clearing the transformation shows the label as written instead of letting the button's
        // theme transform it, for example into capitals.
        btnSet.setTransformationMethod(null);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancelDate);
        btnCancel.setOnClickListener(this);
        btnCancel.setTransformationMethod(null);

        setYear = (CheckBox) v.findViewById(R.id.chbSetYear);
        setYear.setOnCheckedChangeListener(this);
        day = v.findViewById(R.id.day);
        month = v.findViewById(R.id.month);
        year = v.findViewById(R.id.year);
        day.setMinValue(1);
        day.setMaxValue(31);

        // Picker values run from 0 to length-1 and index this array, so they are zero-based like
        // Calendar.MONTH and the cases in setDay.
        months = getResources().getStringArray(R.array.string_array_years);
        month.setDisplayedValues(months);
        month.setMinValue(0);
        month.setMaxValue(months.length-1);

        // Until the checkbox is ticked, the year picker shows the stub labels for values 0 to 3,
        // rests on 1 and is disabled, so it cannot change sYear.
        year.setDisplayedValues(getResources().getStringArray(R.array.string_array_years_stub));
        year.setMinValue(0);
        year.setMaxValue(3);
        year.setValue(1);
        setDividerColor(year,false);
        year.setEnabled(false);//состояние NumberPicker'ов по умолчанию

        setDividerColor(day,true);
        setDividerColor(month,true);

        // Blocking focus on the pickers' inner text field means values can only be scrolled, not
        // typed.
        day.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // setValue does not call a value-change listener, and the listeners are attached only
        // afterwards, so the strings for the opening date are set by hand.
        sDay = setTrueDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        day.setValue(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        sMonth = setTrueMonth(Calendar.getInstance().get(Calendar.MONTH));

        Log.d(LOG_TAG,"sMonth on Start="+sMonth);
        month.setValue(Calendar.getInstance().get(Calendar.MONTH));
        Log.d(LOG_TAG,"month on Start="+month.getValue());
        // Trims the day range to the current month; with the year still on the stub, setDay keeps
        // leap true and February gets 29.
        setDay(Calendar.getInstance().get(Calendar.MONTH));
        // The year checkbox starts unticked, so the date has no year.
        sYear = null;

        day.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                sDay = setTrueDay(newVal);
            }
        });

        month.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                sMonth = setTrueMonth(newVal);//размещение даты
                // Switching month can shrink the day range: going from day 31 in January to value
                // 3 sets the maximum to 30, the picker drops to 30, and setDay re-reads sDay as
                // "30".
                setDay(newVal);//размещение дней в августе, феврале и т.д
            }
        });

        year.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {//проверка - високосный ли год
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                GregorianCalendar year = new GregorianCalendar();
                // Reachable only while the checkbox is ticked, so newVal is a real year from 1800
                // up; the Gregorian rule makes 2000 leap and 1900 not.
                leap = year.isLeapYear(newVal);
                // setLeap acts only while February is shown; for other months the day range does
                // not depend on the year.
                setLeap();
                sYear = String.valueOf(newVal);
            }
        });
    }

    private void setDay(int el){
        // Maps the zero-based month value to its length: 0 (January) gets 31 days, 1 (February) 28
        // or 29, 3 (April) 30, and so on; a value outside 0 to 11 gets 30.
        switch(el){
            case 0: day.setMaxValue(31);break;
            case 1:
                sMonth = setTrueMonth(el);
                if(year.getMinValue()>1770) //если минимальное значение года больше 1770, год выбран и проверяется на високосность;
                    //иначе стоит заглушка и сохраняется текущее значение leap
                leap = new GregorianCalendar().isLeapYear(year.getValue());
                // While the year is on the stub, leap keeps its last value, which is true on
                // opening and after unticking.
                if(leap) {
                    day.setMaxValue(29);
                }else{
                    day.setMaxValue(28);
                }
                break;
            case 2: day.setMaxValue(31);break;
            case 3: day.setMaxValue(30);break;
            case 4: day.setMaxValue(31);break;
            case 5: day.setMaxValue(30);break;
            case 6: day.setMaxValue(31);break;
            case 7: day.setMaxValue(31);break;
            case 8: day.setMaxValue(30);break;
            case 9: day.setMaxValue(31);break;
            case 10: day.setMaxValue(30);break;
            case 11: day.setMaxValue(31);break;
            default: day.setMaxValue(30);break;
        }
        // The picker lowers a day past the new maximum without telling its listener.
        sDay = setTrueDay(day.getValue());
    }

    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnCancelDate: {
                // The host is cast by device type, InputEditPerson on phones and Start otherwise;
                // if that cast or call throws, the empty string goes to InputEditPerson instead.
                try {
                    if(isPhone){
                        ((InputEditPerson)getActivity()).setDateString("");
                    }else{
                        ((Start) getActivity()).setDateString("");
                    }
                } catch (Exception e) {
                    ((InputEditPerson) getActivity()).setDateString("");
                }
                // d is the dialog taken in onCreateView.
                d.dismiss();
                break;
            }
            case R.id.btnSetDate:{
                String date =null;

                // Day 5 in month value 2 gives "05.03"; with the year ticked and 1990 picked it
                // becomes "05.03.1990".
                if(sYear==null){
                    date=sDay+"."+sMonth;
                }else{
                    date=sDay+"."+sMonth+"."+sYear;
                }
                // Same host choice and fallback as Cancel.
                try{
                if(isPhone){
                    ((InputEditPerson)getActivity()).setDateString(date);
                }else{
                        ((Start)getActivity()).setDateString(date);}
                    Log.d(LOG_TAG,"activity"+getActivity().getClass().getName());
                    Log.d(LOG_TAG,"date="+date);
                }catch(Exception e){
                    Log.d(LOG_TAG,"exception!!!!!!");
                    ((InputEditPerson)getActivity()).setDateString(date);}
                d.dismiss();
                break;
            }
        }
    }

    public void onCheckedChanged(CompoundButton cb, boolean state) {
        if (state) {
            // The stub labels are cleared before the range widens, so the picker does not look up
            // labels past the end of the four-entry array.
            year.setDisplayedValues(null);
            // Set by hand because the setValue below does not reach the year listener.
            sYear ="" + Calendar.getInstance().get(Calendar.YEAR);
            year.setEnabled(true);
            // The real range runs from 1800 to 80 years past the current year.
            year.setMaxValue(Calendar.getInstance().get(Calendar.YEAR) + 80);
            // With a minimum of 1800, setDay's test for a minimum above 1770 now treats the picker
            // value as a real year.
            year.setMinValue(1800);
            year.setValue(Calendar.getInstance().get(Calendar.YEAR));
            setDividerColor(year,true);

            // Leap follows the current year the picker now shows, and setLeap corrects February's
            // maximum if February is shown.
            leap = new GregorianCalendar().isLeapYear(Calendar.getInstance().get(Calendar.YEAR));
            setLeap();
        } else {
            // Null drops the year from the Set result.
            sYear = null;
            // Clearing the labels before narrowing the range, then setting them back, restores the
            // disabled stub as onPrepareDialog built it.
            year.setDisplayedValues(null);
            year.setMinValue(0);
            year.setMaxValue(3);
            year.setDisplayedValues(getResources().getStringArray(R.array.string_array_years_stub));
            year.setValue(1);
            year.setEnabled(false);
            setDividerColor(year,false);
            leap = true;//когда год не отмечен, всегда считаем его високосным и выставляем 29 дней в феврале
            setLeap();
        }
    }

}
