/*
 * Turns an EditText into a date field. Clicking it opens a DatePickerDialog, and the chosen day is
 * written back as yyyy-MM-dd text and kept in SelecteDate. One Calendar both seeds the dialog and
 * receives the pick, so each reopening starts on the previous choice, or on today before any
 * choice.
 */
package com.jalnodex.app.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditTextDateSelector implements View.OnClickListener, DatePickerDialog.OnDateSetListener{

    private EditText editText;
    private Calendar myCalendar;
    /**
     * When false, the picker's latest selectable day is the moment the dialog opens.
     */
    private boolean ShowFutureDate;
    private Context ctx;

    /**
     * Stays null until the user picks a day. It keeps the time of day from when the selector was
     * built.
     */
    public Date SelecteDate;
    /**
     * Epoch milliseconds for the earliest selectable day. The value 0 means no lower bound.
     */
    public long minDate = 0;

    public EditTextDateSelector(EditText editText, Context ctx, boolean ShowFutureDate) {
        this.editText = editText;
        this.editText.setOnClickListener(this);
        myCalendar = Calendar.getInstance();
        this.ctx = ctx;
        this.ShowFutureDate = ShowFutureDate;
    }
    public EditTextDateSelector(EditText editText, Context ctx, boolean ShowFutureDate, long minDate) {
        this.editText = editText;
        this.editText.setOnClickListener(this);
        myCalendar = Calendar.getInstance();
        this.ctx = ctx;
        this.ShowFutureDate = ShowFutureDate;
        this.minDate = minDate;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // monthOfYear is zero-based like Calendar.MONTH, so it is stored as is. The MM pattern
        // prints it one higher.
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        editText.setText(sdf.format(myCalendar.getTime()));
        // Removes any validation error once a date has been entered.
        editText.setError(null);
        SelecteDate = myCalendar.getTime();
    }

    @Override
    public void onClick(View v) {
        // A new dialog is built on every click, so the bounds are applied again each time it
        // opens.
        DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, this, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        if(!ShowFutureDate) {
            datePickerDialog.getDatePicker()
                    .setMaxDate(System.currentTimeMillis());
        }
        if(minDate != 0){
            datePickerDialog.getDatePicker()
                    .setMinDate(minDate);
        }
        datePickerDialog.show();
    }
}
