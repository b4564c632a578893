/*
 * Shows a day/month/year picker built from three spinners and keeps the picked date in customDate.
 * showDialog copies the caller's calendar, fills the month and year spinners, then calls
 * setDateUI, which clamps the day to the month's length and rebuilds the day spinner. The day
 * spinner sets the day directly, while month and year changes go through setDateUI so that the day
 * list always matches the chosen month. OK dismisses and then runs the caller's task, which can
 * read customDate; cancel only dismisses.
 */
package com.melsaza.besttechtracking;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class CustomDateDialogUI {

    Context context;
    Dialog dialog;
    private Spinner spinnerDay, spinnerMonth, spinnerYear;
    public Calendar customDate;
    /**
     * Number of years offered on each side of the starting year, so the year spinner has 2 *
     * yearRange + 1 entries.
     */
    public int yearRange = 5;
    /**
     * Calendar year at year-spinner position 0, used to turn a position back into a year.
     */
    int startYear;

    public void showDialog(Context con, Calendar cal, final Runnable task) {
        context = con;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_date_dialog);

        spinnerDay = (Spinner) dialog.findViewById(R.id.spinnerDay);
        spinnerMonth = (Spinner) dialog.findViewById(R.id.spinnerMonth);
        spinnerYear = (Spinner) dialog.findViewById(R.id.spinnerYear);

        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    Log.e(MyApplication.TAG_ERROR, "button_cancel => ");
                }
            }
        });
        dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    if (task != null) {
                        task.run();
                    }
                } catch (Exception ex) {
                    Log.e(MyApplication.TAG_ERROR, "button_ok => ");
                }
            }
        });

        // A copy, so a cancelled dialog leaves the caller's calendar as it was.
        customDate = (Calendar) cal.clone();
        int day = customDate.get(Calendar.DAY_OF_MONTH);
        int month = customDate.get(Calendar.MONTH);
        int year = customDate.get(Calendar.YEAR);
        MySpinnerAdapter adapter;

        //spinner month
        adapter = new MySpinnerAdapter(context);
        // Only indices 0 to 11 of getMonths are used, so position 0 is January, matching the
        // zero-based Calendar.MONTH passed to setSelection.
        for (int j = 1; j <= 12; j++) {
            adapter.add(new DateFormatSymbols().getMonths()[j - 1]);
        }
        spinnerMonth.setAdapter(adapter);
        spinnerMonth.setSelection(month);

        //spinner year
        adapter = new MySpinnerAdapter(context);
        // Example with year 2020 and yearRange 5: startYear is 2015, the labels run from 2558 to
        // 2568, and the middle position 5 maps back to 2015 + 5 = 2020.
        startYear = year - yearRange;
        for (int i = -yearRange; i <= yearRange; i++) {
            // Only the label carries the 543 offset; the year listener works from startYear and
            // the position, never from the label text.
            adapter.add((year + 543 + i) + "");
        }
        spinnerYear.setAdapter(adapter);
        spinnerYear.setSelection(yearRange);
        
        //final setDate
        setDateUI(year, month, day);
        
        //set event selected spinnner
        spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Positions are zero-based while days start at 1, and setDateUI builds the
                    // list to the month's length, so position + 1 is always a valid day.
                    customDate.set(Calendar.DAY_OF_MONTH, position + 1);
                } catch (Exception ex) {
                    Log.e(MyApplication.TAG_ERROR, "spinnerDay onClickItem => " + ex.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Keeps the current day and year and passes them to setDateUI, which shortens
                    // the day if the new month is shorter; for example, 31 January switched to
                    // April becomes 30 April.
                    int d = customDate.get(Calendar.DAY_OF_MONTH);
                    int m = position;
                    int y = customDate.get(Calendar.YEAR);
                    setDateUI(y, m, d);
                } catch (Exception ex) {
                    Log.e(MyApplication.TAG_ERROR, "spinnerMonth onClickItem => " + ex.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    int d = customDate.get(Calendar.DAY_OF_MONTH);
                    int m = customDate.get(Calendar.MONTH);
                    // Example: with startYear 2015, position 7 gives 2022, and a 29 February then
                    // becomes 28 February because 2022 is not divisible by 4.
                    int y = startYear + position;
                    setDateUI(y, m, d);
                } catch (Exception ex) {
                    Log.e(MyApplication.TAG_ERROR, "spinnerYear onClickItem => " + ex.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dialog.show();
    }

    /**
     * Clamps the day before setting it because a lenient Calendar would otherwise roll an overlong
     * date forward, such as 31 February into March. It then rebuilds the day spinner with one
     * entry per day of the month just set (28 to 31 entries) and selects day - 1, which the day
     * listener maps back to the same day.
     */
    public void setDateUI(int y, int m, int d) {

        if (m == Calendar.APRIL || m == Calendar.JUNE || m == Calendar.SEPTEMBER || m == Calendar.NOVEMBER) {
            // April, June, September and November have 30 days
            if (d > 30) {
                d = 30;
            }
        } else if (m == Calendar.FEBRUARY) {
            // February has 28 days
            if (y % 4 == 0) { // leap year
                if (d > 29) {
                    d = 29;
                }
            } else {
                if (d > 28) {
                    d = 28;
                }
            }
        } else {
            if (d > 31) {
                d = 31;
            }
        }
        customDate.set(y, m, d);

        //spinner day
        MySpinnerAdapter adapter = new MySpinnerAdapter(context);
        int maxDays = customDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 1; i <= maxDays; i++) {
            adapter.add(i + "");
        }
        spinnerDay.setAdapter(adapter);
        spinnerDay.setSelection(customDate.get(Calendar.DAY_OF_MONTH) - 1);
    }
}
