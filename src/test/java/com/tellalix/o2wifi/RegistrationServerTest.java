/*
 * Runs the registration and account screens against the API served by StandInServer, preparing
 * server state by calling that API directly. get() reads the JSON body even from error statuses,
 * api() signs query strings through Utils.getO2MD5SignedUrl, and smsCode() takes the newest code
 * sent to a number from the server log. Tests then save the device id, token and last step in
 * preferences and start a screen, which resumes from that state. Numbers get a random suffix, so
 * repeated runs against the same server meet fresh customers.
 */
package com.tellalix.o2wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import standin.StandInServer;
import uk.co.o2.android.wifi.R;

public class RegistrationServerTest extends O2TestBase {

	private static final String API = "http://api.wifi-service.example";

	@BeforeClass public static void startServers() throws Exception {
		StandInServer.start();
	}

	private static JSONObject get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		// Status 400 or above is read from the error stream, so callers can still read the error
		// field, as the wrong-code check does.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	private static JSONObject api(String query) throws Exception {
		// The query is wrapped in the fixed client and signature parameters, then handed to
		// Utils.getO2MD5SignedUrl for signing.
		return get(Utils.getO2MD5SignedUrl(API + "/v1?client_id=YOUR_CLIENT_ID&" + query + "&sig=SIGVALUE"));
	}

	private static String smsCode(String mpn) throws Exception {
		List<String> log = standInLog();
		// Searches from the end so that the newest message to this number wins; the code is
		// whatever follows the line's last space.
		for (int i = log.size() - 1; i >= 0; i--) {
			if (log.get(i).startsWith("SMS to 183/" + mpn + ":")) { return log.get(i).replaceAll(".* ", ""); }
		}
		throw new AssertionError("no text message to " + mpn);
	}

	//Signs a device up by text-message code, as the registration screens do, and gives its id and token
	private static String[] registerDevice(String mpn, String mac) throws Exception {
		// Signs up, sends a challenge and exchanges the code for a token; a wrong code must first
		// be refused with invalid_grant.
		String device = api("countrycode=183&device_name=phone&mac_address=" + mac + "&method=customer.mobile_signup&mpn=" + mpn + "&terms=1").getJSONObject("data").getString("device_created");
		api("countrycode=183&device_id=" + device + "&method=sms.send_challenge&mpn=" + mpn);
		assertEquals("invalid_grant", get(API + "/oauth2/token?client_id=YOUR_CLIENT_ID&grant_type=sms_challenge&device_id=" + device + "&verification_code=wrong&scope=offline").getString("error"));
		String token = get(API + "/oauth2/token?client_id=YOUR_CLIENT_ID&grant_type=sms_challenge&device_id=" + device + "&verification_code=" + smsCode(mpn) + "&scope=offline").getString("access_token");
		return new String[] { device, token };
	}

	@Test public void aDeviceBeyondTheCustomersLimitReachesTheTooManyDevicesStep() throws Exception {
		// The random suffix runs from 100 to 899, giving a ten-digit number.
		String mpn = "7700900" + (100 + (int)(Math.random() * 800));
		// Three devices are registered, given details and activated, so the fourth goes past the
		// customer's limit.
		for (int i = 1; i <= 3; i++) {
			String token = registerDevice(mpn, "02-00-00-00-00-0" + i)[1];
			api("access_token=" + token + "&method=customer_detail.secure_update&countrycode=183&dob=1980-05-01&email=jo@mail.example&forename=Jo&opt_in_o2=1&post_code=SW1A1AA&surname=Bloggs&title=Ms");
			assertEquals("activated", api("access_token=" + token + "&method=device.secure_activate").getString("state"));
		}
		String[] fourth = registerDevice(mpn, "02-00-00-00-00-04");
		Utils.saveString(app, "deviceID", fourth[0]);
		Utils.saveString(app, "access_token", fourth[1]);
		// Step "3" makes the screen resume after the code step; it is expected to move to step
		// "4b" with the too-many-devices layout and load the stored surname into PersonnalDatas.
		Utils.saveString(app, RegistrationActivity.LASTSTATE_PREFERENCE, "3");

		RegistrationActivity registration = start(RegistrationActivity.class, new Intent(app, RegistrationActivity.class));
		waitUntil(() -> "4b".equals(Utils.getString(app, RegistrationActivity.LASTSTATE_PREFERENCE)));
		assertNotNull(registration.findViewById(R.id.look));
		assertEquals("Bloggs", PersonnalDatas.get().surename);
	}

	//The next dialog shown after the given one, other than the progress dialog
	private static AlertDialog dialogAfter(AlertDialog before) throws InterruptedException {
		// Waits for a dialog other than the previous one that is not a ProgressDialog, because the
		// progress dialog shown during the request is itself an AlertDialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test public void getCodeWorksAgainAfterTheServerRefusesTheNumber() throws Exception {
		String mpn = "7700900" + (100 + (int)(Math.random() * 800));
		// The MAC takes two digits from the number, so each run's device differs on the server.
		Utils.saveString(app, "macadress", "02:00:00:00:01:" + mpn.substring(7, 9));
		RegistrationActivity registration = start(RegistrationActivity.class, new Intent(app, RegistrationActivity.class));
		((TextView)registration.findViewById(R.id.phonefield)).setText("123");
		registration.findViewById(R.id.getcode).performClick();
		AlertDialog refused = dialogAfter(null);
		assertEquals("Please enter a valid mobile number.", shadowOf(refused).getMessage().toString());

		// A number typed with spaces reaches the server as typed, which refuses it
		((TextView)registration.findViewById(R.id.phonefield)).setText("7700 900 123");
		registration.findViewById(R.id.getcode).performClick();
		assertEquals("Please enter a valid mobile number.", shadowOf(dialogAfter(refused)).getMessage().toString());

		((TextView)registration.findViewById(R.id.phonefield)).setText(mpn);
		// A valid number moves the step to "2", and a text message must appear in the log.
		registration.findViewById(R.id.getcode).performClick();
		waitUntil(() -> "2".equals(Utils.getString(app, RegistrationActivity.LASTSTATE_PREFERENCE)));
		assertNotNull(smsCode(mpn));
	}

	@Test public void getCodeWorksAgainAfterGoingBackFromADeviceWithNoCodeSentYet() throws Exception {
		String mpn = "7700900" + (100 + (int)(Math.random() * 800)), mac = "02-00-00-00-04-" + mpn.substring(7, 9);
		// The customer and device already exist on the server, but no code has been sent yet.
		api("countrycode=183&device_name=phone&mac_address=" + mac + "&method=customer.mobile_signup&mpn=" + mpn + "&terms=1");
		Utils.saveString(app, "macadress", mac.replace('-', ':'));
		RegistrationActivity registration = start(RegistrationActivity.class, new Intent(app, RegistrationActivity.class));
		// Two rounds: after going back from the code step, Get code must work a second time.
		for (int i = 0; i < 2; i++) {
			((TextView)registration.findViewById(R.id.phonefield)).setText(mpn);
			registration.findViewById(R.id.getcode).performClick();
			waitUntil(() -> registration.findViewById(R.id.codefield) != null);
			registration.onBackPressed();
		}
	}

	@Test public void detailsThatMissAFieldOpenTheFurtherDetailsStep() throws Exception {
		String[] device = registerDevice("7700900" + (100 + (int)(Math.random() * 800)), "02-00-00-00-03-01");
		// The surname is sent empty, so the saved details miss a field; resuming at step "3" must
		// open the further-details form prefilled with the forename.
		api("access_token=" + device[1] + "&method=customer_detail.secure_update&countrycode=183&dob=1980-05-01&email=jo@mail.example&forename=Jo&opt_in_o2=1&post_code=SW1A1AA&surname=&title=Ms");
		Utils.saveString(app, "deviceID", device[0]);
		Utils.saveString(app, "access_token", device[1]);
		Utils.saveString(app, RegistrationActivity.LASTSTATE_PREFERENCE, "3");
		RegistrationActivity registration = start(RegistrationActivity.class, new Intent(app, RegistrationActivity.class));
		waitUntil(() -> registration.findViewById(R.id.fnamefield) != null);
		assertEquals("Jo", ((TextView)registration.findViewById(R.id.fnamefield)).getText().toString());
	}

	@Test public void aRenamedDeviceIsSavedInThePersonalData() throws Exception {
		String[] device = registerDevice("7700900" + (100 + (int)(Math.random() * 800)), "02-00-00-00-02-01");
		Utils.saveString(app, "deviceID", device[0]);
		Utils.saveString(app, "access_token", device[1]);
		// As in a new process, the registration reads the device and token from the preferences
		for (String name : new String[] { "deviceID", "access_token" }) {
			Field field = RegistrationActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			// Blanking the static copies makes the screen read the device and token back from
			// preferences.
			field.set(null, "");
		}
		// The device is renamed on the account screen and the success toast awaited;
		// PersonnalDatas must then hold the new name under that device id.
		Account3Activity account = start(Account3Activity.class, new Intent(app, Account3Activity.class).putExtra("device", new AccountActivity.Device("phone", "2026-12-16", 1, device[0])));
		((TextView)account.findViewById(R.id.namefield)).setText("Kitchen tablet");
		account.findViewById(R.id.updatebtn).performClick();
		waitUntil(() -> "Details are saved.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Kitchen tablet", PersonnalDatas.get().devices.get(device[0]).name);
	}
}
