package com.peltato;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * An editable text field with a menu of suggested texts; a tap on the field opens the menu, and
 * choosing an item puts its text in the field.
 */
public class ComboBox extends AutoCompleteTextView {
	private ArrayAdapter<String> mMenuItems;

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
		setHint(attributes.getString(R.styleable.ComboBox_hint));
		// recycle() returns the TypedArray to a shared pool, so every attribute must be read
		// before it.
		attributes.recycle();

		mMenuItems = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line);
		setAdapter(mMenuItems);
		// Opens the menu on a tap even with an empty field, where filtering on typed text alone
		// would show nothing.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDropDown();
			}
		});
	}

	public void addMenuItem(String item) {
		mMenuItems.add(item);
	}

	public void clearMenuItems() {
		mMenuItems.clear();
	}
}
