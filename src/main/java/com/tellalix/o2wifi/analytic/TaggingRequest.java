/*
 * Builds analytics tags as query strings and either sends each one as an HTTP GET or holds it in a
 * local SQLite file that createCMDatabase copies from the app assets. Every database helper opens
 * that file by absolute path, runs one statement and closes it again, so no handle is shared
 * between calls. Outside tag-set mode, cm_makeTag adds host, timestamp and the ids from row 1 of
 * cm_cjuid, then sends at once when a one-second socket probe succeeds; when the probe fails, it
 * stores the full URL in cm_tags for replay after the next successful send. Between CM_startTagSet
 * and CM_sendTagSet the fire methods instead queue bare tag strings in cm_tagSet. createCMDatabase
 * must run before any fire method, because they all read row 1 of cm_cjuid.
 */
package com.tellalix.o2wifi.analytic;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalix.mvolveappcore.MMLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The SQLiteOpenHelper base is used so that getReadableDatabase creates the database file before
 * the asset copy overwrites it; its onCreate and onUpgrade hooks do nothing.
 */
public class TaggingRequest extends SQLiteOpenHelper {
	/**
	 * Every helper opens the file by this absolute path rather than through SQLiteOpenHelper. It
	 * is the directory where getReadableDatabase places CM_DB_NAME, taken from the context.
	 */
	private final String	CM_DB_PATH;
	/**
	 * Serves both as the asset file name read by copyCMDatabase and as the file name inside the
	 * app's database directory.
	 */
	private static final String	CM_DB_NAME		= "IOS_CM_TAGS";
	/**
	 * Passed to the helper, but onUpgrade is empty, so raising it does not migrate any table.
	 */
	private static final int	CM_DB_VERSION	= 3;
	/**
	 * Each sent URL starts with this value followed by "&vn2=...", so it must already hold a query
	 * string.
	 */
	private static final String	CM_HOST			= "http://tags.example/eluminate?ci=YOUR_CLIENT_ID";
	private static final String	cm_clientID		= "YOUR_CLIENT_ID";
	/**
	 * Sent as the ul parameter of every tag URL.
	 */
	protected static final String	cm_appName		= "O2Wifi_Android";
	/**
	 * Replaced with a new request on each execute call.
	 */
	private HttpGet				cm_getRequest;
	/**
	 * One client shared by every send, built in the constructor over a pooled, thread-safe
	 * connection manager.
	 */
	private HttpClient			cm_httpClient;
	/**
	 * Holds the message of the last failed execute; a successful send leaves the old value in
	 * place.
	 */
	private String				cm_result;
	/**
	 * The URL the next execute sends, so setUrl must be called first.
	 */
	private String				cm_url;
	/**
	 * Last full URL built by cm_makeTag or CM_sendTagSet; the fire methods log it before a new one
	 * is built, so the logged value belongs to the previous tag, or is null before any.
	 */
	private String				cm_tempHost;
	/**
	 * Gates every MMLog call in the class.
	 */
	private boolean				cm_logmode		= true;
	/**
	 * 1 between CM_startTagSet and CM_sendTagSet, 0 otherwise; every fire method checks it to
	 * choose between queueing in cm_tagSet and sending through cm_makeTag.
	 */
	private int					cm_tagSetFl		= 0;

	/**
	 * Set only by openCMDatabase and released by close; the tag helpers open their own handles
	 * instead.
	 */
	private SQLiteDatabase		CM_DATABASE_OBJ;

	/**
	 * Kept to reach the asset manager during the copy.
	 */
	private final Context		CMContext;

	/**
	 * Prepares paths and the HTTP client only; no database is opened or created here.
	 */
	public TaggingRequest(Context context) {
		super(context, CM_DB_NAME, null, CM_DB_VERSION);
		CMContext = context;
		// The parent directory of the database path plus "/", so that appending CM_DB_NAME gives
		// the full file path used everywhere else.
		CM_DB_PATH = context.getDatabasePath(CM_DB_NAME).getParent() + "/";

		HttpParams params = new BasicHttpParams();

		// Caps the pool at 100 connections in total across all routes.
		ConnManagerParams.setMaxTotalConnections(params, 100);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Maps http to plain sockets on port 80 and https to TLS sockets on port 443.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe manager lets the single client be reused across execute calls; execute
		// consumes each response body so the connection returns to this pool.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		cm_httpClient = new DefaultHttpClient(cm, params);

	}

	/**
	 * Each call gives row 1 of cm_cjuid a fresh session id and resets the technical-properties
	 * flag, so one call is expected per app session and before any fire method.
	 */
	public void createCMDatabase() throws IOException {

		if (cm_logmode) MMLog.w("createCMDatabase", "top createCMDatabase");

		// An existing file is left as it is, so stored ids and buffered tags survive restarts.
		boolean dbExist = checkCMDatabase();

		if (dbExist) {
			// do nothing - database already exist
			if (cm_logmode) MMLog.w("createCMDatabase",
					"CM database already exists");
		} else {

			if (cm_logmode) MMLog.w("createCMDatabase",
					"else DB does not exist");

			// By calling this method an empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();

			try {
				if (cm_logmode) MMLog.w("createCMDatabase",
						"bf copyCMDatabase");
				// Overwrites the empty file just created with the asset's bytes, which bring the
				// cm_cjuid, cm_tags and cm_tagSet tables.
				copyCMDatabase();
				if (cm_logmode) MMLog.w("createCMDatabase",
						"af copyCMDatabase");

			} catch (IOException e) {

				if (cm_logmode) MMLog.w("createCMDatabase",
						"IO Exception");

				throw new Error("Error copying database");

			}
		}

		// Various item generation
		CM_checkAndCreateCjuidCjsid();
		// Runs after the id step, which regenerates cjsid (or creates both ids when no row
		// exists); setting cmTPset to 0 then makes the next firePageview send technical properties
		// first.
		CM_unsetCMtpset();

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time
	 * you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkCMDatabase() {

		// Stays null when the open below throws, which is how a missing file is detected.
		SQLiteDatabase checkCMDB = null;

		try {
			if (cm_logmode) MMLog.w("checkCMDatabase",
					"bf SQLiteDatabase.openDatabase");
			// The flags do not include CREATE_IF_NECESSARY, so a missing file raises
			// SQLiteException instead of creating one.
			checkCMDB = SQLiteDatabase.openDatabase(CM_DB_PATH + CM_DB_NAME,
					null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (SQLiteException e) {

			// database doesn't exist yet.

			if (cm_logmode) MMLog.w("checkCMDatabase",
					"SQLiteException " + e);

		}

		// The handle was only needed to prove the file opens, so it is closed before returning.
		if (checkCMDB != null) {
			checkCMDB.close();
			if (cm_logmode) MMLog.w("checkCMDatabase",
					"af checkCMDB.close");
		}
		if (cm_logmode) MMLog.w("checkCMDatabase",
				"bf return");
		// Existence here means only that the file opened; its tables are not checked.
		return checkCMDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 */
	private void copyCMDatabase() throws IOException {
		// Any IOException inside is logged in the catch below and not rethrown to
		// createCMDatabase.
		if (cm_logmode) MMLog.w("copyCMDatabase", "top copyCMDatabase");

		try {
			// Open your local db as the input stream
			InputStream myInput = CMContext.getAssets().open(CM_DB_NAME);

			// Path to the just created empty db
			String outFileName = CM_DB_PATH + CM_DB_NAME;

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, so the loop copies chunks of up to 1024 bytes
			// until nothing is left.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (IOException e) {
			if (cm_logmode) MMLog.w("copyCMDatabase", "IOException " + e);
		}
	}

	/**
	 * The handle stays open in CM_DATABASE_OBJ until close is called; calling this twice replaces
	 * the field without closing the first handle.
	 */
	public void openCMDatabase() throws SQLException {
		// Open the database
		if (cm_logmode) MMLog.w("openCMDatabase",
				"top openCMDatabase");
		String myPath = CM_DB_PATH + CM_DB_NAME;
		CM_DATABASE_OBJ = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if (cm_logmode) MMLog.w("openCMDatabase", "bot openCMDatabase");
	}

	@Override
	public synchronized void close() {

		// Null when openCMDatabase was never called; the helper's own database is closed
		// afterwards either way.
		if (CM_DATABASE_OBJ != null)
			CM_DATABASE_OBJ.close();

		super.close();

	}

	/**
	 * Empty, because the schema comes from the copied asset file rather than from SQL run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	/**
	 * firePageview
	 * 
	 * @param pi
	 *            page Id
	 * @param cg
	 *            category Id
	 * 
	 * */
	public void firePageview(String pi, String cg) {
		// Both branches make the same first-view decision: while cmTPset is 0 the view is reported
		// only as a tid=6 tag with the same pi and cg, never also as tid=1.
		if (cm_tagSetFl == 1) {
			if (CM_isFirstPageView()) {
				fireTechnicalProperties(pi, cg);
			} else {
				// For example, pi "home" and cg "main" give "tid=1&pi=home&cg=main"; values are
				// concatenated as given, so callers must pass text already fit for a query string.
				String pageViewString = "tid=1&pi=" + pi + "&cg=" + cg;
				if (cm_logmode) MMLog.w("firePageView",
						"pageViewString bf CM_insertTagSet = " + pageViewString);
				// Queued without host, timestamp or ids; CM_sendTagSet adds those when it sends.
				CM_insertTagSet(pageViewString);
			}
		} else {
			if (CM_isFirstPageView()) {
				fireTechnicalProperties(pi, cg);
			} else {
				String pageViewString = "tid=1&pi=" + pi + "&cg=" + cg;
				if (cm_logmode) MMLog.w("firePageView",
						"pageViewString bf CM_makeTag = " + pageViewString);
				// Sent now or buffered in cm_tags, depending on the reachability probe inside
				// cm_makeTag.
				cm_makeTag(pageViewString);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////
	//
	// Technical Properties
	//
	// /////////////////////////////////////////////////////////////////////

	/**
	 * fireTechnicalProperties
	 * 
	 * @param pi
	 *            page Id
	 * @param cg
	 *            category Id
	 */
	public void fireTechnicalProperties(String pi, String cg) {
		// Either branch sets cmTPset to 1 afterwards, so later page views go out as tid=1; in
		// tag-set mode the flag is set even though the tag is only queued.
		if (cm_tagSetFl == 1) {
			String techPropsString = "tid=6&pc=Y&pi=" + pi + "&cg=" + cg;
			if (cm_logmode) MMLog.w("fireTechnicalProperties",
					"techPropsString bf CM_insertTagSet = " + techPropsString);
			CM_insertTagSet(techPropsString);
			CM_setCMtpset();
		} else {
			String techPropsString = "tid=6&pc=Y&pi=" + pi + "&cg=" + cg;
			if (cm_logmode) MMLog.w("fireTechnicalProperties",
					"techPropsString bf CM_makeTag = " + techPropsString);
			cm_makeTag(techPropsString);
			CM_setCMtpset();
		}
	}

	/**
	 * fireProductview
	 * 
	 * @param pi
	 *            page Id
	 * @param pr
	 *            product Id
	 * @param pm
	 *            product name
	 * @param cg
	 *            category Id
	 * */
	public void fireProductview(String pi, String pr, String pm, String cg) {
		// Product view tags use tid=5 and carry the page, product id, product name and category in
		// that order.
		if (cm_tagSetFl == 1) {
			String productViewString = "tid=5&pi=" + pi + "&pr=" + pr + "&pm="
					+ pm + "&cg=" + cg;
			if (cm_logmode) MMLog.w("fireProductview",
					"productViewString bf CM_insertTagSet = "
							+ productViewString);
			CM_insertTagSet(productViewString);
		} else {
			String productViewString = "tid=5&pi=" + pi + "&pr=" + pr + "&pm="
					+ pm + "&cg=" + cg;

			// Logs the URL built for the previous tag, since cm_makeTag has not run yet for this
			// one.
			if (cm_logmode) MMLog.w("BOT_PRV", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_PRV", "BOT_PRV");
			cm_makeTag(productViewString);
		}
	}

	/**
	 * fireShopAction
	 * 
	 * @param pr
	 *            product id
	 * @param pm
	 *            product name
	 * @param qt
	 *            quantity
	 * @param bp
	 *            price
	 * @param cg
	 *            category
	 * @param cc
	 *            currency code
	 */
	public void fireShopAction5(String pr, String pm, String qt,
			String bp, String cg, String cc) {
		// The at=5 action with product, quantity, price, category and currency fields.
		if (cm_tagSetFl == 1) {
			String shopAction5String = "tid=4&at=5&pr=" + pr + "&pm=" + pm
					+ "&qt=" + qt
					+ "&bp=" + bp + "&cg=" + cg + "&cc=" + cc;

			if (cm_logmode) MMLog.w("fireShopAction5",
					"shopAction5String bf CM_insertTagSet = "
							+ shopAction5String);
			CM_insertTagSet(shopAction5String);
		} else {
			String shopAction5String = "tid=4&at=5&pr=" + pr + "&pm=" + pm
					+ "&qt=" + qt
					+ "&bp=" + bp + "&cg=" + cg + "&cc=" + cc;

			if (cm_logmode) MMLog.w("BOT_SH5", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_SH5", "BOT_SH5");
			cm_makeTag(shopAction5String);
		}
	}

	/**
	 * fireShopAction
	 * 
	 * @param pr
	 *            product id
	 * @param pm
	 *            product name
	 * @param qt
	 *            quantity
	 * @param bp
	 *            price
	 * @param cg
	 *            category Id
	 * @param on
	 *            order id
	 * @param tr
	 *            total
	 * @param cd
	 *            coupon id
	 * @param cc
	 *            currency code
	 * */
	public void fireShopAction9(String pr, String pm,
			String qt, String bp, String cg, String on, String tr, String cd,
			String cc) {
		// The at=9 action adds order id, total and coupon fields to the at=5 set.
		if (cm_tagSetFl == 1) {
			String shopAction9String = "tid=4&at=9&pr=" + pr + "&pm=" + pm
					+ "&qt=" + qt
					+ "&bp=" + bp + "&cg=" + cg + "&on=" + on + "&tr=" + tr
					+ "&cd="
					+ cd + "&cc=" + cc;

			if (cm_logmode) MMLog.w("fireShopAction9",
					"fireShopAction9 bf CM_insertTagSet = " + shopAction9String);
			CM_insertTagSet(shopAction9String);
		} else {
			String shopAction9String = "tid=4&at=9&pr=" + pr + "&pm=" + pm
					+ "&qt=" + qt
					+ "&bp=" + bp + "&cg=" + cg + "&on=" + on + "&tr=" + tr
					+ "&cd="
					+ cd + "&cc=" + cc;

			if (cm_logmode) MMLog.w("BOT_SH9", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_SH9", "BOT_SH9");
			cm_makeTag(shopAction9String);
		}
	}

	/**
	 * fireOrder
	 * 
	 * @param on
	 *            order id
	 * @param tr
	 *            total
	 * @param sg
	 *            subtotal
	 * @param cd
	 *            coupon id
	 * @param ct
	 *            city
	 * @param sa
	 *            state
	 * @param zp
	 *            zip code
	 * @param cc
	 *            currency code
	 * */
	public void fireOrder(String on, String tr, String sg, String cd,
			String ct, String sa, String zp, String cc) {
		// Order tags use tid=3 with order, totals, coupon, location and currency fields.
		if (cm_tagSetFl == 1) {
			String orderString = "tid=3&on=" + on + "&tr=" + tr + "&sg=" + sg +
					"&cd=" + cd + "&ct=" + ct + "&sa=" + sa + "&zp=" + zp
					+ "&cc=" + cc;
			if (cm_logmode) MMLog.w("fireShopAction9",
					"fireOrder bf CM_insertTagSet = " + orderString);
			CM_insertTagSet(orderString);
		} else {
			String orderString = "tid=3&on=" + on + "&tr=" + tr + "&sg=" + sg +
					"&cd=" + cd + "&ct=" + ct + "&sa=" + sa + "&zp=" + zp
					+ "&cc=" + cc;
			if (cm_logmode) MMLog.w("BOT_ORD", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_ORD", "BOT_ORD");
			cm_makeTag(orderString);
		}

	}

	/**
	 * 
	 * fireRegistration
	 * 
	 * @param cd
	 *            customer id
	 * @param em
	 *            email address
	 * @param ct
	 *            city
	 * @param sa
	 *            state
	 * @param zp
	 *            zip code
	 */
	public void fireRegistration(String cd, String em, String ct,
			String sa, String zp) {
		// Registration tags use tid=2 and carry the customer id, email and location fields.
		if (cm_tagSetFl == 1) {
			String registrationString = "tid=2&cd=" + cd + "&em=" + em +
					"&ct=" + ct + "&sa=" + sa + "&zp=" + zp;
			if (cm_logmode) MMLog.w("fireRegistration",
					"fireRegistration bf CM_insertTagSet = "
							+ registrationString);
			CM_insertTagSet(registrationString);
		} else {
			String registrationString = "tid=2&cd=" + cd + "&em=" + em +
					"&ct=" + ct + "&sa=" + sa + "&zp=" + zp;
			if (cm_logmode) MMLog.w("BOT_REG", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_REG", "BOT_REG");
			cm_makeTag(registrationString);
		}
	}

	/*
	 * TagId 15 eid - element id ecat - element category
	 */

	public void fireElement(String eid, String ecat) {
		// Element tags use tid=15 with just the element id and category.
		if (cm_tagSetFl == 1) {
			String elementString = "tid=15&eid=" + eid + "&ecat=" + ecat;
			if (cm_logmode) MMLog.w("fireElement",
					"fireElement bf CM_insertTagSet = " + elementString);
			CM_insertTagSet(elementString);
		} else {
			String elementString = "tid=15&eid=" + eid + "&ecat=" + ecat;
			if (cm_logmode) MMLog.w("BOT_ELE", "" + cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_ELE", "BOT_ELE");
			cm_makeTag(elementString);
		}
	}

	/*
	 * TagId 14 cid - conversion ID cat - conversion categories ccid - conversion
	 * currency ID cpt - conversion part total
	 */

	public void fireConversionEvent(String cid, String cat, String ccid,
			String cpt) {
		// Conversion tags use tid=14 with id, category, currency id and part total.
		if (cm_tagSetFl == 1) {
			String conversionEventString = "tid=14&cid=" + cid + "&cat=" + cat
					+ "&ccid=" + ccid + "&cpt=" + cpt;
			if (cm_logmode) MMLog.w("fireConversionEvent",
					"fireConversionEvent bf CM_insertTagSet = "
							+ conversionEventString);
			CM_insertTagSet(conversionEventString);
		} else {
			String conversionEventString = "tid=14&cid=" + cid + "&cat=" + cat
					+ "&ccid=" + ccid + "&cpt=" + cpt;
			if (cm_logmode) MMLog.w("BOT_CVR", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_CVR", "BOT_CVR");
			cm_makeTag(conversionEventString);
		}
	}

	/*
	 * TagId 8 Link Clicks, stamped with the current time in seconds
	 */
	public void fireLinkClick(String pi, String nm, String hr) {
		// ti is taken when the click is fired, so in tag-set mode it keeps the click time while st
		// later gets the send time.
		if (cm_tagSetFl == 1) {
			Calendar cal = Calendar.getInstance();
			// Milliseconds are divided by 1000 with integer division, so 12345678 ms becomes
			// "12345".
			String ti = cal.getTimeInMillis() / 1000 + "";
			String linkClickString = "tid=8&ti=" + ti + "&pi=" + pi + "&nm=" + nm + "&hr=" + hr;
			if (cm_logmode) MMLog.w("fireLinkClick",
					"fireLinkClick bf CM_insertTagSet = " + linkClickString);
			CM_insertTagSet(linkClickString);
		} else {
			Calendar cal = Calendar.getInstance();
			String ti = cal.getTimeInMillis() / 1000 + "";
			String linkClickString = "tid=8&ti=" + ti + "&pi=" + pi + "&nm=" + nm + "&hr=" + hr;

			if (cm_logmode) MMLog.w("BOT_LCK", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_LCK", "BOT_LCK");
			cm_makeTag(linkClickString);
		}
	}

/*
 * 
 * TagId 9 Impression
 */

	public void fireImpression(String pi, String sp, String re) {
		// The sp and re values go out under the parameter names cm_sp and cm_re.
		if (cm_tagSetFl == 1) {
			String impressionString = "tid=9&pi=" + pi + "&cm_sp=" + sp +
					"&cm_re=" + re;
			if (cm_logmode) MMLog.w("fireImpression",
					"fireImpression bf CM_insertTagSet = " + impressionString);
			CM_insertTagSet(impressionString);
		} else {
			String impressionString = "tid=9&pi=" + pi + "&cm_sp=" + sp +
					"&cm_re=" + re;
			if (cm_logmode) MMLog.w("BOT_IMP", cm_tempHost);
			if (cm_logmode) MMLog.w("BOT_IMP", "BOT_IMP");
			cm_makeTag(impressionString);
		}
	}

	/**
	 * Builds the full URL and sends it immediately or buffers it; on a successful send it also
	 * replays the buffered URLs.
	 */
	private void cm_makeTag(String tagString) {
		Calendar cal = Calendar.getInstance();
		// Seconds since the epoch, computed the same way as in fireLinkClick.
		String st = cal.getTimeInMillis() / 1000 + "";

		// Both ids come from row 1 of cm_cjuid; if that row is missing, string concatenation puts
		// the text "null" into the URL.
		String cjuid = CM_getCjuid();
		String cjsid = CM_getCjsid();
		// For tagString "tid=1&pi=a&cg=b" at second 12345, the result is CM_HOST +
		// "&vn2=mobile&vn1=4.1.1&st=12345&ec=UTF-8&tid=1&pi=a&cg=b&ul=" + app name +
		// "&cjen=1&cjuid=<uid>&cjsid=<sid>&cjvf=1".
		cm_tempHost = CM_HOST + "&vn2=mobile&vn1=4.1.1&st=" + st + "&ec=UTF-8&" + tagString
				+ "&ul=" + cm_appName + "&cjen=1&cjuid="
				+ cjuid + "&cjsid=" + cjsid + "&cjvf=1";

		setUrl(cm_tempHost);

		// A failed probe, not a failed send, is what decides between buffering and sending.
		boolean CMReachability = CM_checkReachability();

		if (!CMReachability) {
			// System - no wifi connection - save string in SQLite
			if (cm_logmode) MMLog.w("cm_maketag",
					"cm_makeTag connection is NOT REACHABLE");

			int numSavedTags = CM_getNumSavedTags();

			// The buffer is capped: with 10 URLs already stored, a new offline tag is dropped
			// rather than saved.
			if (numSavedTags < 10) {
				if (cm_logmode) MMLog.w("cm_maketag", "numSavedTags < 10 save tag string: "
						+ cm_tempHost);
				// The whole URL is stored, so a replay keeps the original st and ids.
				CM_insertSavedTag(cm_tempHost);
			}
		}

		else {
			// System - wifi connection available - do not save to SQLite
			if (cm_logmode) MMLog.w("cm_maketag", cm_tempHost);
			if (cm_logmode) MMLog.w("cm_maketag", "cm_makeTag connection is REACHABLE");
			// The current tag goes out first; the buffered ones follow newest first.
			execute();

			int numSavedTags = CM_getNumSavedTags();
			if (numSavedTags > 0) {
				// The last AUTOINCREMENT value for cm_tags is the highest id ever issued.
				int numSqlSeq = CM_getSqliteSequence();
				// Walks ids downward from that value, once per stored row, so ids must run
				// contiguously up to it; for example, seq 7 with 3 rows visits 7, 6 and 5.
				for (int i = numSqlSeq; i > (numSqlSeq - numSavedTags); i--) {
					String tagBuffer = CM_getAndDeleteSavedTagWithID(i);
					setUrl(tagBuffer);
					if (cm_logmode) MMLog.w("cm_maketag", "tagBuffer_" + i + ": " + tagBuffer);
					execute();
				}
			}
		}

	}

	/**
	 * Concatenates two non-negative random numbers and retries until the decimal text is exactly
	 * 23 characters, so the split between the parts can vary, for example 12 plus 11 digits or 13
	 * plus 10.
	 */
	private String CM_createRandomCjuid() {

		Random rnd = new Random();

		// The Java remainder keeps the sign of nextLong, so the sum lies between about -9e11 and
		// 1.1e12 before the sign flip below.
		long CM_random_uid_1 = (rnd.nextLong() % 999999999999L)
				+ 100000000000L;
		long CM_random_uid_2 = (rnd.nextLong() % 99999999999L)
				+ 10000000000L;

		// A negative sum is negated, so -500000000000 + 100000000000 = -400000000000 becomes
		// 400000000000, and no minus sign reaches the string.
		if (CM_random_uid_1 < 0)
			CM_random_uid_1 = CM_random_uid_1 * -1;
		if (CM_random_uid_2 < 0)
			CM_random_uid_2 = CM_random_uid_2 * -1;

		if (cm_logmode) MMLog.w("cm_createRandomCjuid", "CM_random_uid_1 = " + CM_random_uid_1);
		if (cm_logmode) MMLog.w("cm_createRandomCjuid", "CM_random_uid_2 = " + CM_random_uid_2);

		String CM_cjuid_string_1 = String.valueOf(CM_random_uid_1);
		String CM_cjuid_string_2 = String.valueOf(CM_random_uid_2);

		String CM_cjuid_complete = CM_cjuid_string_1 + CM_cjuid_string_2;
		if (cm_logmode) MMLog.w("cm_createRandomCjuid", "CM_cjuid_complete = " + CM_cjuid_complete);
		if (cm_logmode) MMLog.w("cm_createRandomCjuid", "CM_cjuid_complete has length: "
				+ String.valueOf(CM_cjuid_complete).length());

		// For example, a 13-digit first part with a 11-digit second part gives 24 characters and
		// forces a new pair; only exact lengths of 23 leave the loop.
		while (String.valueOf(CM_cjuid_complete).length() != 23) {
			if (cm_logmode) MMLog.w("CM_createRandomCjuid",
					"length check fail, creating new random cjuid");

			CM_random_uid_1 = (rnd.nextLong() % 999999999999L)
					+ 100000000000L;
			CM_random_uid_2 = (rnd.nextLong() % 99999999999L)
					+ 10000000000L;

			if (CM_random_uid_1 < 0)
				CM_random_uid_1 = CM_random_uid_1 * -1;
			if (CM_random_uid_2 < 0)
				CM_random_uid_2 = CM_random_uid_2 * -1;

			CM_cjuid_string_1 = String.valueOf(CM_random_uid_1);
			CM_cjuid_string_2 = String.valueOf(CM_random_uid_2);

			CM_cjuid_complete = CM_cjuid_string_1 + CM_cjuid_string_2;
		}

		if (cm_logmode) MMLog.w("CM_createRandomCjuid", "final uid = " + CM_cjuid_complete);
		if (cm_logmode) MMLog.w("cm_createRandomCjuid", "final CM_cjuid_complete has length: "
				+ String.valueOf(CM_cjuid_complete).length());

		return CM_cjuid_complete;

	}

	/**
	 * The retry loop admits only 10-digit values, so the result always lies from 1000000000 to
	 * 9999999999.
	 */
	private String CM_createRandomCjsid() {

		Random rnd = new Random();

		long CM_random_sid = (rnd.nextLong() % 9999999999L)
				+ 1000000000L;

		// Negating keeps a minus sign out of the length count and the stored id.
		if (CM_random_sid < 0)
			CM_random_sid = CM_random_sid * -1;

		if (cm_logmode) MMLog.w("CM_createRandomCjsid", "first sid = " + CM_random_sid);
		if (cm_logmode) MMLog.w("cm_createRandomCjsid", "first CM_cjsid_complete has length: "
				+ String.valueOf(CM_random_sid).length());

		while (String.valueOf(CM_random_sid).length() != 10) {
			if (cm_logmode) MMLog.w("CM_createRandomCjsid", "length check fail, creating new random cjsid");

			CM_random_sid = (rnd.nextLong() % 9999999999L)
					+ 1000000000L;

			if (CM_random_sid < 0)
				CM_random_sid = CM_random_sid * -1;
		}

		if (cm_logmode) MMLog.w("CM_createRandomCjsid", "final sid = " + CM_random_sid);
		if (cm_logmode) MMLog.w("cm_createRandomCjsid", "final CM_cjsid_complete has length: "
				+ String.valueOf(CM_random_sid).length());

		String CM_cjsid_string = String.valueOf(CM_random_sid);

		return CM_cjsid_string;
	}

	/**
	 * Opens a separate read-write handle for this single query, and closes both the cursor and the
	 * handle on either path.
	 */
	private String CM_getCjuid() {
		String result = null;
		if (cm_logmode) MMLog.w("CM_getCjuid", "top of CM_getCjuid");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery("select cjuid_string from cm_cjuid"
				+ " where cjuid_id = 1", null);

		if (cm_logmode) {
			MMLog.w("CM_getCjuid", "getColumnCount(): " + c.getColumnCount());
			MMLog.w("CM_getCjuid", "getColumnIndex('cjuid_string'): "
					+ c.getColumnIndex("cjuid_string"));
			MMLog.w("CM_getCjuid", "getCount(): " + c.getCount());
		}

		// No row means no id has been created yet; the caller receives null.
		if (c.moveToFirst()) {
			if (cm_logmode) MMLog.w("CM_getCjuid", "c.moveToFirst() == true");

			result = (c.getString(c.getColumnIndex("cjuid_string")));
			if (cm_logmode) MMLog.w("CM_getCjuid", "str: " + result);

			c.close();
			db.close();

			return result;
		} else {
			if (cm_logmode) MMLog.w("CM_getCjuid", "c.moveToFirst FALSE return null");

			c.close();
			db.close();

			return result;
		}
	}

	/**
	 * Reads the session id from the same row 1 that holds cjuid.
	 */
	private String CM_getCjsid() {
		String result = null;

		if (cm_logmode) MMLog.w("CM_getCjsid", "top of CM_getCjsid");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery("select cjsid_string from cm_cjuid"
				+ " where cjuid_id = 1", null);

		if (cm_logmode) {
			MMLog.w("CM_getCjsid", "getColumnCount(): " + c.getColumnCount());
			MMLog.w("CM_getCjsid", "getColumnIndex('cjuid_string'): "
					+ c.getColumnIndex("cjsid_string"));
			MMLog.w("CM_getCjsid", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			result = (c.getString(c.getColumnIndex("cjsid_string")));
			if (cm_logmode) MMLog.w("CM_getCjsid", "str: " + result);
			c.close();
			db.close();

			return result;
		} else {
			if (cm_logmode) MMLog.w("CM_getCjsid", "return NULL");
			c.close();
			db.close();

			return result;
		}

	}

	/**
	 * Keeps the user id once created and regenerates only the session id, so cjuid is stable
	 * across calls while cjsid changes on each createCMDatabase.
	 */
	private void CM_checkAndCreateCjuidCjsid() {

		String CM_cjuid = CM_getCjuid();

		if (cm_logmode) MMLog.w("CM_checkAndCreateCjuidCjsid", "CM_cjuid: " + CM_cjuid);

		if (null == CM_cjuid) {

			if (cm_logmode) MMLog.w("CM_checkAndCreateCjuidCjsid",
					"CM_cjuid is null, creating cjuid and cjsid");

			String CM_insert_cjuid = CM_createRandomCjuid();
			String CM_insert_cjsid = CM_createRandomCjsid();

			// Creates row 1 with both new ids; udid_string receives the quoted text 'NULL', not an
			// SQL NULL.
			String insertSQLStatement = "INSERT INTO cm_cjuid "
					+ "(cjuid_ID,cjuid_string,cjsid_string,udid_string) VALUES "
					+ "(1,'" + CM_insert_cjuid + "','"
					+ CM_insert_cjsid + "','NULL')";

			if (cm_logmode) MMLog.w("CM_checkAndCreateCjuidCjsid",
					insertSQLStatement);

			SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
					+ CM_DB_NAME,
					null,
					SQLiteDatabase.OPEN_READWRITE);

			db.execSQL(insertSQLStatement);

			db.close();

		} else {

			if (cm_logmode) MMLog.w("CM_checkAndCreateCjuidCjsid",
					"CM_cjuid is is not null, creating cjsid only");

			String CM_insert_cjsid = CM_createRandomCjsid();

			// Only cjsid changes; cmTPset and cjuid in row 1 keep their values.
			String updateSQLStatement = "UPDATE cm_cjuid "
					+ "SET cjsid_string = '" + CM_insert_cjsid + "' "
					+ "WHERE cjuid_ID = 1";

			if (cm_logmode) MMLog.w("CM_checkAndCreateCjuidCjsid",
					updateSQLStatement);

			SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
					+ CM_DB_NAME,
					null,
					SQLiteDatabase.OPEN_READWRITE);

			db.execSQL(updateSQLStatement);

			db.close();

		}

	}

	/**
	 * Returns the row count of cm_tags, or 0 when the cursor has no row.
	 */
	private int CM_getNumSavedTags() {

		int count = 0;

		if (cm_logmode) MMLog.w("CM_getNumSavedTags", "top of CM_getNumSavedTags");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery("select count(*) from cm_tags", null);

		if (cm_logmode) {
			MMLog.w("CM_getNumSavedTags", "getColumnCount(): "
					+ c.getColumnCount());
			MMLog.w("CM_getNumSavedTags", "getColumnIndex('count(*)'): "
					+ c.getColumnIndex("count(*)"));
			MMLog.w("CM_getNumSavedTags", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			count = (c.getInt(c.getColumnIndex("count(*)")));
			if (cm_logmode) MMLog.w("CM_getNumSavedTags", "saved tag count: " + count);

			c.close();
			db.close();

		}

		return count;
	}

	/**
	 * Reads one buffered URL by id and deletes its row before returning it; an id with no row
	 * returns the text "FAIL".
	 */
	private String CM_getAndDeleteSavedTagWithID(int tag_ID) {

		String string;

		if (cm_logmode) MMLog.w("CM_getAndDeleteSavedTagWithID",
				"top of CM_getAndDeleteSavedTagWithID");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery("select tag_string from cm_tags"
				+ " where tag_id = " + tag_ID, null);

		if (cm_logmode) {
			MMLog.w("CM_getAndDeleteSavedTagWithID", "getColumnCount(): "
					+ c.getColumnCount());
			MMLog.w("CM_getAndDeleteSavedTagWithID", "getColumnIndex('tag_string'): "
					+ c.getColumnIndex("tag_string"));
			MMLog.w("CM_getAndDeleteSavedTagWithID", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			string = (c.getString(c.getColumnIndex("tag_string")));

			if (cm_logmode) MMLog.w("CM_getAndDeleteSavedTagWithID", "tag_string: " + string);

		} else {

			if (cm_logmode) MMLog.w("CM_getAndDeleteSavedTagWithID", "return FAIL");

			c.close();
			db.close();

			string = "FAIL";
			return string;

		}

		String deleteSQLStatement = "delete from cm_tags "
				+ "where tag_id = " + tag_ID;

		// The delete runs before the caller sends the URL, so a send that fails afterwards does
		// not restore the row.
		db.execSQL(deleteSQLStatement);

		c.close();
		db.close();

		return string;
	}

	/**
	 * The value is bound as a parameter, so quotes or ampersands in the URL are stored unchanged;
	 * tag_id is assigned by the table.
	 */
	private void CM_insertSavedTag(String tagString) {

		String insertSQLStatement = "insert into cm_tags "
				+ "(tag_string) values (?)";

		if (cm_logmode) MMLog.w("CM_insertSavedTag", insertSQLStatement + " : " + tagString);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		db.execSQL(insertSQLStatement, new Object[] { tagString });

		db.close();

	}

	/**
	 * sqlite_sequence keeps the largest AUTOINCREMENT id ever issued for cm_tags, even after rows
	 * are deleted; 0 is returned when cm_tags has no entry there.
	 */
	private int CM_getSqliteSequence() {

		int seq = 0;

		if (cm_logmode) MMLog.w("CM_getSqliteSequence", "top of CM_getSqliteSequence");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery(
				"select seq from sqlite_sequence where name = 'cm_tags'", null);

		if (cm_logmode) {
			MMLog.w("CM_getSqliteSequence", "getColumnCount(): "
					+ c.getColumnCount());
			MMLog.w("CM_getSqliteSequence", "getColumnIndex('seq'): "
					+ c.getColumnIndex("seq"));
			MMLog.w("CM_getSqliteSequence", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			seq = (c.getInt(c.getColumnIndex("seq")));

			if (cm_logmode) MMLog.w("CM_getSqliteSequence", "cm_tags seq: " + seq);

			c.close();
			db.close();

		} else
			if (cm_logmode) MMLog.w("CM_getSqliteSequence", "return FAIL");

		return seq;

	}

	/**
	 * Returns true only when row 1 exists and cmTPset is 0; a missing row counts as not the first
	 * view.
	 */
	private boolean CM_isFirstPageView() {
		int cmTPset = 0;

		boolean result = false;

		if (cm_logmode) MMLog
				.w("CM_isFirstPageView", "top of CM_isFirstPageView");

		SQLiteDatabase db = SQLiteDatabase
				.openDatabase(CM_DB_PATH + CM_DB_NAME, null,
						SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery("select cmTPset from cm_cjuid"
				+ " where cjuid_id = 1", null);

		if (cm_logmode) {
			MMLog.w("CM_isFirstPageView", "getColumnCount(): "
					+ c.getColumnCount());
			MMLog.w("CM_isFirstPageView", "getColumnIndex('cmTPset'): "
					+ c.getColumnIndex("cmTPset"));
			MMLog.w("CM_isFirstPageView", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			cmTPset = (c.getInt(c.getColumnIndex("cmTPset")));
			if (cm_logmode) MMLog.w("CM_isFirstPageView", "isFirstPageView : " + cmTPset);

			c.close();
			db.close();

			if (cmTPset == 0) {
				if (cm_logmode) MMLog.w("CM_isFirstPageView", "isFirstPageView TRUE");
				result = true;
				return result;
			}
		}

		c.close();
		db.close();

		return result;
	}

	private void CM_setCMtpset() {

		// Without a WHERE clause every row of cm_cjuid is updated, which is row 1 in the layout
		// used here.
		String updateSQLStatement = "update cm_cjuid set cmTPset = 1";

		if (cm_logmode) MMLog.w("CM_setCMtpset", updateSQLStatement);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		db.execSQL(updateSQLStatement);

		db.close();

	}

	private void CM_unsetCMtpset() {

		// Clears the flag on every row, which is how createCMDatabase makes the next page view
		// fire technical properties.
		String updateSQLStatement = "update cm_cjuid set cmTPset = 0";

		if (cm_logmode) MMLog.w("CM_unsetCMtpset", updateSQLStatement);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		db.execSQL(updateSQLStatement);

		db.close();

	}

	/**
	 * From here every fire method queues its bare tag string in cm_tagSet until CM_sendTagSet is
	 * called.
	 */
	public void CM_startTagSet() {

		cm_tagSetFl = 1;

		if (cm_logmode) MMLog.w("CM_startTagSet",
				"CM_startTagSet cm_tagSetFl = 1");
	}

	public void CM_sendTagSet() {

		// The flag is cleared before the reachability check, so tag-set mode ends even when
		// nothing can be sent and later fire calls go through cm_makeTag.
		cm_tagSetFl = 0;
		if (cm_logmode) MMLog.w("CM_sendTagSet", "CM_sendTagSet cm_tagSetFl = 0");

		Calendar cal = Calendar.getInstance();
		// One timestamp is taken for the whole batch, so every tag sent in this call shares the
		// same st value.
		String st = cal.getTimeInMillis() / 1000 + "";

		String cjuid = CM_getCjuid();
		String cjsid = CM_getCjsid();

		boolean CMReachability = CM_checkReachability();

		// Queued tags stay in cm_tagSet and go out on a later CM_sendTagSet; this path has no
		// count cap, unlike cm_tags.
		if (!CMReachability) {
			if (cm_logmode) MMLog.w("CM_sendTagSet",
					"CM_sendTagSet NOT REACHABLE tags remain saved");
		} else {

			int numSavedTags = CM_getNumSavedTagSet();
			if (numSavedTags > 0) {
				int numSqlSeq = CM_getTagSetSqliteSequence();
				// Same downward walk as in cm_makeTag; for example, seq 12 with 4 rows sends ids
				// 12, 11, 10 and 9.
				for (int i = numSqlSeq; i > (numSqlSeq - numSavedTags); i--) {
					String tagBuffer = CM_getAndDeleteSavedTagSetWithID(i);
					// cm_tagSet holds only the "tid=..." part, so the host, st, app name and ids
					// are added here at send time.
					cm_tempHost = CM_HOST + "&vn2=mobile&vn1=4.1.1&st=" + st + "&ec=UTF-8&"
							+ tagBuffer + "&ul=" + cm_appName + "&cjen=1&cjuid="
							+ cjuid + "&cjsid=" + cjsid + "&cjvf=1";
					setUrl(cm_tempHost);
					if (cm_logmode) MMLog.w("CM_sendTagSet", "CM_sendTagSet_" + i + ": " + cm_tempHost);
					execute();
				}
			}

		}

	}

	/**
	 * Unlike CM_insertSavedTag, this stores the bare tag string, and the method keeps no limit on
	 * how many rows accumulate.
	 */
	private void CM_insertTagSet(String tagString) {

		String insertSQLStatement = "insert into cm_tagSet "
				+ "(tag_string) values (?)";

		if (cm_logmode) MMLog.w("CM_insertTagSet", insertSQLStatement + " : " + tagString);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		db.execSQL(insertSQLStatement, new Object[] { tagString });

		db.close();

	}

	/**
	 * Same lookup as CM_getSqliteSequence but for the cm_tagSet entry, giving the highest id ever
	 * issued there.
	 */
	private int CM_getTagSetSqliteSequence() {

		int seq = 0;

		if (cm_logmode) MMLog.w("CM_getTagSetSqliteSequence", "top of CM_getSqliteSequence");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery(
				"select seq from sqlite_sequence where name = 'cm_tagSet'",
				null);

		if (cm_logmode) {
			MMLog.w("CM_getTagSetSqliteSequence", "getColumnCount(): "
					+ c.getColumnCount());
			MMLog.w("CM_getTagSetSqliteSequence", "getColumnIndex('seq'): "
					+ c.getColumnIndex("seq"));
			MMLog.w("CM_getTagSetSqliteSequence", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			seq = (c.getInt(c.getColumnIndex("seq")));
			if (cm_logmode) MMLog.w("CM_getTagSetSqliteSequence", "cm_tagSet seq: " + seq);

			c.close();
			db.close();

		} else {
			{
				if (cm_logmode) MMLog.w("CM_getTagSetSqliteSequence", "return FAIL");
				c.close();
				db.close();
			}

		}

		return seq;

	}

	/**
	 * Counts queued tag-set rows; 0 when the cursor returns no row.
	 */
	private int CM_getNumSavedTagSet() {

		int count = 0;

		if (cm_logmode) MMLog.w("CM_getNumSavedTagSet", "top of CM_getNumSavedTags");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery("select count(*) from cm_tagSet", null);

		if (cm_logmode) {
			MMLog.w("CM_getNumSavedTagSet", "getColumnCount(): "
					+ c.getColumnCount());
			MMLog.w("CM_getNumSavedTagSet", "getColumnIndex('count(*)'): "
					+ c.getColumnIndex("count(*)"));
			MMLog.w("CM_getNumSavedTagSet", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			count = (c.getInt(c.getColumnIndex("count(*)")));
			if (cm_logmode) MMLog.w("CM_getNumSavedTagSet", "saved cm_tagSet count: " + count);

			c.close();
			db.close();

		} else {
			{
				c.close();
				db.close();

			}

		}

		return count;
	}

	/**
	 * Same read-then-delete as CM_getAndDeleteSavedTagWithID but on cm_tagSet, with "FAIL" for a
	 * missing id.
	 */
	private String CM_getAndDeleteSavedTagSetWithID(int tag_ID) {

		String string;

		if (cm_logmode) MMLog.w("CM_getAndDeleteSavedTagSetWithID",
				"top of CM_getAndDeleteSavedTagWithID");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(CM_DB_PATH
				+ CM_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		Cursor c = db.rawQuery("select tag_string from cm_tagSet"
				+ " where tag_id = " + tag_ID, null);

		if (cm_logmode) {
			MMLog.w("CM_getAndDeleteSavedTagSetWithID", "getColumnCount(): "
					+ c.getColumnCount());
			MMLog.w("CM_getAndDeleteSavedTagSetWithID", "getColumnIndex('tag_string'): "
					+ c.getColumnIndex("tag_string"));
			MMLog.w("CM_getAndDeleteSavedTagSetWithID", "getCount(): " + c.getCount());
		}

		if (c.moveToFirst()) {

			string = (c.getString(c.getColumnIndex("tag_string")));

			if (cm_logmode) MMLog.w("CM_getAndDeleteSavedTagSetWithID", "tag_string: " + string);

		} else {
			{
				if (cm_logmode) MMLog.w("CM_getAndDeleteSavedTagSetWithID", "return FAIL");
				c.close();
				db.close();

				string = "FAIL";
				return string;
			}

		}

		String deleteSQLStatement = "delete from cm_tagSet "
				+ "where tag_id = " + tag_ID;

		db.execSQL(deleteSQLStatement);

		c.close();
		db.close();

		return string;
	}

	private String getUrl() {
		return cm_url;
	}

	/**
	 * Opens a plain TCP connection to port 80 with a one-second timeout and closes it at once; the
	 * probed host is fixed here and separate from CM_HOST, so changing the tag host does not
	 * change what is probed.
	 */
	private boolean CM_checkReachability() {

		boolean cmReach = false;

		String url = "data.coremetrics.com";
		try {

			SocketAddress s = new InetSocketAddress(url, 80);
			Socket sock = new Socket();
			int timeoutMs = 1000; // 1 second
			try {
				// A DNS failure, refusal or timeout throws here and lands in the outer catch,
				// which reports unreachable.
				sock.connect(s, timeoutMs);
			} finally {
				sock.close();
			}
			// Reached only when connect returned normally, since close in the finally block runs
			// on both paths.
			cmReach = true;

		} catch (Exception e) {
			cmReach = false;
		}

		return cmReach;
	}

	private void setUrl(String cm_url) {
		this.cm_url = cm_url;
	}

	/**
	 * Sends a GET to cm_url. Protocol, I/O, state and malformed-URL errors are kept in cm_result
	 * and not rethrown, so callers carry on as if the tag was sent.
	 */
	private void execute() {
		try {
			if (cm_logmode) MMLog.w("execute", "TOP EXECUTE GET");
			// HttpGet parses the string as a URI, so a space or other illegal character from
			// unencoded tag values throws IllegalArgumentException, caught below.
			cm_getRequest = new HttpGet(getUrl());
			if (cm_logmode) MMLog.w("execute", "BEFORE GET REQUEST");
			// The body is read to its end, which hands the connection back to the manager
			HttpEntity entity = cm_httpClient.execute(cm_getRequest).getEntity();
			if (entity != null) entity.consumeContent();
			if (cm_logmode) MMLog.w("execute", "AFTER GET REQUEST");
		} catch (ClientProtocolException e) {
			// Protocol errors keep only the exception message, while I/O errors below keep the
			// full toString text.
			cm_result = e.getMessage();
			if (cm_logmode) MMLog
					.w("execute", "PROTOCOL EXCEPTION");
		} catch (IOException e) {
			if (cm_logmode) MMLog.w("execute", "IO EXCEPTION");
			cm_result = e.toString();
			if (cm_logmode) MMLog.w("execute", cm_result);
		} catch (IllegalStateException | IllegalArgumentException e) {
			cm_result = e.getMessage();
			if (cm_logmode) MMLog
					.w("execute", "ILLEGAL STATE EXCEPTION");
		}
	}
}
