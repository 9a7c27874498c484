/*
 * Screen for viewing and editing the user's personal details. It fills the fields from the locally
 * stored PersonnalDatas, then, if an access token exists, asks the server for fresh details and
 * shows them. The update button checks connectivity, validates the form, and sends an update
 * request, with a shared progress dialog covering the request. Server data is stored through
 * PersonnalDatas.commit. Without an access token the screen shows a message and closes.
 */
package com.tellalix.o2wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMString;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.o2.android.wifi.R;

public class Account2Activity extends Activity {

	/**
	 * Created once in onCreate and shared by both request callbacks, which dismiss it when they
	 * are done.
	 */
	private ProgressDialog	_progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.coreMetricsFirePageView(this, "O2 Wifi My Details", "O2 Wifi My account");

		setContentView(R.layout.account2);
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView1), true);
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView2), true);
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView3));
		Utils.setFruTigerFont((TextView) findViewById(R.id.phonefield));
		Utils.setFruTigerFont((TextView) findViewById(R.id.fnamefield));
		Utils.setFruTigerFont((TextView) findViewById(R.id.snamefield));
		Utils.setFruTigerFont((TextView) findViewById(R.id.postcodefield));
		Utils.setFruTigerFont((TextView) findViewById(R.id.mailfield));
		Utils.setFruTigerFont((TextView) findViewById(R.id.adddetails));

		// -----------------------

		_progressDialog = new ProgressDialog(this);
		// Indeterminate and not cancelable, so it stays until a callback dismisses it.
		_progressDialog.setMessage(" Loading... ");
		_progressDialog.setIndeterminate(true);
		_progressDialog.setCancelable(false);

		// -----------------------

		PersonnalDatas pers = PersonnalDatas.get();
		((Spinner) findViewById(R.id.titlespinner)).setSelection(Utils.getTitleIndex(this, pers.title));
		((TextView) findViewById(R.id.phonefield)).append(Utils.getString(this, "numPrefix"));
		((TextView) findViewById(R.id.phonefield)).append(Utils.getString(this, "phoneNumber"));
		((TextView) findViewById(R.id.fnamefield)).setText(pers.forename);
		((TextView) findViewById(R.id.snamefield)).setText(pers.surename);
		((TextView) findViewById(R.id.postcodefield)).setText(pers.postcode);
		((TextView) findViewById(R.id.mailfield)).setText(pers.mail);

		// -----------------------

		if (!MMString.isEmpty(Utils.getString(this, "access_token"))) {

			// Runs only when an access token is stored; the click listener below is also attached
			// only in this branch.
			RegistrationActivity.launchgetDetailsrequest(this, new RegistrationActivity.O2Delegate(this) {

				@Override
				public void didFail(MMJSONDocument document, Throwable e) {
				}

				@Override
				public void didFinish(MMJSONDocument document) {
					// A non-empty "messages" entry is treated as a server error; otherwise the
					// data is handled by finished.
					if (!MMString.isEmpty(document.getString("messages"))) {
						_progressDialog.dismiss();
						try {

							JSONObject messages = document.getJSONObject("messages");
							// Shows only the first message, found through the first key in the
							// messages object.
							MMDialogBuilder.createDialog(Account2Activity.this, "Error", messages.getString(messages.names().getString(0)));
						} catch (JSONException e) {

							// In this delegate didFail is empty, so a malformed message object
							// ends silently after the dialog is dismissed.
							didFail(document, null);
						}
					} else {
						finished(document);
					}
				}

				// Finished

				@Override
				public void finished(MMJSONDocument document) {
					try {
						PersonnalDatas pers = PersonnalDatas.get();
						// Each field is read from the "data" object. If one key is missing,
						// getString throws and the fields after it, plus the commit, are skipped.
						pers.title = document.getJSONObject("data").getString("title");
						pers.forename = document.getJSONObject("data").getString("forename");
						pers.surename = document.getJSONObject("data").getString("surname");
						pers.dob = document.getJSONObject("data").getString("dob");
						pers.mail = document.getJSONObject("data").getString("email");
						pers.postcode = document.getJSONObject("data").getString("post_code");
						((TextView) findViewById(R.id.fnamefield)).setText(pers.forename);
						((TextView) findViewById(R.id.snamefield)).setText(pers.surename);
						((TextView) findViewById(R.id.postcodefield)).setText(pers.postcode);
						((TextView) findViewById(R.id.mailfield)).setText(pers.mail);
						// Saves the refreshed details locally, so the next visit shows them before
						// any request.
						PersonnalDatas.commit(pers);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});

			// -----------------------

			findViewById(R.id.adddetails).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Utils.coreMetricsFireElement(v.getContext(), "update Details", "O2 Wifi");
					
					// With no connection a toast is shown and no request is made.
					if (MMReachability.isInternetNotReachable()) {
						Toast.makeText(v.getContext(), getString(R.string.nodata), Toast.LENGTH_LONG).show();
					} else {

						// Validation failures show their own dialog, so nothing more is done here.
						if (checkPersonnalData()) {

							_progressDialog.show();
							PersonnalDatas pers = PersonnalDatas.get();
							// The title string is taken from the Sex array at the spinner's
							// position, so the spinner and the array must list the same entries in
							// the same order.
							final String title = getResources().getStringArray(R.array.Sex)[((Spinner) findViewById(R.id.titlespinner)).getSelectedItemPosition()];
							final String forename = ((EditText) findViewById(R.id.fnamefield)).getText().toString();
							final String surname = ((EditText) findViewById(R.id.snamefield)).getText().toString();
							final String postcode = ((EditText) findViewById(R.id.postcodefield)).getText().toString();
							final String mail = ((EditText) findViewById(R.id.mailfield)).getText().toString();

							// Country code and date of birth are not on this form; they are sent
							// from the stored details.
							RegistrationActivity.launchCustomerUpdateRequest(v.getContext(), title, pers.countrycode, forename, surname, mail, postcode, pers.dob, new AccountActivity.O2BigDelegate(Account2Activity.this) {

								@Override
								public void didFinish(MMJSONDocument document) {
									if (!MMString.isEmpty(document.getString("messages"))) {
										_progressDialog.dismiss();
										try {

											JSONObject messages = document.getJSONObject("messages");
											MMDialogBuilder.createDialog(Account2Activity.this, "Error", messages.getString(messages.names().getString(0)));
										} catch (JSONException e) {

											didFail(document, null);
										}
									} else {
										finished(document);
									}
								}

								// Finish

								@Override
								public void finished(MMJSONDocument document) {

									// Local data changes only when the server reports "updated";
									// the values come from the form as it was when the request was
									// sent.
									if (document.getString("state").equals("updated")) {
										PersonnalDatas pers = PersonnalDatas.get();
										pers.title = title;
										pers.forename = forename;
										pers.surename = surname;
										pers.postcode = postcode;
										pers.mail = mail;
										PersonnalDatas.commit(pers);
									}

									// Reached after either branch above, so the dialog and the
									// saved-details toast follow every finished call.
									_progressDialog.dismiss();
									Toast.makeText(Account2Activity.this, getString(R.string.details_saved), Toast.LENGTH_SHORT).show();
								}

								// Fail

								@Override
								public void didFail(MMJSONDocument document, Throwable e) {
									// Request failure: the progress dialog is closed and a generic
									// error is shown.
									_progressDialog.dismiss();
									MMDialogBuilder.createDialog(Account2Activity.this, "Error", getString(R.string.not_contact_system));
								}
							});
						}
					}
				}
			});

		} else {

			// With no access token the user can only acknowledge the message. The OK action logs
			// the cause and closes this screen.
			MMDialogBuilder.createDialog(this, "", getString(R.string.devicenotregistred), "OK", new Runnable() {

				@Override
				public void run() {

					MMLog.e("", "access_token is empty");
					finish();
				}

			}, "");

		}

	}

	// ============================================================================================

	private boolean checkPersonnalData() {

		// Reads the form as it is right now; the fields are checked in this order, and the first
		// failure wins.
		String firstName = ((EditText) findViewById(R.id.fnamefield)).getText().toString();
		String surName = ((EditText) findViewById(R.id.snamefield)).getText().toString();
		String mail = ((EditText) findViewById(R.id.mailfield)).getText().toString();
		String postcode = ((EditText) findViewById(R.id.postcodefield)).getText().toString();

		// Only one dialog is shown per attempt. With an empty surname and a bad email, only the
		// surname message appears.
		if (MMString.isEmpty(firstName)) {

			MMDialogBuilder.createDialog(this, "", "Please enter your first name");
			return false;
		}

		if (MMString.isEmpty(surName)) {

			MMDialogBuilder.createDialog(this, "", "Please enter your surname");
			return false;
		}

		if (MMString.isEmpty(postcode)) {

			MMDialogBuilder.createDialog(this, "", "Please enter your postcode");
			return false;
		}

		if (MMString.isEmpty(mail)) {

			MMDialogBuilder.createDialog(this, "", "Please enter your email address");
			return false;
		}

		// Runs only after the email is known to be non-empty; it checks the format with the
		// platform's email pattern.
		if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {

			MMDialogBuilder.createDialog(this, "", "Please enter a correct email address");
			return false;
		}

		return true;
	}
	// ============================================================================================
}
