/*
 * Asks the user for an age, accepts only whole numbers from 1 to 140, and on confirmation stores
 * in AppSettings whether the user counts as a child before opening LevelsActivity. Two paths read
 * the text field: the keyboard's editor action and the custom field's keyboard-hidden callback.
 * Both parse the text into the shared age field and show or hide the OK button. The OK button and
 * the done action both end in continueToLevels, which refuses to go on while age is null. onCreate
 * must run setupListeners first, because the later steps use the views it looks up.
 */
package com.welnora.findthedifferences;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifferences.logging.ErrorLogger;
import com.welnora.findthedifferences.util.ViewUtils;
import com.welnora.findthedifferences.viewCustom.CustomEditText;

public class AgeScreenActivity extends AppCompatActivity {

	/**
	 * Read once in onCreate to decide whether the field starts cleared and whether the OK button
	 * starts shown.
	 */
	private boolean ageEntered = false;
	/**
	 * Last parsed age, or null when the text could not be parsed or the editor action rejected it
	 * as out of range.
	 */
	private Integer age = null;

	private CustomEditText ageEditText;
	private AppCompatTextView ageText;
	private AppCompatTextView okButton;
	private AppCompatTextView ageScreenText;

	/**
	 * For example, age 12 sets the child flag to true and age 13 sets it to false. The
	 * confirmation event is logged before navigating. finish() keeps this screen from coming back
	 * when the user presses back from the levels screen.
	 */
	private void continueToLevels() {
		if (age == null) {
			ViewUtils.showToast(getApplicationContext(), R.string.error_generic);
			return;
		}
		// users younger than 13 are flagged as children
		if (age < 13)
			AppSettings.getInstance(getApplicationContext()).setIsChild(getApplicationContext(), true);
		else
			AppSettings.getInstance(getApplicationContext()).setIsChild(getApplicationContext(), false);

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
		ErrorLogger.logAgeConfirmed(firebaseAnalytics);

		Intent intent = new Intent(this, LevelsActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Both bounds are inclusive: 1 and 140 pass, while 0 and 141 are out of range.
	 */
	private boolean isAgeOutOfRange(int ageValue) {
		return ageValue > 140 || ageValue < 1;
	}

	/**
	 * Shown means a grey age label and a visible OK button, and hidden means an accent label and
	 * an invisible button. A missing colour resource is only logged, and the visibility change
	 * still happens.
	 */
	private void updateOkButton(boolean show) {
		if (okButton == null)
			okButton = findViewById(R.id.age_screen_ok);
		if (show) {
			if (ageText == null)
				ageText = findViewById(R.id.age_ageText);
			try {
				ageText.setTextColor(AppCompatResources.getColorStateList(getApplicationContext(), R.color.button_color_text_grey));
			} catch (Resources.NotFoundException e) {
				ErrorLogger.logException(e);
				Log.e("age: ", "could not set color");
			}
			okButton.setVisibility(View.VISIBLE);
		} else {
			try {
				ageText.setTextColor(AppCompatResources.getColorStateList(getApplicationContext(), R.color.button_color_text_accent));

			} catch (Resources.NotFoundException e) {
				ErrorLogger.logException(e);
				Log.e("age: ", "could not set color");
			}

			okButton.setVisibility(View.INVISIBLE);
		}
	}

	private void setupListeners() {
		okButton = findViewById(R.id.age_screen_ok);
		// The click does not read the text itself; it relies on the age already parsed by one of
		// the listeners below.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueToLevels();
			}
		});
		ageEditText = findViewById(R.id.age_editText);
		ageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An empty string means no parse error, and either catch block sets it to a
				// non-empty name.
				String msgErrorParsing = "";
				try {
					int enteredAge = Integer.parseInt(ageEditText.getText().toString());
					// For example, entering 150 shows the error label, hides OK and returns false,
					// so the action is not consumed.
					if (isAgeOutOfRange(enteredAge)) {
						findViewById(R.id.age_screen_incorrect_value).setVisibility(View.VISIBLE);
						// An age accepted earlier must not be confirmed with this entry.
						age = null;
						updateOkButton(false);
						return false;
					} else {
						findViewById(R.id.age_screen_incorrect_value).setVisibility(View.INVISIBLE);
						age = enteredAge;
					}
				} catch (NullPointerException e) {
					ErrorLogger.logException(e);
					msgErrorParsing = "NullPointException";
				} catch (NumberFormatException e) {
					ErrorLogger.logException(e);
					msgErrorParsing = "NumberFormatException";
				}
				// Unparsable text, such as an empty field, also clears the field and shows the
				// error label.
				if (!msgErrorParsing.equals("")) {
					Log.e("onEditorAction: ", msgErrorParsing);
					age = null;
					ageEditText.setText("");
					findViewById(R.id.age_screen_incorrect_value).setVisibility(View.VISIBLE);
					return false;
				}
				// Only an in-range age gets this far. Previous and next reveal the OK button for a
				// separate tap, while done proceeds at once. Any other action is left unconsumed.
				switch (actionId) {
					case EditorInfo.IME_ACTION_PREVIOUS:
						updateOkButton(true);
						return true;
					case EditorInfo.IME_ACTION_NEXT:
						updateOkButton(true);
						return true;
					case EditorInfo.IME_ACTION_DONE:
						continueToLevels();
						return true;
					default:
						break;
				}
				return false;
			}
		});
		// Shared by both labels, so tapping either of them focuses the field and requests the soft
		// keyboard.
		View.OnClickListener showKeyboard = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ageEditText.setFocusableInTouchMode(true);
				ageEditText.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(ageEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		};
		// Here an out-of-range number stays in age, and only the OK button is hidden. A parse
		// failure also empties the field.
		ageEditText.setOnKeyboardHidden(new CustomEditText.KeyboardHiddenListener() {
			@Override

			public void onKeyboardHidden() {
				boolean parsed = true;

				try {
					age = Integer.parseInt(ageEditText.getText().toString());
				} catch (NullPointerException | NumberFormatException e) {
					parsed = false;
					Log.e("age: ", "could not parse int");
					ErrorLogger.logException(e);
					age = null;
					ageEditText.setText("");
				}
				if (!parsed || age == null || isAgeOutOfRange(age)) {
					updateOkButton(false);
				} else {
					updateOkButton(true);
				}
			}
		});
		ageText = findViewById(R.id.age_ageText);
		ageText.setOnClickListener(showKeyboard);
		ageScreenText = findViewById(R.id.age_screen_text);
		ageScreenText.setOnClickListener(showKeyboard);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_age_screen);

		setupListeners();

		// With ageEntered false, the label gets the accent colour, the field is emptied and the OK
		// button starts hidden.
		boolean enteredAge = this.ageEntered;
		if (!enteredAge) {
			try {
				ageText.setTextColor(AppCompatResources.getColorStateList(getApplicationContext(), R.color.button_color_text_accent));

			} catch (Resources.NotFoundException e) {
				ErrorLogger.logException(e);
				Log.e("age: ", "could not set color");
			}
			ageEditText.setText("");
		}
		updateOkButton(enteredAge);
		findViewById(R.id.age_screen_incorrect_value).setVisibility(View.INVISIBLE);

		// The 200 ms delay gives the field time to be laid out and focusable before the keyboard
		// is requested.
		ageEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(ageEditText, 0);
			}
		}, 200);
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
		ErrorLogger.logAgeScreenOpened(firebaseAnalytics);
	}
}
