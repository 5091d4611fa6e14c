/*
 * Builds an editable combo box from a horizontal LinearLayout that holds an EditText taking all
 * spare width and a drop button. The button opens a modal ListPopupWindow anchored to the whole
 * control. Picking a row calls setSelection, which copies that row's text into the field, and then
 * closes the popup. setSelection reads the stored adapter, so setAdapter must be called before any
 * row is selected.
 */
package com.example.customControls;

import android.content.Context;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.example.classes.DropEditTextAdapter;
import com.example.textapp.R;

/**
 * 可输入的下拉框（表单类型 SpinnerText）：左侧为输入框，右侧按钮弹出选项列表，选中项填入输入框。
 */
public class DropEditText extends LinearLayout {
	private EditText mEditText;
	private ListPopupWindow mPopup;
	private DropEditTextAdapter mAdapter;

	public DropEditText(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setBackgroundResource(R.drawable.edittextstyle);
		mEditText = new EditText(context);
		mEditText.setBackgroundColor(Color.TRANSPARENT);
		mEditText.setPadding(1, 0, 0, 0);
		mEditText.setSingleLine(true);
		// Width 0 with weight 1 lets the text field take whatever width the button leaves.
		addView(mEditText, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		ImageButton drop = new ImageButton(context);
		drop.setBackgroundResource(R.drawable.dow);
		addView(drop, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mPopup = new ListPopupWindow(context);
		// The popup opens from this whole control rather than from the button alone.
		mPopup.setAnchorView(this);
		// Modal, so touches outside the list dismiss it instead of reaching other views.
		mPopup.setModal(true);
		mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSelection(position);
				mPopup.dismiss();
			}
		});
		drop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopup.show();
			}
		});
	}

	public String getText() {
		return mEditText.getText().toString();
	}

	public void setAdapter(DropEditTextAdapter adapter) {
		// Kept so that setSelection can look up the text of a row by its position.
		mAdapter = adapter;
		mPopup.setAdapter(adapter);
	}

	public void AddTextChangedListener(TextWatcher watcher) {
		mEditText.addTextChangedListener(watcher);
	}

	public void SetDefaultValue(String value) {
		// Replaces the text without selecting a list row; any TextWatcher added earlier is
		// notified.
		mEditText.setText(value);
	}

	/**
	 * 选中列表中的第 position 项，其文本填入输入框
	 */
	public void setSelection(int position) {
		mEditText.setText(mAdapter.getItem(position));
		// Moves the cursor to the end of the newly set text.
		mEditText.setSelection(mEditText.length());
	}
}
