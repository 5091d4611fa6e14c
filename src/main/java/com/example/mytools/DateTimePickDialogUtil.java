/*
 * Builds a dialog with a date picker above a 24-hour time picker, seeded from the input's
 * "yyyy-MM-dd HH:mm" text or the current time when that text does not parse. Both pickers report
 * changes through onDateChanged, which reads both widgets, formats their values into dateTime and
 * shows it as the dialog title. The "设置" button writes dateTime back into the EditText; "取消"
 * leaves it untouched.
 */
package com.example.mytools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框（表单类型 DateTimeBox）：从输入框原有的"yyyy-MM-dd HH:mm"开始（无法解析时为当前时间），
 * 选择过程中标题显示所选值，按"设置"写回输入框。
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	private static final String FORMAT = "yyyy-MM-dd HH:mm";
	private Activity activity;
	private String initDateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	/**
	 * Last formatted value from the pickers; the positive button writes this text.
	 */
	private String dateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public AlertDialog dateTimePicKDialog(final EditText inputDate) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(activity);
		timePicker = new TimePicker(activity);
		layout.addView(datePicker);
		layout.addView(timePicker);
		Calendar c = Calendar.getInstance();
		try {
			// On a parse failure c keeps the current time, so the pickers open at now.
			c.setTime(new SimpleDateFormat(FORMAT).parse(initDateTime));
		} catch (ParseException e) {
			// 输入框为空或格式不符时从当前时间开始
		}
		// Calendar months are zero-based like DatePicker's, so they pass straight through.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		ad = new AlertDialog.Builder(activity).setTitle(initDateTime).setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", null).show();
		// Must run after show() has assigned ad, because onDateChanged sets ad's title; it also
		// fills dateTime so "设置" works without any change.
		onDateChanged(null, 0, 0, 0);
		return ad;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// The arguments are placeholders; onDateChanged reads both pickers directly.
		onDateChanged(null, 0, 0, 0);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Only year to minute are set; leftover seconds from getInstance are not part of the
		// format.
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());
		// Minutes and months are zero-padded, so month index 0 with hour 9 and minute 5 formats
		// with "-01-" and "09:05".
		dateTime = new SimpleDateFormat(FORMAT).format(c.getTime());
		ad.setTitle(dateTime);
	}
}
