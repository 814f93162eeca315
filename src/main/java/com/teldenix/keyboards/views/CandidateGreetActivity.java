/*
 * Lets the user edit a greeting text and hand it to the keyboard service. The field is prefilled
 * from the intent's "key" extra. OK passes the text, with trailing whitespace removed, to
 * AnySoftKeyboard.setPendingGreeting and closes; Delete empties the field; Cancel closes without
 * saving. Because onPause finishes the activity, leaving the screen discards any unsaved edit.
 */
package com.teldenix.keyboards.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.teldenix.AnySoftKeyboard;
import com.linpusime_tc.android.teldenix.R;

public class CandidateGreetActivity extends Activity implements
        DialogInterface.OnClickListener {

    private Button cancelButton;
    private Button okButton;
    private Button deleteButton;
    private EditText editView;



    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.cand_greet_view);

        editView = (EditText) findViewById(R.id.edit_view);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        okButton = (Button) findViewById(R.id.btnOK);
        deleteButton = (Button) findViewById(R.id.btnDelete);

        editView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("emotions", "Down pressed");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("emotions", "Up pressed");
                        showSoftKeyboard(editView);

                        break;
                }
                // Returning true consumes every touch, so the EditText's own touch handling does
                // not run. The soft keyboard is instead requested explicitly when the finger
                // lifts.
                return true;
            }

        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editView.setText("");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnySoftKeyboard.setPendingGreeting(CandidateGreetActivity.trimTrailingSpaces(editView.getText().toString()));
                // The logged value is the untrimmed text.
                Log.d("Candidate", "Value:" + editView.getText().toString());
                Log.d("Candidate", "Blank activity");
                finish();
            }
        });


        String greeting = getIntent().getStringExtra("key");

        if (greeting != null) {
            // A null or empty extra leaves the field blank; otherwise the cursor goes after the
            // last character.
            if (!greeting.equals("")) {
                editView.setText(greeting);

                int pos = editView.getText().length();
                editView.setSelection(pos, pos);

            }
        }


    }



    @Override
    protected void onResume()
    {
        super.onResume();
        // Replaces the Cancel listener set in onCreate with one that behaves the same way.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        finish();
    }


    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

        // Requests that the soft input be shown whenever this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view accepts focus. SHOW_IMPLICIT marks the
        // request as not made directly by the user.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static String trimTrailingSpaces(String str)
    {
            // Removes only trailing whitespace, including newlines: "Hi there \n" becomes "Hi
            // there", while leading spaces stay.
            return str.replaceAll("\\s+$", "");
    }

}
