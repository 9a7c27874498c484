/*
 * Shows one registered device passed in through the "device" extra and lets the user rename or
 * delete it through RegistrationActivity requests. Successful changes are mirrored into the
 * locally stored PersonnalDatas device map. Both actions check reachability first and show the
 * shared progress dialog. Server replies go through a delegate whose didFinish treats a non-empty
 * "messages" value as an error before handing off to finished. Deleting the device whose id
 * matches the saved "deviceID" clears the stored credentials and personal data, then restarts at
 * the registration screen in a fresh task.
 */
package com.tellalix.o2wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMString;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.o2.android.wifi.R;

public class Account3Activity extends Activity {
	/**
	 * One dialog is reused by both update and delete: it is shown before each request, and every
	 * reply path closes it through dismissProgress.
	 */
	private ProgressDialog _progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.coreMetricsFirePageView(this, "O2 Wifi Device Details",
				"O2 Wifi My account");

		setContentView(R.layout.account3);
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView1), true);
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView2), true);
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView3));
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView4));
		Utils.setFruTigerFont((TextView) findViewById(R.id.namefield));
		Utils.setFruTigerFont((TextView) findViewById(R.id.dateview));

		Utils.setFruTigerFont((TextView) findViewById(R.id.updatebtn));
		Utils.setFruTigerFont((TextView) findViewById(R.id.deletebtn));

		// Not cancelable, so the user cannot back out of the dialog while a request is in flight.
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage(" Loading... ");
		_progressDialog.setIndeterminate(true);
		_progressDialog.setCancelable(false);

		// Requires a Serializable Device under "device", as AccountActivity supplies. With no
		// extras at all, getExtras() returns null and onCreate throws.
		final AccountActivity.Device currentdevice = (AccountActivity.Device) getIntent().getExtras()
				.getSerializable("device");

		((EditText) findViewById(R.id.namefield)).setText(currentdevice.name);
		((TextView) findViewById(R.id.dateview)).setText(currentdevice.docrea);

		findViewById(R.id.updatebtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						Utils.coreMetricsFireElement(v.getContext(),
								"Update Devices", "O2 Wifi");

						if (MMReachability.isInternetNotReachable()) {
							Toast.makeText(v.getContext(), getString(R.string.nodata), Toast.LENGTH_LONG).show();
						} else {

							_progressDialog.show();

							// The name is read when the button is tapped and captured as final, so
							// finished can store exactly the value that was sent once the server
							// confirms it.
							final String newname = ((EditText) findViewById(R.id.namefield)).getText()
									.toString();

							RegistrationActivity.launchDeviceEditRequest(
									v.getContext(), newname,
									currentdevice.deviceId,
									new AccountActivity.O2BigDelegate(v.getContext()) {
										@Override
										public void didFinish(MMJSONDocument document) {
											// A non-empty "messages" value counts as a server
											// error. Only the text under its first key is shown,
											// e.g. {"messages":{"k":"Bad name"}} shows "Bad name".
											if (!MMString
													.isEmpty(document.getString("messages"))) {
												dismissProgress();
												try {
													JSONObject messages = document
															.getJSONObject("messages");
													MMDialogBuilder
															.createDialog(
																	ctx,
																	"Error",
																	messages.getString(messages
																			.names()
																			.getString(0)));
												} catch (JSONException e) {
													// If "messages" cannot be read as a JSON object, the
													// generic failure dialog is shown instead.
													didFail(document, null);
												}
											} else {
												finished(document);
											}
										}

										@Override
										public void finished(
												MMJSONDocument document) {

											// The cached device is renamed only when the reply
											// state is "updated". The "saved" toast below appears
											// whatever the state is.
											if (document.getString("state")
													.equals("updated")) {
												PersonnalDatas p = PersonnalDatas
														.get();
												currentdevice.name = newname;
												// Putting under the same deviceId replaces the
												// existing entry with the renamed Device, and commit
												// persists the whole map.
												p.devices.put(
														currentdevice.deviceId, currentdevice);
												PersonnalDatas.commit(p);
											}

											dismissProgress();
											Toast.makeText(
													Account3Activity.this,
													"Details are saved.",
													Toast.LENGTH_SHORT).show();
										};

										@Override
										public void didFail(
												MMJSONDocument document,
												Throwable t) {
											dismissProgress();
											MMDialogBuilder
													.createDialog(
															ctx,
															"Error",
															getString(R.string.not_contact_system));
										}
									});
						}
					}
				});

		findViewById(R.id.deletebtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						Utils.coreMetricsFireElement(v.getContext(),
								"Delete Devices", "O2 Wifi");
						if (MMReachability.isInternetNotReachable()) {
							Toast.makeText(v.getContext(), getString(R.string.nodata), Toast.LENGTH_LONG).show();
						} else {

							// The delete request is sent only after "Yes" in this confirmation;
							// "No" just closes the dialog.
							MMDialogBuilder.createDialog(
									v.getContext(),
									"",
									getString(R.string.delete_device),
									"Yes",
									new Runnable() {
										@Override
										public void run() {
											deleteDevice(v.getContext(),
													currentdevice);
										}
									}, "No");
						}
					}
				});
	}

	/**
	 * Shows the progress dialog and sends the delete request. The delegate's error handling
	 * mirrors the update path. On success it either logs the user out, when this phone was
	 * deleted, or returns to the account list.
	 */
	private void deleteDevice(final Context ctx, final AccountActivity.Device currentdevice) {
		_progressDialog.show();

		RegistrationActivity.launchDeviceDeleteRequest(ctx,
				currentdevice.deviceId, new AccountActivity.O2BigDelegate(ctx) {
			@Override
			public void didFinish(MMJSONDocument document) {
				if (!MMString
						.isEmpty(document.getString("messages"))) {
					dismissProgress();
					try {
						JSONObject messages = document
								.getJSONObject("messages");
						MMDialogBuilder
								.createDialog(
										ctx,
										"Error",
										messages.getString(messages
												.names()
												.getString(0)));
					} catch (JSONException e) {
						didFail(document, null);
					}
				} else {
					finished(document);
				}
			}

					@Override
					public void finished(MMJSONDocument document) {

					    // Only the "updated" state removes the device and closes the screen. Any
					    // other state just dismisses the progress dialog and leaves the user here.
					    if (document.getString("state")
					            .equals("updated")) {
					        PersonnalDatas p = PersonnalDatas.get();
					        p.devices.remove(currentdevice.deviceId);
					        PersonnalDatas.commit(p);

					        //if it was your current phone, force logout
					        if(Utils.getString(
			                        Account3Activity.this,
			                        "deviceID"
			                ).equals(currentdevice.deviceId)){
					            // Blanking these keys matters because AccountActivity treats an
					            // empty "deviceID" as an unregistered phone.
					            Utils.saveString(Account3Activity.this, "access_token", "");
					            Utils.saveString(Account3Activity.this, "laststate", "");
					            Utils.saveString(Account3Activity.this, "deviceID", "");
					            //also drop the personnal datas
					            PersonnalDatas.commit(new PersonnalDatas());
					            // CLEAR_TASK together with NEW_TASK makes registration the root of
					            // a new task, discarding the account screens behind it so Back
					            // cannot return to them.
					            Intent intent = new Intent(Account3Activity.this, RegistrationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            startActivity(intent);
					            finish();
					        }else{
					            //back to the account screen
					            finish();
					        }
					    }

					    // This runs after finish() has been requested, so dismissProgress can meet
					    // an activity that is closing.
					    dismissProgress();

					};

					@Override
					public void didFail(
							MMJSONDocument document,
							Throwable t) {
						dismissProgress();
						MMDialogBuilder
								.createDialog(
										ctx,
										"Error",
										getString(R.string.not_contact_system));
					}
				});
	}

	/**
	 * Any exception from dismiss is swallowed, for example when the activity window is already
	 * gone because finish() was called.
	 */
	private void dismissProgress() {
		try {
			_progressDialog.dismiss();
		} catch (Exception e) {

		}
	}
}
