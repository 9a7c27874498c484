/*
 * Runs a multi-screen phone registration wizard: the user enters a mobile number and gets an SMS
 * code, which is exchanged for an access token; personal details are then collected and pushed to
 * the server, and the device is activated. Each step swaps the content view through an
 * initialiseStep method and saves a step code under LASTSTATE_PREFERENCE, which onCreate and
 * onBackPressed read to resume or step back. The network calls share static state (device id,
 * token, MAC address, phone number and country code) through launchRequest, which fills URL
 * templates and reports back through O2Delegate callbacks that chain the next step. A static
 * handler and progress dialog let those static launchers show and hide a loading indicator.
 */
package com.tellalix.o2wifi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.o2wifi.map.MapViewActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.o2.android.wifi.R;

public class RegistrationActivity extends Activity {

   private static final String COOKIE_LINK = "http://www.operator.example/cookiepolicy";
   /**
    * Preference key for the saved step code, one of "2", "3", "3b", "4" or "4b", or empty before
    * any step is saved. onCreate resumes from it and onBackPressed picks the previous screen from
    * it.
    */
   public static final String LASTSTATE_PREFERENCE = "laststate";
   private static final String PRIVACY_LINK = "http://www.operator.example/termsandconditions/privacy-policy";
   
   
   /* -----------------  Variables ----------------- */
   
   private static Handler _handler;
   /**
    * Static so the static request launchers can show and hide it; onCreate replaces it with a
    * dialog bound to the newest activity instance.
    */
   private static ProgressDialog _progressDialog;
   
   /**
    * Substituted for every CLIENTID token when launchRequest builds a URL.
    */
   private static String ClientId = "YOUR_CLIENT_ID";
   
   public static String find_by_coord = "https://api.wifi-service.example/v1?client_id=CLIENTID&distance=%distance&id=DEVICEID&lat=%lat&lon=%lon&method=venue.find_all_by_coords&mpn=MPNVALUE&sig=SIGVALUE";
   public static String find_all_url = "https://api.wifi-service.example/v1?client_id=CLIENTID&id=DEVICEID&limit=LIMITVALUE&method=venue.find_all&mpn=MPNVALUE&offset=OFFSETVALUE&sig=SIGVALUE";
   public static String web_signin = "http://www.wifi-portal.example/app/signin";
   
   /**
    * URL templates whose upper-case tokens (CLIENTID, DEVICEID, ACCESSTOKENVALUE, MACADDRESS,
    * MPNVALUE and so on) are replaced by launchRequest or by the launcher that uses them; the
    * static block picks the host.
    */
   private static String customer_mobile_login;
   private static String sms_challenge_request;
   private static String sms_challenge;
   private static String customer_mobile_signup;
   private static String customer_secure_get;
   private static String customer_detail_secure_get;
   private static String customer_detail_secure_update;
   private static String device_secure_activate;
   private static String device_secure_archive;
   private static String device_secure_edit;
   private static String device_secure_get_my_devices;
   
   /**
    * Request state shared by all launchers and screens; loadVars refills it from storage and
    * PersonnalDatas, and the click handlers overwrite it with what the user typed.
    */
   private static String deviceID;
   private static String access_token;
   private static String code;
   private static String macadress;
   private static String phoneNumber;
   private static String countrycode;
   private static String numPrefix;
   private static String titleValue;
   private static String forename;
   private static String surname;
   private static String email;
   private static String postcode;
   private static String dob;
   /**
    * Holds the storage key of the failed-code counter that sendCode reads and increments, not the
    * count itself.
    */
   private static String sendCodeNb;
   /**
    * Rows of [display name, numeric country code as a string]; the spinners show column 0 and the
    * handlers read column 1 at the same position.
    */
   private String[][] ctrylist;
   /**
    * Time of the last ACTION_DOWN, in the elapsedRealtime clock, used to tell a short tap from a
    * press or drag.
    */
   private long touchDownTime = 0;
   
   static {
	      // Selects one of two complete sets of endpoint templates depending on
	      // MMApplication.isDebug(); the two branches differ only in host and in the
	      // customer_secure_get parameters.
	      if( !MMApplication.isDebug() ){
		      customer_mobile_login = "https://203.0.113.10/v1?client_id=CLIENTID&method=customer.mobile_login&mac_address=MACADDRESS&sig=SIGVALUE";
		      sms_challenge_request = "https://203.0.113.10/v1?client_id=CLIENTID&countrycode=COUNTRYCODEVALUE&device_id=DEVICEID&method=sms.send_challenge&mpn=MPNVALUE&sig=SIGVALUE";
		      sms_challenge = "https://203.0.113.10/oauth2/token?client_id=CLIENTID&grant_type=sms_challenge&device_id=DEVICEID&verification_code=VERIFCODE&scope=offline";
		      customer_mobile_signup = "https://203.0.113.10/v1?client_id=CLIENTID&countrycode=COUNTRYCODEVALUE&device_name=DEVICENAMEVALUE&mac_address=MACADDRESS&method=customer.mobile_signup&mpn=MPNVALUE&terms=1&sig=SIGVALUE";
		      customer_secure_get = "https://203.0.113.10/v2?client_id=CLIENTID&method=customer.secure_get&access_token=ACCESSTOKENVALUE";
		      customer_detail_secure_get = "https://203.0.113.10/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&method=customer_detail.secure_get&sig=SIGVALUE";
		      customer_detail_secure_update = "https://203.0.113.10/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&countrycode=COUNTRYCODEVALUE&dob=DOBVALUE&email=EMAILVALUE&forename=FORENAMEVALUE&method=customer_detail.secure_update&opt_in_o2=1&post_code=POSTCODEVALUE&surname=SURNAMEVALUE&title=TITLEVALUE&sig=SIGVALUE";
		      device_secure_activate = "https://203.0.113.10/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&method=device.secure_activate&sig=SIGVALUE";
		      device_secure_archive = "https://203.0.113.10/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&id=DEVICEID&method=device.secure_archive&sig=SIGVALUE";
		      device_secure_edit = "https://203.0.113.10/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&device_name=DEVICENAMEVALUE&id=DEVICEID&method=device.secure_edit&sig=SIGVALUE";
		      device_secure_get_my_devices = "https://203.0.113.10/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&method=device.secure_get_my_devices&sig=SIGVALUE";  
	      }else{
		      customer_mobile_login = "https://api.wifi-service.example/v1?client_id=CLIENTID&method=customer.mobile_login&mac_address=MACADDRESS&sig=SIGVALUE";
		      sms_challenge_request = "https://api.wifi-service.example/v1?client_id=CLIENTID&countrycode=COUNTRYCODEVALUE&device_id=DEVICEID&method=sms.send_challenge&mpn=MPNVALUE&sig=SIGVALUE";
		      sms_challenge = "https://api.wifi-service.example/oauth2/token?client_id=CLIENTID&grant_type=sms_challenge&device_id=DEVICEID&verification_code=VERIFCODE&scope=offline";
		      customer_mobile_signup = "https://api.wifi-service.example/v1?client_id=CLIENTID&countrycode=COUNTRYCODEVALUE&device_name=DEVICENAMEVALUE&mac_address=MACADDRESS&method=customer.mobile_signup&mpn=MPNVALUE&terms=1&sig=SIGVALUE";
		      customer_secure_get = "https://api.wifi-service.example/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&method=customer.secure_get&sig=SIGVALUE";
		      customer_detail_secure_get = "https://api.wifi-service.example/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&method=customer_detail.secure_get&sig=SIGVALUE";
		      customer_detail_secure_update = "https://api.wifi-service.example/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&countrycode=COUNTRYCODEVALUE&dob=DOBVALUE&email=EMAILVALUE&forename=FORENAMEVALUE&method=customer_detail.secure_update&opt_in_o2=1&post_code=POSTCODEVALUE&surname=SURNAMEVALUE&title=TITLEVALUE&sig=SIGVALUE";
		      device_secure_activate = "https://api.wifi-service.example/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&method=device.secure_activate&sig=SIGVALUE";
		      device_secure_archive = "https://api.wifi-service.example/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&id=DEVICEID&method=device.secure_archive&sig=SIGVALUE";
		      device_secure_edit = "https://api.wifi-service.example/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&device_name=DEVICENAMEVALUE&id=DEVICEID&method=device.secure_edit&sig=SIGVALUE";
		      device_secure_get_my_devices = "https://api.wifi-service.example/v1?access_token=ACCESSTOKENVALUE&client_id=CLIENTID&method=device.secure_get_my_devices&sig=SIGVALUE";  
	      }
	      // Starting every value as an empty string keeps the String.replace calls in
	      // launchRequest from getting a null replacement before loadVars has run.
	      deviceID = "";
	      access_token = "";
	      code = "";
	      macadress = "";
	      phoneNumber = "";
	      countrycode = "";
	      numPrefix = "";
	      titleValue = "";
	      forename = "";
	      surname = "";
	      email = "";
	      postcode = "";
	      dob = "";
	      sendCodeNb = "sendCodeNb";

   }
   
   /**
    * Hides the soft keyboard when the user taps outside every text field, and still passes each
    * event on to the normal dispatch so views react as usual.
    */
   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      switch(ev.getAction()){
         case MotionEvent.ACTION_DOWN:
            touchDownTime = SystemClock.elapsedRealtime();
            break;
         case MotionEvent.ACTION_UP:
            // Only a quick tap counts: a down at 1000 ms and an up at 1120 ms gives 120 ms, at
            // most 150, so the check runs; a 400 ms press or a scroll does not close the keyboard.
            if (SystemClock.elapsedRealtime() -  touchDownTime <= 150) {
               if( fields != null && fields.size() > 0 ){
                  boolean clickIsOutsideEditTexts = true;
                  for( EditText field : fields ){
                     Rect temp = new Rect();
                     Point p = new Point();
                     // Compares the raw screen coordinates of the touch with each field's
                     // on-screen visible rectangle; a field that is scrolled out of view cannot
                     // claim the tap.
                     field.getGlobalVisibleRect(temp, p);
                     if( temp.contains((int)ev.getRawX(),(int)ev.getRawY()) ){
                        clickIsOutsideEditTexts = false;
                        break;
                     }
                  }
                  if( clickIsOutsideEditTexts ){
                     hideSoftKeyboard();
                  }
                  MMLog.e("", "clickIsOutsideEditTexts: "+clickIsOutsideEditTexts);
               }else{
            	   // With no fields collected for the current layout, any quick tap hides the
            	   // keyboard.
            	   hideSoftKeyboard();
            	   MMLog.e("", "elsehideSoftKeyboard");
               }
            }
            break;
      }
      return super.dispatchTouchEvent(ev);
   }
   
   /**
    * Uses RelativeLayout1's window token because every layout is expected to contain that root; if
    * the view is missing, the resulting exception is swallowed and nothing happens.
    */
   private void hideSoftKeyboard(){
      try{
         InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(findViewById(R.id.RelativeLayout1).getWindowToken(), 0);
      }catch(Exception e){
         
      }
   }
   
   /**
    * Rebuilt by getFields after each setContentView so that dispatchTouchEvent tests against the
    * fields of the screen now shown.
    */
   private ArrayList<EditText> fields = new ArrayList<EditText>();
   
   /**
    * Clears the list first so fields from the previous screen are dropped, then walks the view
    * tree from RelativeLayout1; a missing root adds nothing, because the casts in fillFieldsTab on
    * null fail inside their try blocks.
    */
   private ArrayList<EditText> getFields(){
      
      fields.clear();
      fillFieldsTab(findViewById(R.id.RelativeLayout1));
      
      return fields;
   }
   
   /**
    * Collects EditText views depth-first; an EditText is added and not descended into, a ViewGroup
    * is searched child by child, and any other view is ignored.
    */
   private void fillFieldsTab(View view){
      
      boolean isanEditText = false;
      // The type test is a cast plus a call: a ClassCastException, or a NullPointerException for
      // null, leaves the flag false.
      try{
         ((EditText)view).getContext();
         isanEditText = true;
      }catch(Exception e){
         
      }
      
      if( isanEditText ){
         fields.add((EditText)view);
      }else{
         
         boolean isaViewGroup = false;
         try{
            ((ViewGroup)view).getContext();
            isaViewGroup = true;
         }catch(Exception e){
            
         }
         
         if( isaViewGroup ){
            for( int j=0;j<((ViewGroup)view).getChildCount();j++){
               View subview = ((ViewGroup)view).getChildAt(j);
               fillFieldsTab(subview);
            }
         }
         
      }
   }
   
   /**
    * Set while a Get Code request chain is running, so a second tap on Get Code does not start a
    * parallel chain; the chain's callbacks clear it.
    */
   private boolean getCodePressed = false;
   /**
    * When true, the next Back press closes the activity instead of showing an earlier screen.
    */
   private boolean isBack = false;
   
   /**
    * Posts to the main-thread handler so request callbacks on any thread can call it; does nothing
    * before the first onCreate, and failures such as a finished activity are ignored.
    */
   private static void showProgressDialog(){
      if( _handler != null ){
         _handler.post(new Runnable() {
            public void run() {
               try{
                  _progressDialog.show();
               }catch(Exception e){}
            }
         });
      }
   }
   
   /**
    * Public so other screens that use the static launchers can hide the shared indicator; posted
    * and guarded the same way as showProgressDialog.
    */
   public static void dismissProgressDialog(){
      if( _handler != null ){
         _handler.post(new Runnable() {
            public void run() {
               try{
                  _progressDialog.dismiss();
               }catch(Exception e){}
            }
         });
      }
   }
   
   /* -----------------  Overrides ----------------- */
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Loads saved ids, token and personal data before any step runs, because every
      // initialiseStep and request reads the static fields.
      loadVars(this);
      // Created on the main thread in onCreate, so runnables posted to it touch the dialog on the
      // UI thread.
      _handler = new Handler();
      _progressDialog = new ProgressDialog(this);
      _progressDialog.setMessage(" Loading... ");
      _progressDialog.setIndeterminate(true);
      _progressDialog.setCancelable(false);
      
      String lastState = Utils.getString(this, LASTSTATE_PREFERENCE);
      
      // An empty saved state means registration never got past the first screen: online users get
      // the SMS flow and offline users get the form that also collects personal details.
      if( lastState.equals("") ){
         
         if( isOnline() ){
            initialiseStep1();
         }else{
            initialiseStep1b();
         }
         
      }else if( lastState.equals("2") ){
        
         // A saved step code that matches none of these branches leaves the activity without a
         // content view.
         initialiseStep2();
      
      }else if( lastState.equals("3") ){
     
        initialiseStep3();
     
      }else if( lastState.equals("3b") ){
         
        initialiseStep3bis();
         
      }else if( lastState.equals("4") ){
         
        initialiseStep4();
        
      }else if( lastState.equals("4b") ){
        
        initialiseStep4bis();
     
      }
   }
   
   /**
    * Identifiers and the phone number come from string storage through Utils, while country code
    * and personal fields come from the PersonnalDatas object.
    */
   private static void loadVars( Context ctx ){
      
      PersonnalDatas pers = PersonnalDatas.get();
      
      deviceID = Utils.getString(ctx, "deviceID");
      access_token = Utils.getString(ctx, "access_token");
      phoneNumber = Utils.getString(ctx, "phoneNumber");
      countrycode = pers.countrycode;
      numPrefix = Utils.getString(ctx, "numPrefix");
      code = Utils.getString(ctx, "code");
      macadress = Utils.getString(ctx, "macadress");
      titleValue = pers.title;
      forename = pers.forename;
      surname = pers.surename;
      email = pers.mail;
      postcode = pers.postcode;
      dob = pers.dob;
   }
   
   /**
    * Starts the Get Code chain: log in by MAC address, sign up when the server calls the device
    * new, then request an SMS and open the PIN screen.
    */
   private void launchgetCodeRequest(){
      showProgressDialog();
      getCodePressed = true;
      // GetCodeDelegate clears getCodePressed when this login returns messages or fails; on
      // success the flag stays set until the branch below ends.
      launchLoginRequest(this, new GetCodeDelegate() {
         
		@Override
         public void finished(MMJSONDocument document) {
            // A "new" state means the server has no record for this device, so it must sign up
            // (with the phone number and country code) before an SMS can be requested.
            if( document.getString("state").equals("new") ){
               launchSignupRequest(RegistrationActivity.this, countrycode, new GetCodeDelegate() {
				
                  @Override
                  public void finished(MMJSONDocument document) {
                     getCodePressed = false;
                     try {
                        // After signup the new device id is read from data.device_created and
                        // saved together with the phone number, so a restarted activity can reload
                        // both through loadVars.
                        deviceID = document.getJSONObject("data").getString("device_created");
                        Utils.saveString(RegistrationActivity.this, "deviceID", deviceID);
                        Utils.saveString(RegistrationActivity.this, "phoneNumber", phoneNumber);
                     } catch (JSONException e2) {
                        e2.printStackTrace();
                     }
                     // Overrides didFinish as well as finished, so the SMS response's messages are
                     // handled here and do not go through GetCodeDelegate.didFinish.
                     launchSMSRequest(RegistrationActivity.this, countrycode, new GetCodeDelegate() {
						
                        @Override
                        public void didFinish(MMJSONDocument document) {
                           getCodePressed = false;
                           // Any non-empty messages entry is treated as a refusal: the loader is
                           // hidden and the first message is shown, and the user stays on the
                           // current screen.
                           if (!MMString.isEmpty(document.getString("messages"))) {
                              dismissProgressDialog();
                              try {
                                 JSONObject message = document.getJSONObject("messages");
                                 // ctx is the O2Delegate field, set to this activity by
                                 // GetCodeDelegate's constructor.
                                 MMDialogBuilder.createDialog(ctx, "", message.getString(message.names().getString(0)));
                              } catch (JSONException e) {
                                 didFail(document, null);
                              }
                           } else {
                              finished(document);
                           }
                        }
                        
                        @Override
                        public void finished(MMJSONDocument document) {
                           // A successful SMS request moves to the PIN entry screen, which also
                           // saves state "2".
                           initialiseStep2();
                        }
                     });
                  }
               });
            }else{
               try {
                  // A known device has its id under data.device.id instead of data.device_created.
                  deviceID = document.getJSONObject("data").getJSONObject("device").getString("id");
               } catch (JSONException e1) {
                  e1.printStackTrace();
               }
               Utils.saveString(RegistrationActivity.this, "deviceID", deviceID);
               Utils.saveString(RegistrationActivity.this, "phoneNumber", phoneNumber);
               String val = null;
               try {
                  val = document.getJSONObject("data").getJSONObject("device").getString("last_sent");
               } catch (JSONException e1) {
                  e1.printStackTrace();
               }
               // When MMString.isEmpty reports last_sent empty, step 2 opens without a new SMS. A
               // non-empty value, "0" included, fails the first test and sends a new SMS before
               // step 2.
               if (MMString.isEmpty(val) && (val == null || !val.equals("0"))) {
                  getCodePressed = false;
                  initialiseStep2();
               }else{
                  // Same handling as the SMS request in the signup branch: messages show a dialog,
                  // otherwise the PIN screen opens.
                  launchSMSRequest(RegistrationActivity.this, countrycode, new GetCodeDelegate() {
					
                     @Override
                     public void didFinish(MMJSONDocument document) {
                        getCodePressed = false;
                        if (!MMString.isEmpty(document.getString("messages"))) {
                           dismissProgressDialog();
                           try {
                              JSONObject message = document.getJSONObject("messages");
                              MMDialogBuilder.createDialog(ctx, "", message.getString(message.names().getString(0)));
                           } catch (JSONException e) {
                              didFail(document, null);
                           }
                        } else {
                           finished(document);
                        }
                     }
                     
                     @Override
                     public void finished(MMJSONDocument document) {
                        initialiseStep2();
                     }
                  });
               }
               
            }
         }
      });
   }


   /**
    * Builds the sentence from the by_clicking and you_agree resources around the action name, with
    * "Terms & Conditions" underlined so setLink makes it clickable.
    */
   private void setTANDCLink( TextView textView, String actionName ){
      String textToMakeLink = getString(R.string.by_clicking) + actionName + getString(R.string.you_agree) + " <u>Terms & Conditions</u>.";
      setLink( textView, textToMakeLink, 0);
   }
   
   /**
    * Has two underlined phrases; setLink links the first to PRIVACY_LINK and the second to
    * COOKIE_LINK.
    */
   private void setPrivacyLink( TextView textView ){
      setLink( textView, "Your information is treated in accordance with our <u>Privacy</u> and <u>Cookie Policy</u>.", 1);
   }

   /**
    * Has a single underlined phrase, which is the first span and so opens PRIVACY_LINK.
    */
   private void setPrivacyLinkForPanel3( TextView textView ){
      setLink( textView, getString(R.string.law)+" <u>Privacy Policy</u> "+getString(R.string.from_timetotime), 1);
   }

   
   /**
    * Turns every <u> phrase of the HTML text into a clickable span over the same characters;
    * linktype 0 opens the in-app info screen and linktype 1 opens a web page.
    */
   private void setLink( TextView textView, String textToMakeLink, final int linktype ){
      CharSequence sequence = Html.fromHtml(textToMakeLink);
      SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
      // Html.fromHtml turns each <u> element into an UnderlineSpan, and those spans mark where the
      // click targets go; they are left in place, so the text stays underlined.
      UnderlineSpan[] underlines = strBuilder.getSpans(0, sequence.length(), UnderlineSpan.class);
      for (int i = 0; i < underlines.length; i++) {
          // Copied into a final so each anonymous span keeps its own position in the order
          // getSpans returned the spans.
          final int index = i;
          UnderlineSpan span = underlines[i];
          int start = strBuilder.getSpanStart(span);
          int end = strBuilder.getSpanEnd(span);
          int flags = strBuilder.getSpanFlags(span);
          
          ClickableSpan myActivityLauncher = null;
          
          if( linktype == 0 ){
          
             myActivityLauncher = new ClickableSpan() {
            
                public void onClick(View view) {
                   // Every underlined phrase in a linktype 0 text opens Info2Activity with the
                   // same index extra, 4.
                   Intent intent = new Intent(RegistrationActivity.this, Info2Activity.class);
                   intent.putExtra("index", 4);
                   startActivity(intent);
                }
             };
         
          }else if ( linktype == 1 ){
             
             myActivityLauncher = new ClickableSpan() {
                
                public void onClick(View view) {
                   Intent intent = new Intent(Intent.ACTION_VIEW);
                   // The first underlined phrase (index 0) opens the privacy page and every later
                   // one opens the cookie page; for setPrivacyLink's text, "Privacy" is index 0
                   // and "Cookie Policy" is index 1.
                   intent.setDataAndType(Uri.parse( index == 0 ? PRIVACY_LINK : COOKIE_LINK ), "text/html");
                   startActivity(intent);
                }
             };
             
          }
          
          // Reuses the underline's flags so the clickable span grows or shrinks with the text
          // exactly as the underline does.
          strBuilder.setSpan(myActivityLauncher, start, end, flags);
 
      }
      textView.setText(strBuilder);
      // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
      textView.setMovementMethod(LinkMovementMethod.getInstance());

   }
   
   /* -----------------  Views initialisations ----------------- */


   private void initialiseStep1(){
      MMLog.d("","initialiseStep1");
      Utils.coreMetricsFirePageView(this, "O2 Wifi Enter MPN", "O2 Wifi Registration");
      setContentView(R.layout.registration1);
      // Field collection must follow setContentView, because it walks the new layout's views.
      getFields();
      // Reaching this screen while state "2" is saved means the user came back from the PIN
      // screen, so the next Back press closes the activity.
      if (Utils.getString(this, LASTSTATE_PREFERENCE).equals("2")) {
         isBack = true;
      }
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView3));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView4));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView5));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView6));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView7));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView8));
      Utils.setFruTigerFont((TextView)findViewById(R.id.getcode));
      Utils.setFruTigerFont((TextView)findViewById(R.id.phonefield));
      
      // The spinner shows the display names; the handlers read the numeric code at the same
      // position from column 1.
      ctrylist = Utils.getCountryList(this);
      String[] names = new String[ctrylist.length];
      for( int i=0;i<ctrylist.length;i++ ){
         names[i] = ctrylist[i][0];
      }
      
      setTANDCLink((TextView)findViewById(R.id.textView7), "Get Code");
      setPrivacyLink((TextView)findViewById(R.id.textView8));
      
      ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, 
            android.R.layout.simple_spinner_item, names);
      ((Spinner)findViewById(R.id.countryspinner)).setAdapter(adapter);
      ((Spinner)findViewById(R.id.countryspinner)).setSelection(Utils.getGBIndex());
      
      PersonnalDatas datas = PersonnalDatas.get();
      for( int j=0;j<ctrylist.length;j++ ){
         // The empty check stops an unset country code from matching a row whose code is also
         // empty.
         if( !datas.countrycode.equals("") && ctrylist[j][1].equals(datas.countrycode)){
            ((Spinner)findViewById(R.id.countryspinner)).setSelection(j);
            break;
         }
      }
      ((TextView)findViewById(R.id.phonefield)).setText(Utils.getString(this, "phoneNumber"));
      
      ((Spinner)findViewById(R.id.countryspinner)).setOnItemSelectedListener( new OnItemSelectedListener() {
         
         @Override
         public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
            // A country code that fails to parse stays 0, which picks the international wording.
            int countryCode = 0;
            try{
            	countryCode = Integer.parseInt(ctrylist[parent.getSelectedItemPosition()][1]);
            }catch(Exception e){}

            // Code 183 selects the send_code text, and every other code selects
            // send_code_international.
            if( countryCode == 183 ){
               ((TextView)findViewById(R.id.textView6)).setText(getString(R.string.send_code));
            }else{
               ((TextView)findViewById(R.id.textView6)).setText(getString(R.string.send_code_international));
            }
         }
         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      
      findViewById(R.id.getcode).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(final View v) {
            Utils.coreMetricsFireElement(RegistrationActivity.this, "Get Code Button", "O2 Wifi");
            // If getText returns null, phoneNumber keeps the value loaded from storage.
            if( ((EditText)findViewById(R.id.phonefield)).getText() != null ){
               phoneNumber = ((EditText)findViewById(R.id.phonefield)).getText().toString();
            }
            // One leading zero is dropped, because the number is sent with the country prefix kept
            // separately: "07123456789" becomes "7123456789".
            if( phoneNumber.startsWith("0")){
               phoneNumber = phoneNumber.substring(1);
            }
            Utils.saveString(v.getContext(), "phoneNumber", phoneNumber);
            
            // The country code is written to PersonnalDatas at once, so loadVars and later screens
            // see the same choice.
            countrycode = ctrylist[((Spinner)findViewById(R.id.countryspinner)).getSelectedItemPosition()][1];
            PersonnalDatas p = PersonnalDatas.get();
            p.countrycode = countrycode;
            PersonnalDatas.commit(p);
            String spintxt = ctrylist[((Spinner)findViewById(R.id.countryspinner)).getSelectedItemPosition()][0];
            // Takes everything after the first "+" of the display name: "Xland +12" gives "12". A
            // name with no "+" gives indexOf -1, so the whole name is kept.
            numPrefix = spintxt.substring(spintxt.indexOf("+")+1);
            Utils.saveString(v.getContext(), "numPrefix", numPrefix);
            if( MMString.isEmpty(phoneNumber) ){
                
               MMDialogBuilder.createDialog(v.getContext(), "", "Please enter your mobile number");
               
            }else{
                  
               // Online with no chain already running starts the Get Code requests; when offline,
               // the flow skips ahead to step 3.
               if( isOnline() ){
                  if( !getCodePressed ){
                     launchgetCodeRequest();
                  }
               }if( !isOnline() ){
                  initialiseStep3();
               }
            }

         }
      });
   }
   
   /**
    * Offline first screen: gathers the phone number, country and personal details together, so
    * registration can carry on later once a connection is back.
    */
   private void initialiseStep1b(){
      MMLog.d("","initialiseStep1b");
      Utils.coreMetricsFirePageView(this, "O2 Wifi Enter MPN Offline", "O2 Wifi Registration");
      setContentView(R.layout.registration1b);
      // Arriving here with state "3b" saved means the user came back from the offline screen, so
      // the next Back press closes the activity.
      if (Utils.getString(this, LASTSTATE_PREFERENCE).equals("3b")) {
         isBack = true;
      }
      
      Utils.setFruTigerFont((TextView)findViewById(R.id.TextView01));
      Utils.setFruTigerFont((TextView)findViewById(R.id.TextView02));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView3));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView4));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView5));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView6));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView7));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView8));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView9));
      Utils.setFruTigerFont((TextView)findViewById(R.id.adddetails));
      Utils.setFruTigerFont((TextView)findViewById(R.id.fnamefield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.snamefield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.birthfield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.postcodefield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.mailfield));
      
      setTANDCLink((TextView)findViewById(R.id.textView8), "Add details");
      setPrivacyLink((TextView)findViewById(R.id.textView9));
      setPrivacyLinkForPanel3((TextView)findViewById(R.id.textView7));
      
      getFields();
      Spinner countrySpinner = (Spinner)findViewById(R.id.countryspinner);
      ctrylist = Utils.getCountryList(this);
      String[] names = new String[ctrylist.length];
      for( int i=0;i<ctrylist.length;i++ ){
         names[i] = ctrylist[i][0];
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, 
            android.R.layout.simple_spinner_item, names);
      countrySpinner.setAdapter(adapter);
      countrySpinner.setSelection(Utils.getGBIndex());
      
      PersonnalDatas datas = PersonnalDatas.get();
      // Selects the title whose text matches the saved title; there is no break, so with duplicate
      // entries the last match wins.
      for( int i=0;i<getResources().getStringArray(R.array.Sex).length;i++ ){
         if( getResources().getStringArray(R.array.Sex)[i].equals(datas.title) ){
            ((Spinner)findViewById(R.id.titlespinner)).setSelection(i);
         }
      }
      
      for( int j=0;j<ctrylist.length;j++ ){
         // Same saved-country override as in step 1, applied after the getGBIndex default.
         if( !datas.countrycode.equals("") && ctrylist[j][1].equals(datas.countrycode)){
            ((Spinner)findViewById(R.id.countryspinner)).setSelection(j);
            break;
         }
      }
      
      if( !MMString.isEmpty(datas.forename) ){
         ((TextView)findViewById(R.id.fnamefield)).setText(datas.forename);
      }
      if( !MMString.isEmpty(datas.surename) ){
         ((TextView)findViewById(R.id.snamefield)).setText(datas.surename);
      }
      if( !MMString.isEmpty(datas.mail) ){
         ((TextView)findViewById(R.id.mailfield)).setText(datas.mail);
      }
      if( !MMString.isEmpty(datas.postcode) ){
         ((TextView)findViewById(R.id.postcodefield)).setText(datas.postcode);
      }
      ((TextView)findViewById(R.id.phonefield)).setText(Utils.getString(this, "phoneNumber"));
      if( !MMString.isEmpty(datas.dob) ){
         // stored date of birth is yyyy-mm-dd, the field shows dd-mm-yyyy
         String[] parts = datas.dob.split("-");
         // Any part that fails to parse, or a split with fewer than three parts, sets error and
         // the fallback values below are used.
         boolean error = false;
         try{
            Integer.parseInt(parts[2]);
            Integer.parseInt(parts[1]);
            Integer.parseInt(parts[0]);
         }catch(Exception e){
            error = true;
         }
         // Here parts[1] is the stored month, shown as it is, so "1985-3-7" displays as
         // "07-03-1985".
         final int year = error ? 1980 : Integer.parseInt(parts[0]);
         final int monthOfYear = error ? 0 : Integer.parseInt(parts[1]);
         final int dayOfMonth = error ? 1 : Integer.parseInt(parts[2]);
         
         String smonth = new StringBuilder().append(monthOfYear).toString();
         if( smonth.length() < 2 ) smonth = "0"+smonth;
         String sday = new StringBuilder().append(dayOfMonth).toString();
         if( sday.length() < 2 ) sday = "0"+sday;
         
         ((TextView)findViewById(R.id.birthfield)).setText(new StringBuilder().append(sday).append("-").append(smonth).append("-").append(year).toString());
      }
      
      ((Spinner)findViewById(R.id.countryspinner)).setOnItemSelectedListener( new OnItemSelectedListener() {
         
         @Override
         public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
            // This listener parses the code without a try block, unlike the step 1 listener.
            if( Integer.parseInt(ctrylist[parent.getSelectedItemPosition()][1]) == 183 ){
               ((TextView)findViewById(R.id.textView6)).setText(getString(R.string.send_code));
            }else{
               ((TextView)findViewById(R.id.textView6)).setText(getString(R.string.send_code_international));
            }
         }
         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      
      ((TextView)findViewById(R.id.birthfield)).setOnClickListener(new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            hideSoftKeyboard();
            // The birth date field is edited only through the date picker: a click or gaining
            // focus hides the keyboard and forwards to birthbtn, whose listener is dobListener.
            findViewById(R.id.birthbtn).performClick();
         }
      });
      ((TextView)findViewById(R.id.birthfield)).setOnFocusChangeListener(new OnFocusChangeListener() {
         
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if( hasFocus ){
               hideSoftKeyboard();
               findViewById(R.id.birthbtn).performClick();
            }
         }
      });
      
      findViewById(R.id.birthbtn).setOnClickListener(dobListener);
      
      // Saves the phone, country and validated personal details locally and moves to the offline
      // screen; no request is sent from here.
      findViewById(R.id.adddetails).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(final View v) {
            // Submitting clears isBack so that Back from the next screen follows the saved state,
            // not a plain finish.
            isBack = false;
            phoneNumber = ((EditText)findViewById(R.id.phonefield)).getText().toString();
            if( phoneNumber.startsWith("0")){
               phoneNumber = phoneNumber.substring(1);
            }
            Utils.saveString(v.getContext(), "phoneNumber", phoneNumber);
            
            countrycode = ctrylist[((Spinner)findViewById(R.id.countryspinner)).getSelectedItemPosition()][1];
            PersonnalDatas p = PersonnalDatas.get();
            p.countrycode = countrycode;
            PersonnalDatas.commit(p);
            
            String spintxt = ctrylist[((Spinner)findViewById(R.id.countryspinner)).getSelectedItemPosition()][0];
            numPrefix = spintxt.substring(spintxt.indexOf("+")+1);
            Utils.saveString(v.getContext(), "numPrefix", numPrefix);
            if( MMString.isEmpty(phoneNumber) ){
                
               MMDialogBuilder.createDialog(v.getContext(), "", "Please enter your mobile number");
               
            }else{
               // The title is taken from the Sex array at the spinner's position, so the array and
               // the spinner entries must stay in the same order.
               titleValue = getResources().getStringArray(R.array.Sex)[((Spinner)findViewById(R.id.titlespinner)).getSelectedItemPosition()];
               // checkPersonnalData also copies the form into the static forename, surname, email,
               // postcode and dob fields that are committed below.
               if( checkPersonnalData() ){
                  PersonnalDatas datas = PersonnalDatas.get();
                  datas.title = titleValue;
                  datas.forename = forename;
                  datas.surename = surname;
                  datas.mail = email;
                  datas.postcode = postcode;
                  datas.dob = dob;
                  MMLog.e("",""+datas.dob);
                  PersonnalDatas.commit(datas);
                  // Saves state "3b"; onBackPressed from there goes back to this form.
                  initialiseStep3bis();
               }
            }
         }
      });
      findViewById(R.id.textView2).requestFocus();
   }

   private void initialiseStep2(){
      MMLog.d("","initialiseStep2");
      Utils.coreMetricsFirePageView(this, "O2 Wifi Enter PIN", "O2 Wifi Registration");
      dismissProgressDialog();
      // State "2" is saved before the layout changes, so a restart resumes at the PIN screen and
      // Back returns to step 1.
      saveState("2");
      setContentView(R.layout.registration2);
      getFields();
      
      ((TextView)findViewById(R.id.textView6)).append(numPrefix);
      ((TextView)findViewById(R.id.textView6)).append(phoneNumber);
      ((EditText)findViewById(R.id.resendnumber)).setText("0"+phoneNumber);
      
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView3));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView4));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView5));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView6));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView7));
      Utils.setFruTigerFont((TextView)findViewById(R.id.resendnumber));
      Utils.setFruTigerFont((TextView)findViewById(R.id.nomessage));
      Utils.setFruTigerFont((TextView)findViewById(R.id.codefield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.checkcode));
      Utils.setFruTigerFont((TextView)findViewById(R.id.resend));
      
      TextView txtnm = (TextView)findViewById(R.id.nomessage);
      // Adds the underline paint flag to the existing flags so the "no message" text looks like a
      // link.
      txtnm.setPaintFlags(txtnm.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      
      PersonnalDatas datas = PersonnalDatas.get();
      Spinner countrySpinner = (Spinner)findViewById(R.id.countryspinner);
      ctrylist = Utils.getCountryList(this);
      String[] names = new String[ctrylist.length];
      for( int i=0;i<ctrylist.length;i++ ){
         names[i] = ctrylist[i][0];
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, 
            android.R.layout.simple_spinner_item, names);
      countrySpinner.setAdapter(adapter);
      
      // Unlike steps 1 and 1b, there is no getGBIndex default here; only a saved country code
      // changes the selection.
      for( int j=0;j<ctrylist.length;j++ ){
         if( !datas.countrycode.equals("") && ctrylist[j][1].equals(datas.countrycode)){
            ((Spinner)findViewById(R.id.countryspinner)).setSelection(j);
            break;
         }
      }
      
      findViewById(R.id.checkcode).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            Utils.coreMetricsFireElement(RegistrationActivity.this, "Check Code Button", "O2 Wifi");
            // Spaces are removed so a code typed as "12 34" is sent as "1234".
            code = ((EditText)findViewById(R.id.codefield)).getText().toString().replaceAll(" ", "");
            if (MMString.isEmpty(code)){
               
               MMDialogBuilder.createDialog(v.getContext(), "", "Please enter your validation code");
               
            }else if (isOnline()) {
            
               // Online submission exchanges the code for an access token; offline, the user goes
               // to the offline screen.
               sendCode();
            
            } else {
            
               initialiseStep3bis();
            
            }
         }
      });
      
      // Users who never got the SMS can move on to the offline screen without a token.
      findViewById(R.id.nomessage).setOnClickListener( new OnClickListener() {
            
         @Override
         public void onClick(View v) {
            initialiseStep3bis();
         }
      });
      
      // Resend re-runs the whole Get Code chain with the number and country now on screen, and
      // saves both first so the requests and a restart use them.
      findViewById(R.id.resend).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(final View v) {
            Utils.coreMetricsFireElement(RegistrationActivity.this, "Code Resend Button", "O2 Wifi");
            if( ((EditText)findViewById(R.id.resendnumber)).getText() != null ){
               phoneNumber = ((EditText)findViewById(R.id.resendnumber)).getText().toString();
            }
            if( MMString.isEmpty(phoneNumber)){
                
               MMDialogBuilder.createDialog(v.getContext(), "", "Please enter your mobile number");
               
            }else{
               
               if( phoneNumber.startsWith("0")){
                  phoneNumber = phoneNumber.substring(1);
               }
               Utils.saveString(v.getContext(), "phoneNumber", phoneNumber);
               countrycode = ctrylist[((Spinner)findViewById(R.id.countryspinner)).getSelectedItemPosition()][1];
               PersonnalDatas p = PersonnalDatas.get();
               p.countrycode = countrycode;
               PersonnalDatas.commit(p);
               String spintxt = ctrylist[((Spinner)findViewById(R.id.countryspinner)).getSelectedItemPosition()][0];
               numPrefix = spintxt.substring(spintxt.indexOf("+")+1);
               Utils.saveString(v.getContext(), "numPrefix", numPrefix);
               // Unlike the step 1 button, this call does not check getCodePressed or connectivity
               // first.
               launchgetCodeRequest();
            }
         }
      });

   }
   
   /**
    * Returns true only when all six personal fields are saved, a token is stored and the device is
    * online, and in that case it also starts activation. A caller that gets false shows the
    * details form.
    */
   private boolean checkifUserInfosknowed( final PersonnalDatas p ){
      boolean result;
      if( !MMString.isEmpty(p.title) && !MMString.isEmpty(p.forename) && !MMString.isEmpty( p.surename) && !MMString.isEmpty(p.dob) && !MMString.isEmpty(p.postcode) && !MMString.isEmpty(p.mail) && isSMSChallenged() && isOnline() ){
         result  = true;
          // Activation overrides didFinish, so any messages entry leads to the 4bis screen instead
          // of a dialog, and an empty one leads to the success screen.
          launchActivateRequest(this, new O2Delegate(this) {
                
               @Override
               public void finished(MMJSONDocument document) {}

               @Override
               public void didFinish(MMJSONDocument document) {
                  if( MMString.isEmpty(document.getString("messages")) ){
                     
                     initialiseStep4();
                     
                  }else{
                     
                     initialiseStep4bis();
                     
                  }
               }
            });
      }else{
         result  = false;
      }
      return result;
   }
   
   /**
    * The same six-field test as checkifUserInfosknowed, without the token and connectivity checks
    * and with no request.
    */
   private boolean checkifAllInfosFilled( final PersonnalDatas p ){
      return !MMString.isEmpty(p.title) && !MMString.isEmpty(p.forename) && !MMString.isEmpty( p.surename) && !MMString.isEmpty(p.dob) && !MMString.isEmpty(p.postcode) && !MMString.isEmpty(p.mail);
   }
   
   
   /**
    * Decides whether details need to be typed: it asks the server for the stored customer details
    * and either pushes or accepts data and activates, or falls back to the form in
    * initialiseStep3Suite.
    */
   private void initialiseStep3(){
      MMLog.d("","initialiseStep3");
      // State "3" is saved before any request, so a restart during the fetch runs this method
      // again.
      saveState("3");
      if( isOnline() ){
         launchgetDetailsrequest(this, new O2Delegate(this) {
            
            @Override
            public void finished(final MMJSONDocument document) {
               // Server title and forename are copied into the PersonnalDatas object at once; the
               // other fields are copied only on the paths below that need them.
               PersonnalDatas p = PersonnalDatas.get();
               String forenametmp = null;
               try {
                  p.title = document.getJSONObject("data").getString("title");
                  forenametmp = document.getJSONObject("data").getString("forename");
                  p.forename = forenametmp;
               
               } catch (JSONException e) {}
               // A non-empty server forename means the server already has details; an empty one
               // means only local data can be used.
               if( !MMString.isEmpty(forenametmp) ){
                  // With both server details and a locally typed surname, the user is asked which
                  // set to keep.
                  if( !MMString.isEmpty(PersonnalDatas.get().surename) ){
                     final Context ctx = this.ctx;
                     MMDialogBuilder.createDialog(ctx,"",getString(R.string.weve_send_you),"Yes, please",new Runnable() {
                        
                        @Override
                        public void run() {
                           PersonnalDatas p = PersonnalDatas.get();
                           // "Yes" sends the locally saved details to the server and, when the
                           // update returns no messages, activates the device.
                           launchCustomerUpdateRequest(ctx, p.title, countrycode, p.forename, p.surename, p.mail, p.postcode, p.dob, new O2Delegate(ctx) {
      						
                              @Override
                              public void didFinish(MMJSONDocument document) {
                                 if( MMString.isEmpty(document.getString("messages")) ){
                                    launchActivateRequest(ctx, new O2Delegate(RegistrationActivity.this) {
                                       
                                       @Override
                                       public void finished(MMJSONDocument document) {}

                                       @Override
                                       public void didFinish(MMJSONDocument document) {
                                          if( MMString.isEmpty(document.getString("messages")) ){
                                             
                                             initialiseStep4();
                                             
                                          }else{
                                             
                                             initialiseStep4bis();
                                             
                                          }
                                       }
                                    });
                                 }else{
                                    // A rejected update hides the loader and runs this step again,
                                    // which re-fetches the server details and asks again.
                                    dismissProgressDialog();
                                    initialiseStep3();
                                 }
                              }
      						
                              @Override
                              public void didFail(MMJSONDocument document, Throwable throwable) {
                                 dismissProgressDialog();
                                 MMDialogBuilder.createDialog(ctx, "", getString(R.string.not_contact_system));
                              }
      						
                              @Override
                              public void finished(MMJSONDocument document) {}
                           });
                        }
                     },"No, thanks",new Runnable() {
                        // "No" replaces the local details with the server's copy, including
                        // surname, postcode, email and dob, and commits them; any missing key
                        // aborts the copy part-way.
                        public void run() {
                           PersonnalDatas p = PersonnalDatas.get();
                           try {
                              p.title = document.getJSONObject("data").getString("title");
                              p.forename = document.getJSONObject("data").getString("forename");
                              p.surename = document.getJSONObject("data").getString("surname");
                              p.postcode = document.getJSONObject("data").getString("post_code");
                              p.mail = document.getJSONObject("data").getString("email");
                              p.dob = document.getJSONObject("data").getString("dob");
                              PersonnalDatas.commit(p);
                           } catch (Exception e2) {}
                           // A true result has already started activation, so only the false case
                           // needs the form.
                           if( checkifUserInfosknowed(p) ){
                              
                           }else{
                              initialiseStep3Suite();
                           }
                        }
                     });
                  }else{
                     // No local surname, so the server copy is taken without asking.
                     PersonnalDatas p2 = PersonnalDatas.get();
                     try {
                        p2.title = document.getJSONObject("data").getString("title");
                        p2.forename = document.getJSONObject("data").getString("forename");
                        p2.surename = document.getJSONObject("data").getString("surname");
                        p2.postcode = document.getJSONObject("data").getString("post_code");
                        p2.mail = document.getJSONObject("data").getString("email");
                        p2.dob = document.getJSONObject("data").getString("dob");
                        PersonnalDatas.commit(p2);
                     } catch (Exception e) {}
                     if( checkifUserInfosknowed(p2) ){
                        
                     }else{
                        initialiseStep3Suite();
                     }
                  }
               }else{
                  // No server details: if all six local fields are filled, they are sent at once;
                  // otherwise the form is shown.
                  if (checkifAllInfosFilled(PersonnalDatas.get())) {
                     final PersonnalDatas p2 = PersonnalDatas.get();
                     launchCustomerUpdateRequest(ctx, p2.title, countrycode, p2.forename, p2.surename, p2.mail, p2.postcode, p2.dob, new O2Delegate(ctx) {
                        
                        @Override
                        public void didFinish(MMJSONDocument document) {
                           if( MMString.isEmpty(document.getString("messages")) ){
                              launchActivateRequest(ctx, new O2Delegate(RegistrationActivity.this) {
                                 
                                 @Override
                                 public void finished(MMJSONDocument document) {}

                                 @Override
                                 public void didFinish(MMJSONDocument document) {
                                    if( MMString.isEmpty(document.getString("messages")) ){
                                       
                                       initialiseStep4();
                                       
                                    }else{
                                       
                                       initialiseStep4bis();
                                       
                                    }
                                 }
                              });
                           }else{
                              // Here a rejected update shows the form, not a re-fetch as in the
                              // "Yes" path.
                              dismissProgressDialog();
                              initialiseStep3Suite();
                           }
                        }
      					
                        @Override
                        public void didFail(MMJSONDocument document, Throwable throwable) {
                           dismissProgressDialog();
                           MMDialogBuilder.createDialog(ctx, "", getString(R.string.not_contact_system));
                        }
      					
                        @Override
                        public void finished(MMJSONDocument document) {}
                     });
                  }else{
                     initialiseStep3Suite();
                  }
               }
            }
         });
      }else{
    	 // Offline, the form is shown straight away with whatever is saved locally.
    	 initialiseStep3Suite();
      }
   }

   /**
    * Shows the details form, pre-filled from local data and then from a fresh server fetch;
    * submitting it saves locally and, when a token is stored and the device is online, updates and
    * activates.
    */
   private void initialiseStep3Suite(){
      MMLog.d("","initialiseStep3Suite");
      Utils.coreMetricsFirePageView(this, "O2 Wifi Further Details", "O2 Wifi Registration");
      dismissProgressDialog();
      setContentView(R.layout.registration3);
      getFields();
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.phonetxt));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView3));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView4));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView5));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView7));
      Utils.setFruTigerFont((TextView)findViewById(R.id.adddetails));
      Utils.setFruTigerFont((TextView)findViewById(R.id.fnamefield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.snamefield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.birthfield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.postcodefield));
      Utils.setFruTigerFont((TextView)findViewById(R.id.mailfield));
      
      PersonnalDatas pers = PersonnalDatas.get();
      ((TextView)findViewById(R.id.fnamefield)).setText(pers.forename);
      ((TextView)findViewById(R.id.snamefield)).setText(pers.surename);
      ((TextView)findViewById(R.id.postcodefield)).setText(pers.postcode);
      
      // The stored yyyy-mm-dd date is shown as dd-mm-yyyy by reversing the three parts:
      // "1985-03-07" becomes "07-03-1985". An unsplittable value leaves the field empty.
      String dateofBirth = "";
      try{
	      String[] d2 = pers.dob.split("-");
	      dateofBirth = new StringBuilder(d2[2])
	            .append("-").append(d2[1]).append("-").append(d2[0])
	            .toString();
      }catch( Exception e ){}
      ((TextView)findViewById(R.id.birthfield)).setText(dateofBirth);
      
      ((TextView)findViewById(R.id.mailfield)).setText(pers.mail);
      
      
      
      setPrivacyLinkForPanel3((TextView)findViewById(R.id.textView7));
      if( isOnline() ){
         // When the fetch finds a server forename, it overwrites all five fields, whenever the
         // response arrives.
         launchgetDetailsrequest(this, new O2Delegate(this) {
            
            @Override
            public void finished(final MMJSONDocument document) {
               try {
                  if (!MMString.isEmpty(document.getJSONObject("data").getString("forename"))) {
                     ((TextView)findViewById(R.id.fnamefield)).setText(document.getJSONObject("data").getString("forename"));
                     ((TextView)findViewById(R.id.snamefield)).setText(document.getJSONObject("data").getString("surname"));
                     ((TextView)findViewById(R.id.postcodefield)).setText(document.getJSONObject("data").getString("post_code"));
                     ((TextView)findViewById(R.id.mailfield)).setText(document.getJSONObject("data").getString("email"));
                     // The server's dob uses the same yyyy-mm-dd form and is reversed the same way
                     // for display.
                     String[] d = document.getJSONObject("data").getString("dob").split("-");
                     String dateofBirth = new StringBuilder(d[2])
                           .append("-").append(d[1]).append("-").append(d[0])
                           .toString();
                     ((TextView)findViewById(R.id.birthfield)).setText(dateofBirth);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         });
      }
      
      ((TextView)findViewById(R.id.phonetxt)).append(numPrefix);
      ((TextView)findViewById(R.id.phonetxt)).append(phoneNumber);
      
      ((TextView)findViewById(R.id.birthfield)).setOnClickListener(new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            hideSoftKeyboard();
            findViewById(R.id.birthbtn).performClick();
         }
      });
      ((TextView)findViewById(R.id.birthfield)).setOnFocusChangeListener(new OnFocusChangeListener() {
         
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if( hasFocus ){
               hideSoftKeyboard();
               findViewById(R.id.birthbtn).performClick();
            }
         }
      });
      
      findViewById(R.id.birthbtn).setOnClickListener(dobListener);
      
      // Validation, the local commit and the update request run only when checkPersonnalData
      // passes.
      findViewById(R.id.adddetails).setOnClickListener( new OnClickListener() {
            
         @Override
         public void onClick(final View v) {
            Utils.coreMetricsFireElement(RegistrationActivity.this, "Add details button", "O2 Wifi");
            titleValue = getResources().getStringArray(R.array.Sex)[((Spinner)findViewById(R.id.titlespinner)).getSelectedItemPosition()];
            if( checkPersonnalData() ){
               PersonnalDatas datas = PersonnalDatas.get();
               datas.title = titleValue;
               datas.forename = forename;
               datas.surename = surname;
               datas.mail = email;
               datas.postcode = postcode;
               datas.dob = dob;
               PersonnalDatas.commit(datas);
               // Without a token or a connection, the details stay local and the offline screen is
               // shown.
               if (isSMSChallenged() && isOnline()) {
                  // Only finished is overridden here, so a messages response goes through
                  // O2Delegate.didFinish and shows the server's message as a dialog.
                  launchCustomerUpdateRequest(v.getContext(), titleValue, countrycode, forename, surname, email, postcode, dob, new O2Delegate(v.getContext()) {
                     
                     @Override
                     public void finished(MMJSONDocument document) {
                        if( MMString.isEmpty(document.getString("messages")) ){
                           launchActivateRequest(v.getContext(), new O2Delegate(RegistrationActivity.this) {
                              
                              @Override
                              public void finished(MMJSONDocument document) {}

                              @Override
                              public void didFinish(MMJSONDocument document) {
                                 if( MMString.isEmpty(document.getString("messages")) ){
                                    
                                    initialiseStep4();
                                    
                                 }else{
                                    
                                    initialiseStep4bis();
                                    
                                 }
                              }
                           });
                        }
                     }
                  });
               }else{
                  // Saves state "3b" and offers to continue once online.
                  initialiseStep3bis();
               }
            }
         }
      });
      findViewById(R.id.textView2).requestFocus();
   }
   
   private void initialiseStep3bis(){
      MMLog.d("","initialiseStep3bis");
      Utils.coreMetricsFirePageView(this, "O2 Wifi No Mobile Coverage", "O2 Wifi Registration");
      dismissProgressDialog();
      // Saving "3b" lets a restart reopen this screen and lets Back return to the offline form.
      saveState("3b");
      setContentView(R.layout.registration3bis);
      getFields();
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView3));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView4));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView5));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView6));
      Utils.setFruTigerFont((TextView)findViewById(R.id.button1));
      Utils.setFruTigerFont((TextView)findViewById(R.id.button2));
      findViewById(R.id.button1).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            Utils.coreMetricsFireElement(RegistrationActivity.this, "Offline Find Hotspot Button", "O2 Wifi");
            Intent intent = new Intent(RegistrationActivity.this, MapViewActivity.class);
            startActivity(intent);
            // The activity finishes after opening the map, so the registration screens are not
            // left on the back stack.
            finish();
         }
      });
      findViewById(R.id.button2).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            if( !isOnline() ){
               MMDialogBuilder.createDialog(v.getContext(), "", "You must be connected to continue to register");
            }else{
               // A stored token means the SMS step is done, so registration resumes at details;
               // without one, the Get Code chain starts again.
               if( isSMSChallenged() ){
                  initialiseStep3();
                  }
               else{
                  launchgetCodeRequest();
               }
            }
         }
      });
   }


   /**
    * Final screen after a successful activation: saves state "4", starts SendDataService and
    * offers the hotspot map.
    */
   private void initialiseStep4(){
      MMLog.d("","initialiseStep4");
      Utils.coreMetricsFirePageView(this, "O2 Wifi Registration Successful", "O2 Wifi Registration");
      dismissProgressDialog();
      saveState("4");
      setContentView(R.layout.registration4);
      getFields();
      
      // SendDataService is started each time this screen opens, including when onCreate resumes at
      // state "4".
      Intent senddata = new Intent(this, SendDataService.class);
      startService(senddata);
      
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.welcometxt));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView4));
      Utils.setFruTigerFont((TextView)findViewById(R.id.find));
      
      
      //Force line break.
      final TextView txt4v = (TextView)findViewById(R.id.textView4);
      // The text width can only be measured after layout, so a global layout listener waits for a
      // real width.
      ViewTreeObserver vto = txt4v.getViewTreeObserver(); 
      vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
   
         @Override
         public void onGlobalLayout(){
            // A zero width means layout has not finished, so the listener stays registered for the
            // next pass.
            if(txt4v.getWidth() > 0) {
               int txtW = (int)txt4v.getPaint().measureText(""+txt4v.getText());
               int containerW = findViewById(R.id.textView4).getWidth();
               // If the text is wider than its view and the break is not already there, a newline
               // is put before each occurrence of the phrase searched for; the contains check
               // keeps a second pass from adding another.
               if( txtW > containerW && !txt4v.getText().toString().contains("\nO2 Wifi") ){
                  txt4v.setText(txt4v.getText().toString().replace("O2 Wifi", "\nO2 Wifi"));
               }
               // The listener unregisters itself after the first measured pass, so the text is
               // changed at most once.
               if( txt4v != null ){
                  ViewTreeObserver vto = txt4v.getViewTreeObserver(); 
                  if( vto != null ){
                     vto.removeGlobalOnLayoutListener(this);
                  }
               }
            }
         }
      }); 
      
      ((TextView)findViewById(R.id.welcometxt)).append(PersonnalDatas.get().forename);
      findViewById(R.id.find).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            Utils.coreMetricsFireElement(RegistrationActivity.this, "Find Hotspot Button", "O2 Wifi");
            Intent intent =
                  new Intent(RegistrationActivity.this, MapViewActivity.class);
             startActivity(intent);
             RegistrationActivity.this.finish();
         }
      });
   }

   /**
    * Shown when activation returned a message; state "4b" is saved, and the only action opens
    * AccountActivity.
    */
   private void initialiseStep4bis(){
      MMLog.d("","initialiseStep4bis");
      Utils.coreMetricsFirePageView(this, "O2 Wifi Too Many Devices", "O2 Wifi Registration");
      dismissProgressDialog();
      saveState("4b");
      setContentView(R.layout.registration4bis);
      getFields();
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
      Utils.setFruTigerFont((TextView)findViewById(R.id.welcometxt));
      Utils.setFruTigerFont((TextView)findViewById(R.id.textView4));
      Utils.setFruTigerFont((TextView)findViewById(R.id.look));
      ((TextView)findViewById(R.id.welcometxt)).append(PersonnalDatas.get().forename);
      findViewById(R.id.look).setOnClickListener( new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            Utils.coreMetricsFireElement(RegistrationActivity.this, "View Registered Devices", "O2 Wifi");
            Intent intent =
                  new Intent(RegistrationActivity.this, AccountActivity.class);
             // The activity is not finished here, so Back from AccountActivity returns to this
             // screen.
             startActivity(intent);
         }
      });
   }

   /**
    * Copies the form into the static fields, converts the birth date to yyyy-mm-dd, and checks the
    * fields in screen order, showing a dialog for the first problem found and returning false for
    * it.
    */
   private boolean checkPersonnalData(){
      forename = ((EditText)findViewById(R.id.fnamefield)).getText().toString();
      surname = ((EditText)findViewById(R.id.snamefield)).getText().toString();
      email = ((EditText)findViewById(R.id.mailfield)).getText().toString();
      postcode = ((EditText)findViewById(R.id.postcodefield)).getText().toString();
      // The field holds dd-mm-yyyy; reversing the parts gives the stored form, so "07-03-1985"
      // becomes "1985-03-07".
      String[] tmp = ((EditText)findViewById(R.id.birthfield)).getText().toString().split("-");
      dob = "";
      try{
         // With fewer than three parts the exception is ignored and dob stays empty, which the
         // date-of-birth check below reports.
         dob = new StringBuilder(tmp[2])
               .append("-").append(tmp[1]).append("-").append(tmp[0])
               .toString();
      }catch(Exception e){}
      
      if( MMString.isEmpty(forename) ){
         
         MMDialogBuilder.createDialog(this, "", "Please enter your first name");
         return false;
         
      }else if( MMString.isEmpty(surname) ){
         
         MMDialogBuilder.createDialog(this, "", "Please enter your surname");
         return false;
         
      }else if( MMString.isEmpty(dob) ){
         
         MMDialogBuilder.createDialog(this, "", "Please enter your date of birth");
         return false;
         
      }else if( !checkDOB(dob) ){
         
         MMDialogBuilder.createDialog(this, "", "Please enter a valid date of birth");
         return false;
         
      }else if( MMString.isEmpty(postcode) ){
         
         MMDialogBuilder.createDialog(this, "", "Please enter your postcode");
         return false;
         
      }else if( MMString.isEmpty(email) ){
         
         MMDialogBuilder.createDialog(this, "", "Please enter your email address");
         return false;
         
      }else if( !Patterns.EMAIL_ADDRESS.matcher(email).matches() ){
         
         MMDialogBuilder.createDialog(this, "", "Please enter a correct email address");
         return false;
         
      }else{
         return true;
      }
   }
   
   /**
    * True when the yyyy-mm-dd date is before today, where today is the current time with hour,
    * minute and second set to zero, so a birth date of today or later is refused.
    */
   private boolean checkDOB( String date ){
      Calendar c = Calendar.getInstance();
      c.set(Calendar.HOUR, 0);
      c.set(Calendar.MINUTE, 0);    
      c.set(Calendar.SECOND, 0);
      Date today = c.getTime();
      String sday, smonth, syear;
      
      // Day starts at index 8 and a single leading zero is dropped: for "1985-03-07", substring(8)
      // is "07", so sday is "7".
      if( date.substring(8).startsWith("0") ){
         sday = date.substring(9);
      }else{
         sday = date.substring(8);
      }
      
      // Month is characters 5 and 6: "03" becomes "3". A string shorter than nine characters makes
      // these substring calls throw.
      if( date.substring(5,7).startsWith("0") ){
         smonth = date.substring(6, 7);
      }else{
         smonth = date.substring(5,7);
      }
      
      syear = date.substring(0,4);
      c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sday));
      // Calendar months are zero-based, so month 3 from the string is stored as 2.
      c.set(Calendar.MONTH, Integer.parseInt(smonth)-1 );
      c.set(Calendar.YEAR, Integer.parseInt(syear));
      Date dateSpecified = c.getTime();
      return today.after(dateSpecified) ? true : false;
   }
   
   /**
    * Opens a date picker preset from the birth date field, and writes the chosen date back to the
    * field as zero-padded dd-mm-yyyy.
    */
   private OnClickListener dobListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
         int year = 1980;
         int monthOfYear = 0;
         int dayOfMonth = 1;
         // The field holds dd-mm-yyyy, so parts[0] is the day and parts[2] the year; any
         // unparsable or missing part makes the picker start at 1 January 1980.
         String[] parts = ((EditText)findViewById(R.id.birthfield)).getText().toString().split("-");
         boolean error = false;
         try{
            Integer.parseInt(parts[0]);
            Integer.parseInt(parts[1]);
            Integer.parseInt(parts[2]);
         }catch(Exception e){
            error = true;
         }
         year = error ? 1980 : Integer.parseInt(parts[2]);
         // The picker's month is zero-based, so the displayed "03" becomes 2.
         monthOfYear = error ? 0 : Integer.parseInt(parts[1])-1;
         dayOfMonth = error ? 1 : Integer.parseInt(parts[0]);
         
         DatePickerDialog datedial = new DatePickerDialog(RegistrationActivity.this, new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
               // Picking 7 March 1985 gives monthOfYear 2, so the field is set to "07-03-1985".
               String smonth = ""+(monthOfYear+1);
               if( smonth.length() < 2 ) smonth = "0"+smonth;
               String sday = ""+dayOfMonth;
               if( sday.length() < 2 ) sday = "0"+sday;
               
               ((EditText)findViewById(R.id.birthfield)).setText(new StringBuilder(sday)
                     .append("-").append(smonth).append("-").append(year)
                     .toString());
            }
         }, year, monthOfYear, dayOfMonth);
        datedial.show();
      }
   };


   /**
    * Reads the token from storage, not the static field, so it reflects what sendCode last saved.
    */
   private boolean isSMSChallenged(){
      return !MMString.isEmpty(Utils.getString(RegistrationActivity.this, "access_token"));
   }

   private boolean isOnline(){
      return MMReachability.isInternetReachable();
   }
   

   /**
    * Exchanges the typed SMS code for an access token, URL-encoded into the VERIFCODE slot;
    * success saves the token and moves to the details step.
    */
   private void sendCode(){
      String _url = sms_challenge;
      _url = _url.replace("VERIFCODE", URLEncoder.encode(code));
      showProgressDialog();
      MMLog.e("", "url"+_url);
      launchRequest(this, _url, new O2Delegate(this) {
         
         @Override
         public void finished(MMJSONDocument document) {
            access_token = document.getString("access_token");
            // An empty token in a successful response changes nothing, and the loader is not
            // hidden here.
            if(!MMString.isEmpty(access_token)){
               Utils.saveString(RegistrationActivity.this, "access_token", access_token);
               initialiseStep3();
            }
         }
         
         @Override
         public void didFail(MMJSONDocument document, Throwable throwable) {
            dismissProgressDialog();
            
            // The failure's message is parsed as JSON; when it has a non-empty "error", its
            // "error_description" is shown as it is. A null throwable or non-JSON text ends in the
            // catch and uses the built-in messages.
            String errorMessage = null;
            try {
               JSONObject obj = new JSONObject(throwable.getMessage());
               if( !MMString.isEmpty(obj.getString("error")) ){
                  errorMessage = obj.getString("error_description");
               }
            } catch (Exception e) {}
            // The stored count of earlier failures picks the message: with counts 0 to 4 the user
            // sees the retry text, and from the sixth failure on (count 5 or more) the limit text.
            int tries = Utils.getInteger(RegistrationActivity.this, sendCodeNb);
            if( errorMessage == null ){
               if( tries < 5 ){
                  errorMessage = "Code verification failed. Please check your code and retry.";
               }else{
            	  errorMessage = "Code error:  Either the code is incorrect or you have exceeded your number of attempts for today. Please re-enter the code or try again tomorrow.";
               }
            }
            
            MMDialogBuilder.createDialog(ctx, "", errorMessage);

            // Incremented after every failure, whichever message was shown.
            Utils.saveInteger(RegistrationActivity.this, sendCodeNb, tries+1);
         }
      });
   }

   /**
    * Common path for every request: refresh the ids if needed, make sure a MAC address exists when
    * the URL needs one, fill the shared placeholders, pass the URL to Utils.getO2MD5SignedUrl, and
    * start the request with the delegate.
    */
   private static void launchRequest(final Context ctx, String url, O2Delegate delegate){
      
      if( MMString.isEmpty(deviceID) && MMString.isEmpty(access_token) ){
         loadVars(ctx); //we reload deviceID and access_token 
      }

      MMLog.d("","url: "+url);
      
      MMLog.d("","ClientId: "+ClientId);
      MMLog.d("","deviceID: "+deviceID);
      MMLog.d("","MACADDRESS: "+macadress);
      // Only whether a token exists is logged, not its value.
      MMLog.d("","access_token: "+(MMString.isEmpty(access_token) ? "none" : "set"));
      
      // The MAC address is looked up only when the URL needs it and none is cached, and it is
      // saved so later calls skip the lookup.
      if( MMString.isEmpty(macadress) && url.contains("MACADDRESS") ){
         try{
            macadress = MMDevice.getWifiMacAdress(ctx); 
            Utils.saveString( ctx, "macadress", macadress);
         }catch( Exception e ){}
         // Without a MAC address, no request is made and the delegate is never called; the loader
         // is hidden and the user is prompted to turn Wi-Fi on.
         if( MMString.isEmpty(macadress) ){
            dismissProgressDialog();
            showWifiToast(ctx);
            return;
         }
      }
      MMLog.d("","macadress: "+macadress);


      // Placeholders already replaced by a specific launcher, such as DEVICEID in the edit and
      // archive requests, are no longer present, so the caller's values win; an empty shared value
      // leaves its parameter blank.
      url = url.replace("CLIENTID", ClientId);
      url = url.replace("DEVICEID", deviceID);
      url = url.replace("ACCESSTOKENVALUE", access_token);
      if( url.contains("MACADDRESS") ){
         
         // Colons become dashes in the URL only, so "aa:bb:cc:dd:ee:ff" is sent as
         // "aa-bb-cc-dd-ee-ff" while the cached value keeps its colons.
         url = url.replace("MACADDRESS", macadress.replaceAll(":", "-"));
      
      }
      
      String urlsigned = Utils.getO2MD5SignedUrl(url);
      
      MMLog.d("","launch de "+urlsigned);
      // Building the MMJSONDocument with the URL and delegate is the only call that starts the
      // request; the steps continue only from the delegate's didFinish or didFail.
      new MMJSONDocument(urlsigned, delegate);
   }

   /**
    * Writes the step code that onCreate resumes from and onBackPressed steps back from.
    */
   private void saveState(String state){
      Utils.saveString(RegistrationActivity.this, LASTSTATE_PREFERENCE, state);
   }

   /**
    * Needs only the token and client id that launchRequest fills in, so it works from any screen
    * once SMS verification is done.
    */
   public static void launchActivateRequest(final Context ctx, final O2Delegate delegate){
      launchRequest(ctx,  device_secure_activate, delegate);
   }
   
   /**
    * Shows the loader itself, then fills each detail into the template; every value but dob is
    * URL-encoded, and dob is inserted raw because yyyy-mm-dd holds only digits and dashes.
    */
   public static void launchCustomerUpdateRequest( final Context ctx, String title, String countrycode, String forename, String surname, String email, String postcode, String dob, O2Delegate delegate){
      showProgressDialog();
   	   String url = customer_detail_secure_update;
   	   url = url.replace("TITLEVALUE", URLEncoder.encode(title));
   	   url = url.replace("COUNTRYCODEVALUE", URLEncoder.encode(countrycode));
   	   url = url.replace("FORENAMEVALUE", URLEncoder.encode(forename));
   	   url = url.replace("SURNAMEVALUE", URLEncoder.encode(surname));
   	   url = url.replace("EMAILVALUE", URLEncoder.encode(email));
   	   url = url.replace("POSTCODEVALUE", URLEncoder.encode(postcode));
   	   url = url.replace("DOBVALUE", dob);
   	 launchRequest(ctx, url, delegate);
   }
   
   /**
    * The device id passed in replaces DEVICEID before launchRequest runs, so another device than
    * the stored one can be renamed.
    */
   public static void launchDeviceEditRequest( final Context ctx, String devicename, String deviceId, O2Delegate delegate){
	   String url = device_secure_edit;
	   url = url.replace("DEVICENAMEVALUE", URLEncoder.encode(devicename));
	   url = url.replace("DEVICEID", deviceId);
	   launchRequest(ctx, url, delegate);
   }
   
   /**
    * As with edit, the caller's id fills DEVICEID before launchRequest would put the stored
    * deviceID there.
    */
   public static void launchDeviceDeleteRequest( final Context ctx, String deviceID, O2Delegate delegate){
	      String url = device_secure_archive;
	      url = url.replace("DEVICEID", deviceID);
   	 launchRequest(ctx, url, delegate);
   }
   
   /**
    * The login request fills only the client id and the device's MAC address; a missing MAC
    * address ends in the Wi-Fi prompt without calling the delegate.
    */
   public static void launchLoginRequest(Context ctx, O2Delegate delegate){
      launchRequest(ctx, customer_mobile_login, delegate);
   }
   
   public void launchSignupRequest(Context ctx, String countrycode, O2Delegate delegate){
      //Only for a new user
      launchRequest(ctx, customer_mobile_signup.replace("COUNTRYCODEVALUE", countrycode).replace("MPNVALUE", URLEncoder.encode(phoneNumber)).replace("DEVICENAMEVALUE", URLEncoder.encode(MMDevice.getDeviceModel())), delegate);      
      
   }
   
   /**
    * Uses the static phoneNumber, so the caller must set it, as the Get Code handlers do, before
    * calling.
    */
   public void launchSMSRequest(Context ctx, String countryCode, O2Delegate delegate){
      launchRequest(ctx, sms_challenge_request.replace("MPNVALUE", URLEncoder.encode(phoneNumber)).replace("COUNTRYCODEVALUE", countryCode), delegate);
   }
   
   /**
    * The response's data object carries title, forename, surname, post_code, email and dob, which
    * step 3 copies into PersonnalDatas.
    */
   public static void launchgetDetailsrequest(Context ctx, O2Delegate delegate){
      launchRequest(ctx, customer_detail_secure_get, delegate);
   }
   
   /**
    * Lists the account's devices only when both a device id and a token exist, after one attempt
    * to reload them from storage.
    */
   public static void launchDeviceListRequest(Context ctx, O2Delegate delegate){
      
      if( MMString.isEmpty(deviceID) && MMString.isEmpty(access_token) ){
         loadVars(ctx); //we reload deviceID and access_token 
      }
      
	  if( !MMString.isEmpty(deviceID) && !MMString.isEmpty(access_token) ){
         launchRequest(ctx, device_secure_get_my_devices, delegate);
      }else{
    	  // With no ids the failure goes straight to the delegate with null arguments;
    	  // O2Delegate's own didFail ignores both and shows the connection dialog.
    	  delegate.didFail(null, null);
      }
      
   }
   
   /**
    * Base callback for every request: a response whose "messages" is non-empty is treated as a
    * server refusal and shown as a dialog, any other response goes to finished, and transport
    * failures show a fixed message.
    */
   static abstract class O2Delegate implements MMJSONDocument.MMJSONDocumentDelegate{

      /**
       * Context used for the dialogs; subclasses also pass it to follow-up requests.
       */
      protected Context ctx;

      public O2Delegate( Context ctx ){
         this.ctx = ctx;
      }

      @Override
      public void didFinish( MMJSONDocument document ){
         if (!MMString.isEmpty(document.getString("messages"))){
            dismissProgressDialog();
            try {
               JSONObject message = document.getJSONObject("messages");
               // Shows the value under the first name that messages.names() returns; any other
               // entries are not shown.
               MMDialogBuilder.createDialog(ctx, "", message.getString(message.names().getString(0)));
            } catch (JSONException e) {
               // A "messages" value that is not a JSON object is treated like a failed request.
               didFail(document, null);
            }
         } else {
            finished(document);
         }
      }
      
      public abstract void finished( MMJSONDocument document );

      /**
       * Hides the loader and shows a fixed "cannot contact" text; a dialog that cannot be shown,
       * for example after the activity has gone, is ignored.
       */
      @Override
      public void didFail( MMJSONDocument document, Throwable throwable ){
         dismissProgressDialog();
         try{
            MMDialogBuilder
                  .createDialog(ctx, "", "We cannot contact O2 Wifi systems.\nPlease try again later.");
         }catch(Exception e){}
      }
   }
   
   //A request of the Get Code chain: when it is refused or fails, Get Code can be pressed again
   private abstract class GetCodeDelegate extends O2Delegate{

      /**
       * Binds to this activity, so these delegates show their dialogs on it and can clear
       * getCodePressed.
       */
      public GetCodeDelegate(){
         super(RegistrationActivity.this);
      }

      @Override
      public void didFinish( MMJSONDocument document ){
         if (!MMString.isEmpty(document.getString("messages"))){
            getCodePressed = false;
         }
         super.didFinish(document);
      }

      @Override
      public void didFail( MMJSONDocument document, Throwable throwable ){
         getCodePressed = false;
         super.didFail(document, throwable);
      }
   }
   
   /**
    * Shows a Yes/No dialog; Yes opens the system Wi-Fi settings through the given context, and No
    * has no action attached.
    */
   private static void showWifiToast(final Context ctx) {
      
      MMDialogBuilder.createDialog(ctx, 
            "Wifi is off",
            "Wifi must be activated on your device for your first registration.\nDo you want to activate it?",  
            "Yes", new Runnable() {
         public void run() {
            ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
         }
      }, "No");
   }
   
   /**
    * On the PIN screen (state "2"), Back shows step 1, which sets isBack, so a second Back closes
    * the activity; the offline screen (state "3b") returns to step 1b the same way, and any other
    * state uses the default Back.
    */
   public void onBackPressed() {
      
      if( isBack ){
         finish();
      }else{
         if( Utils.getString(this, LASTSTATE_PREFERENCE).equals("3b") ){
            initialiseStep1b();
         }else if( Utils.getString(this, LASTSTATE_PREFERENCE).equals("2") ){
            initialiseStep1();
         }else{
            super.onBackPressed();
         }
      }
   }

}
