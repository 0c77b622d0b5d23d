/*
 * Year-month picker dialog with two NumberPickers that start at the current year and month.
 * Confirm passes the chosen values as plain decimal strings to the Monitor set through
 * setOnMonthSelectedListener. Both confirm and cancel then dismiss the dialog. The listener has to
 * be set before confirm is tapped, since onClick calls it directly.
 */
package com.zalbevia.ryc.widget.month_picker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.zalbevia.ryc.R;

import java.util.Calendar;

/**
 * 选择年月，默认当前月份
 */
public class PickerDialogFragment extends DialogFragment implements View.OnClickListener {
    private Monitor monitor;
    private NumberPicker npYear, npMonth;

    public interface Monitor {
        /**
         * month 不补零，如 "3"
         */
        void onMonthSelected(String year, String month);
    }

    public void setOnMonthSelectedListener(Monitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_month_picker, container, false);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        npYear = view.findViewById(R.id.d_picker_year_np);
        // The year picker offers eleven values, ending with the current year.
        npYear.setMinValue(year - 10);
        npYear.setMaxValue(year);
        npYear.setValue(year);
        npMonth = view.findViewById(R.id.d_picker_month_np);
        npMonth.setMinValue(1);
        npMonth.setMaxValue(12);
        // Calendar.MONTH counts from 0, so one is added to fit the 1 to 12 picker range; March
        // yields 2 + 1 = 3.
        npMonth.setValue(calendar.get(Calendar.MONTH) + 1);
        view.findViewById(R.id.d_picker_confirm_tv).setOnClickListener(this);
        view.findViewById(R.id.d_picker_cancel_tv).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.d_picker_confirm_tv) {
            monitor.onMonthSelected(String.valueOf(npYear.getValue()), String.valueOf(npMonth.getValue()));
        }
        // Runs for both buttons, so cancel only closes the dialog without notifying the monitor.
        dismiss();
    }
}
