/*
 * Collects section titles and two-column rows into one TableLayout made in code, in the order they
 * are appended. It then wraps the table in a ScrollView inside an AlertDialog builder. All spacing
 * derives from one 16 dp value converted to pixels.
 */
package com.velnotix.systems.ijkmedia;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the media information dialog: section titles and "label  value" rows, appended in order
 * to a table made in code, shown in a scrolling AlertDialog.
 */
public class TableLayoutBinder {

    private final Context mContext;
    private final TableLayout mTableLayout;
    private final int mPadding;

    public TableLayoutBinder(Context context) {
        mContext = context;
        // 16 dp in pixels; at density 2.0 this is 32 px.
        mPadding = (int) (16 * context.getResources().getDisplayMetrics().density);
        mTableLayout = new TableLayout(context);
        mTableLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
        // Long values wrap instead of pushing the value column off screen.
        mTableLayout.setColumnShrinkable(1, true);
    }

    public void appendSection(int titleId) {
        appendSection(mContext.getString(titleId));
    }

    public void appendSection(String title) {
        TextView textView = new TextView(mContext);
        textView.setText(title);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Half the padding above each title separates it from the rows before it.
        textView.setPadding(0, mPadding / 2, 0, 0);
        mTableLayout.addView(textView);
    }

    public void appendRow2(int labelId, String value) {
        TextView label = new TextView(mContext);
        label.setText(mContext.getString(labelId));
        // Right padding on the label column keeps the value apart from it.
        label.setPadding(0, 0, mPadding, 0);
        TextView text = new TextView(mContext);
        text.setText(value);
        TableRow row = new TableRow(mContext);
        row.addView(label);
        row.addView(text);
        mTableLayout.addView(row);
    }

    public AlertDialog.Builder buildAlertDialogBuilder() {
        ScrollView scrollView = new ScrollView(mContext);
        // The table can have only one parent, so build the dialog once per binder; a second call
        // would add the same table to another ScrollView.
        scrollView.addView(mTableLayout);
        return new AlertDialog.Builder(mContext).setView(scrollView);
    }
}
