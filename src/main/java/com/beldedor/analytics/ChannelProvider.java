/*
 * Stores analytics events in a local SQLite database and uploads them in batches to a server,
 * driving all timed work through messages on one background handler thread. initialize maps the
 * content URIs to tables, builds the database helper, the handler and a connectivity receiver,
 * then posts START_IMMEDIATE, which registers the receiver and starts advertising-ID polling.
 * Callers read and write rows through insert, update, delete and query; an insert carrying a
 * "call" value becomes a handler message instead, starting user registration, an immediate send,
 * the periodic send loop or the one-time install report. sendData and sendBatch upload due rows,
 * delete the acknowledged ones and record the server clock offset, while sendSingle posts one
 * event without touching the store.
 */
package com.beldedor.analytics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.ads.BeldedorBaseSdk;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdvertisingIdClient;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.analytics.codec.Encoder;
import com.beldedor.network.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ChannelProvider {

	private static final String LOG_PROVIDER = "AdsChannel_Provider";

	/**
	 * Delays in milliseconds; DELAY_6H also serves as the minimum gap between two referrer events.
	 */
	private static final Long DELAY_10S = 1000 * 10L;
	private static final Long DELAY_30S = 1000 * 30L;
	private static final Long DELAY_2M = 1000 * 60 * 2L;
	private static final Long DELAY_5M = 1000 * 60 * 5L;
	private static final Long DELAY_20M = 1000 * 60 * 20L;
	private static final Long DELAY_1H = 1000 * 60 * 60L;
	private static final Long DELAY_6H = 1000 * 60 * 60 * 6L;
	private static final Long DELAY_24H = 1000 * 60 * 60 * 24L;

	/**
	 * Table names in URI-matcher order: each table's position here is the code initialize
	 * registers for its path, so index 0 is EventTable.
	 */
	private static final String[] tableNames = new String[] { "EventTable", "FileDataTable", "TestTable", };
	/**
	 * Waits between install-report attempts, read by retryIndex after each failure. The first
	 * attempt is scheduled with DELAY_10S by sendInstallOnce; failures then wait retryDelays[1]
	 * through retryDelays[8] (30 s up to 24 h), so there are at most nine attempts in one process.
	 */
	private static final Long[] retryDelays = new Long[] { DELAY_10S, DELAY_30S, DELAY_30S, DELAY_2M, DELAY_5M, DELAY_20M, DELAY_1H, DELAY_6H, DELAY_24H, };

	/**
	 * Created lazily by getInstance; later calls return the same object.
	 */
	private static ChannelProvider instance;

	/**
	 * Set by sendData when it finds no network; the connectivity receiver only triggers a send
	 * while it is true.
	 */
	private boolean waitingForNetwork;

	/**
	 * Filled by initialize with the three table paths; with no authority nothing matches and every
	 * data method returns its empty result.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private DbHelper dbHelper;

	private static final int EVENT_TABLE_INDEX = 0;
	/**
	 * Server-adjusted time of the first EventTable insert; zero until then, and the origin for
	 * every row's scheduled send time.
	 */
	private long sendBaseTime;
	/**
	 * Keeps the install report from being scheduled twice in one process.
	 */
	private boolean installScheduled = false;
	/**
	 * Position in retryDelays of the last delay used for the install report; it only grows.
	 */
	private int retryIndex = 0;
	/**
	 * Null until initialize runs createHandler, so sendDelayedMessage does nothing before that.
	 */
	private Handler handler = null;
	private BroadcastReceiver networkReceiver = null;

	/**
	 * Handler message codes; each code has at most one pending message because sendDelayedMessage
	 * removes the older one first.
	 */
	private static final int START_IMMEDIATE = 100;
	private static final int START_REPORT_SENDS = 200;
	private static final int START_CHECK_USERID = 400;
	private static final int START_SEND_REFERRER = 500;
	private static final int START_ADVERTISING = 600;
	private static final int START_SEND_DATA = 900;

	private ChannelProvider() {

	}

	/**
	 * Returns the matcher code for the URI, or -1 when it does not match, falls outside twice the
	 * table count, or the matcher throws.
	 */
	private int matchTable(Uri uri) {
		int index = -1;
		try {
			index = uriMatcher.match(uri);
			if (index < 0 || index >= tableNames.length * 2) {
				index = -1;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return index;
	}

	/**
	 * Turns a command string from insert into a delayed handler message; unknown commands do
	 * nothing and the result is always null. "call_handler_time" starts the 60-second send loop
	 * after 5 s.
	 */
	private Bundle callMethod(String method, String ext) {

		if (DebugConfig.enabled) {
			Logger.debug(LOG_PROVIDER, "ChannelProvider callMethod:" + method);
		}

		if ("call_user_id".equals(method)) {
			sendDelayedMessage(START_CHECK_USERID, 100);
		} else if ("call_send_immediately".equals(method)) {
			sendDelayedMessage(START_SEND_DATA, 100);
		} else if ("call_handler_time".equals(method)) {
			sendDelayedMessage(START_REPORT_SENDS, 5000);
		} else if ("call_appsflyer".equals(method)) {
			sendInstallOnce();
		}
		return null;
	}

	/**
	 * Lazily builds the singleton; the inner re-check under the class lock keeps two threads that
	 * both saw null from creating two instances.
	 */
	public static ChannelProvider getInstance() {
		if (instance == null) {
			synchronized (ChannelProvider.class) {
				if (instance == null) {
					instance = new ChannelProvider();
				}
			}
		}
		return instance;
	}

	/**
	 * Concatenates each event's encoding, in list order and with no separator, using the stored
	 * "ext_key" value as the password; an empty list yields an empty string.
	 */
	private String encodeEvents(List<EventRecord> data) {

		StringBuilder eventsEncoded = new StringBuilder();
		String password = DataStore.getString(BeldedorBaseSdk.getContext(), "ext_key");

		for (EventRecord event : data) {
			String encodedEvent = ConsentChecker.encodeEvent(event.getEventType(), event.getDate(), event.getNet(), event.getKey(), event.getValue(), password);
			eventsEncoded.append(encodedEvent);
		}
		return eventsEncoded.toString();

	}

	/**
	 * Replaces any pending message with the same code, so repeated requests collapse into one that
	 * fires after the latest delay.
	 */
	private void sendDelayedMessage(int what, long time) {
		if (handler != null) {
			handler.removeMessages(what);
			handler.sendEmptyMessageDelayed(what, time);
		}
	}

	/**
	 * Records the registration result as a type 4 event with key "_UR" and sends it through
	 * sendData, which also flushes due rows from the store.
	 */
	private void sendRegisterEvent(Context context, String status) {
		EventRecord event = new EventRecord();
		event.setEventType(4);
		event.setDate(System.currentTimeMillis());
		event.setKey("_UR");
		event.setValue(Encoder.encode(status));
		event.setNet(ConsentChecker.currentNetworkType(context));
		sendData(context, event);
	}

	/**
	 * Uploads one batch and returns true only when the server answers with content "ok". The
	 * parameter now is not read before being replaced after a success.
	 */
	private boolean sendBatch(Context context, long now, boolean hasReferrer, List<EventRecord> data) {

		int uploadCount = data == null ? 0 : data.size();
		boolean sendSuccess = false;
		if (uploadCount > 0) {

			if (DebugConfig.enabled) {
				Logger.verbose(LOG_PROVIDER, "sendData size:" + uploadCount);
			}

			// Encoded before the ID list is built, and both come from the same list, so the rows
			// deleted after success are exactly the rows uploaded.
			String eventReports = encodeEvents(data);
			StringBuilder whereClause = new StringBuilder();
			// Builds a clause such as "ID IN ( 5,7 )" for events with ids 5 and 7.
			whereClause.append("ID" + " IN ( ");

			EventRecord event;
			for (int j = 0; j < uploadCount; j++) {
				event = data.get(j);
				if (j != 0) {
					whereClause.append(",");
				}
				whereClause.append(String.valueOf(event.getId()));
			}
			whereClause.append(" )");

			String where = whereClause.toString();

			if (DebugConfig.enabled) {
				Logger.info(LOG_PROVIDER, "sendData where:" + where);
			}

			String result = ApiClient.uploadEvents(context, eventReports);

			long date = 0;

			if (!TextUtils.isEmpty(result)) {

				try {
					JSONObject jsonObj = new JSONObject(result);

					String content = jsonObj.getString("content");

					if (DebugConfig.enabled) {
						Logger.info(LOG_PROVIDER, "sendData result:" + content);
					}

					if ("ok".equals(content)) {
						sendSuccess = true;
						// If reading "date" throws, sendSuccess is already true, so the rows are
						// still deleted but no offset is stored.
						date = jsonObj.getLong("date");
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// sent events are removed from the local store
					if (sendSuccess) {

						int deleted = DataStore.deleteRecords(context, where, null);

						if (DebugConfig.enabled) {
							Logger.info(LOG_PROVIDER, "sendData deleteSend num :" + deleted);
						}

						// Local clock, so the stored offset is server date minus local time; with
						// date 1000500 and now 1000000 it is 500.
						now = System.currentTimeMillis();

						// Only a batch that carried the referrer event moves the six-hour referrer
						// window forward.
						if (hasReferrer) {
							DataStore.put(context, "checkin_time", String.valueOf(now));
						}

						if (date != 0) {
							DataStore.put(context, "sql_offset_time", String.valueOf(date - now));
						}
					}

				}
			}
		}
		return sendSuccess;
	}

	/**
	 * Keeps the store bounded: at 12000 rows or more it is trimmed; below that nothing changes.
	 */
	private void deleteUselessData(Context context) {
		int size = DataStore.countRecords(context);

		if (DebugConfig.enabled) {
			Logger.info(LOG_PROVIDER, "delMoreUselessData " + size);
		}

		if (size >= 12000) {
			DataStore.trimRecords(context);
		}
	}

	/**
	 * Sends every due stored event plus the optional single event and an occasional referrer
	 * event, returning true once any batch succeeds. It is synchronized with sendSingle, so two
	 * uploads never run at once; any throwable is caught and reported as the result so far.
	 */
	private synchronized boolean sendData(Context context, EventRecord single) {
		int uploadCount;
		boolean sendSuccess = false;
		List<EventRecord> data;

		try {
			if (DataStore.countRecords(context) >= 12000) {
				DataStore.trimRecords(context);
			}

			// Cleared on each call so the receiver only reacts to the most recent failure for lack
			// of network.
			waitingForNetwork = false;

			if (!DefaultConfigAsset.isNetworkConnected(context)) {
				waitingForNetwork = true;
				if (DebugConfig.enabled) {
					Logger.info(LOG_PROVIDER, "sendData fail, wait network to be conneted .... ");
				}
				sendSuccess = false;
			} else {
				if (DebugConfig.enabled) {
					Logger.info(LOG_PROVIDER, "sendData .... ");
				}

				List<EventRecord> batch = new ArrayList<EventRecord>();

				// Server offset added to the local clock, so stored send times are compared
				// against server time.
				long time_offset = ConsentChecker.timeOffset(context);
				long now = System.currentTimeMillis() + time_offset;

				// The number of rows loaded is capped by a limit chosen by the current network
				// type.
				data = DataStore.loadEvents(context, now, DebugConfig.limits[ConsentChecker.currentNetworkType(context)]);

				if (data == null) {
					data = new LinkedList<EventRecord>();
				}

				long checkInTime = ConsentChecker.parseLong(DataStore.getString(context, "checkin_time"));
				long interval = now - checkInTime;
				boolean hasReferrer = false;

				// A referrer event is added at most once in 6 hours, and only when a referrer is
				// stored.
				if (interval > DELAY_6H) {
					String referrer = UserInfoStore.getInstance().getReferrer(context);
					if (!TextUtils.isEmpty(referrer)) {
						hasReferrer = true;

						long date = System.currentTimeMillis() + time_offset;

						EventRecord event = new EventRecord();
						event.setEventType(4);
						event.setDate(date);
						event.setKey(referrer);
						event.setValue(Encoder.encode(String.valueOf(now)));

						event.setNet(ConsentChecker.currentNetworkType(context));
						batch.add(event);
					}
				}

				if (single != null) {
					batch.add(single);
				}

				if (data != null && data.size() > 0) {

					int i = 0;
					int size = 0;
					// Byte budget per batch: a batch is sent when the summed event sizes reach
					// 131072 or it already holds 512 events.
					int batchTotal = 131072;

					// events are sent in batches limited by total size and count
					for (EventRecord e : data) {
						size += e.getSize();

						if (DebugConfig.enabled) {
							i++;
							Logger.verbose(LOG_PROVIDER, "sendData list key:" + e.getKey() + " , " + e.getValue());
						}

						if (size >= batchTotal || batch.size() >= 512) {

							if (DebugConfig.enabled) {
								Logger.info(LOG_PROVIDER, "sendData num: " + batch.size() + ", left num:" + (data.size() - i) + ", size:" + size);
							}

							// A failed batch stops the whole run and leaves its rows in the store
							// for the next attempt; earlier successes still make the result true.
							if (!sendBatch(context, now, hasReferrer, batch)) {
								return sendSuccess;
							}
							size = 0;
							sendSuccess = true;
							// The referrer event went out with the first batch, so later batches
							// must not move checkin_time again.
							hasReferrer = false;
							batch.clear();
						} else {
							batch.add(e);
						}
					}
				}

				// Sends whatever is left after the loop, including the referrer and single events
				// when no stored rows were due.
				uploadCount = batch == null ? 0 : batch.size();

				if (uploadCount > 0) {
					if (sendBatch(context, now, hasReferrer, batch)) {
						sendSuccess = true;
						batch.clear();
					}
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return sendSuccess;
	}

	/**
	 * Posts the install referrer report; only the exact answer "ok" counts, and it persists
	 * "is_send_install" = 1 so sendInstallOnce skips it on later launches.
	 */
	private boolean reportReferrer(Context context) {

		boolean sendSuccess = false;

		try {
			String result = ApiClient.reportReferrer(context);

			if (DebugConfig.enabled) {
				Logger.verbose(LOG_PROVIDER, "sendReffer result: " + result);
			}

			if ("ok".equals(result)) {
				DataStore.put(context, "is_send_install", "1");
				sendSuccess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sendSuccess;

	}

	@SuppressLint("NewApi")
	private void registerUser(Context context) {
		try {
			String result = ApiClient.registerUser(context);

			if (!TextUtils.isEmpty(result)) {
				JSONObject json = new JSONObject(result);

				if (json.getBoolean("success")) {

					String userId = json.getString("userId");

					UserInfoStore.getInstance().setUserId(context, userId);

					int statusCode = json.getInt("statusCode");

					DataStore.put(context, "is_new_user", statusCode == 200 ? "1" : "0");

					sendRegisterEvent(context, "success");

				} else {

					sendDelayedMessage(START_CHECK_USERID, 60000L);

					UserInfoStore.getInstance().saveState(context, "_UR", "fail");
				}
			} else {

				sendDelayedMessage(START_CHECK_USERID, 60000L);

				UserInfoStore.getInstance().saveState(context, "_UR", "error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed request or an unreadable answer is retried like a refused one.
			sendDelayedMessage(START_CHECK_USERID, 60000L);
		}
	}

	/**
	 * Runs on the handler thread for START_IMMEDIATE: registers the connectivity receiver,
	 * prepares the data store, starts advertising-ID polling at once and trims an oversized store.
	 */
	private void registerNetworkReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			BeldedorBaseSdk.getContext().registerReceiver(networkReceiver, intentFilter);

		} catch (Exception e) {
			e.printStackTrace();
		}

		DataStore.initialize(BeldedorBaseSdk.getContext());
		sendDelayedMessage(START_ADVERTISING, 0);
		deleteUselessData(BeldedorBaseSdk.getContext());
	}

	/**
	 * Sends only stored events, with no extra single event.
	 */
	private boolean sendPendingData(Context context) {
		return sendData(context, null);
	}

	/**
	 * Builds the receiver that restarts uploads once connectivity returns after sendData found
	 * none; it is registered later by registerNetworkReceiver.
	 */
	private void createNetworkReceiver() {

		try {
			networkReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					if (DebugConfig.enabled) {
						Logger.debug(LOG_PROVIDER, "ChannelProvider mReceiver: " + intent.getAction());
					}

					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
						try {
							if (DefaultConfigAsset.isNetworkConnected(context)) {
								// Without this flag every connectivity change would trigger an
								// upload, even when nothing failed.
								if (waitingForNetwork) {
									sendDelayedMessage(START_SEND_DATA, 100);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			};
		} catch (Throwable th) {
			Logger.warnThrowable("system.err", th);
			th.printStackTrace();
		}

	}

	/**
	 * All scheduled work runs on one dedicated looper thread, so network calls stay off the
	 * caller's thread and messages are handled one after another.
	 */
	private void createHandler() {
		HandlerThread thread = new HandlerThread("ChannelProvider");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {

					if (DebugConfig.enabled) {
						Logger.verbose(LOG_PROVIDER, "ChannelProvider handle msg what:" + msg.what);
					}

					Context context = BeldedorBaseSdk.getContext();

					switch (msg.what) {

					case START_REPORT_SENDS:
						sendPendingData(context);
						if (DebugConfig.enabled) {
							Logger.verbose(LOG_PROVIDER, "ChannelProvider after size left size:" + DataStore.countRecords(context));
						}
						// Reschedules itself, so once started the store is flushed every 60 s for
						// the life of the process.
						sendDelayedMessage(START_REPORT_SENDS, 60000L);
						break;
					case START_IMMEDIATE:
						registerNetworkReceiver();
						break;
					case START_CHECK_USERID:
						Logger.debug(LOG_PROVIDER, "getUserId called in: " + System.currentTimeMillis());

						String userId = DataStore.getString(context, "userId");
						// Registration only runs while no user id is stored, so repeated requests
						// after success do nothing.
						if (TextUtils.isEmpty(userId)) {
							registerUser(context);
						}
						break;
					case START_SEND_REFERRER:
						Logger.debug(LOG_PROVIDER, "haloAppsFlyer called in: " + System.currentTimeMillis());

						boolean installSendSuccess = reportReferrer(context);
						if (!installSendSuccess) {
							// Advances before reading, so the first retry uses retryDelays[1];
							// when it reaches the array length retries stop.
							retryIndex++;
							if (retryIndex < retryDelays.length) {
								sendDelayedMessage(START_SEND_REFERRER, retryDelays[retryIndex]);
							}
						}
						break;
					case START_SEND_DATA:
						sendPendingData(context);
						break;
					case START_ADVERTISING:

						Logger.debug(LOG_PROVIDER, "getAdInfo called in: " + System.currentTimeMillis());

						String advertisingId = UserInfoStore.getInstance().getAdvertisingId(context);
						// Polls every 60 s until an advertising id is stored; refreshAdInfo runs
						// in the background, so the check here sees the result of an earlier
						// fetch.
						if (TextUtils.isEmpty(advertisingId)) {
							refreshAdInfo(context);
							sendDelayedMessage(START_ADVERTISING, 60000);
						}

						break;
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	/**
	 * Updates rows in the matched table; returns 0 when the URI does not match, the database is
	 * unavailable or the update throws.
	 */
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		int index = matchTable(uri);

		if (index >= 0 && index <= tableNames.length) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				try {
					count = db.update(tableNames[index], values, selection, selectionArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	/**
	 * Deletes rows in the matched table with the same matching and error rules as update,
	 * returning the number removed or 0.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int index = matchTable(uri);
		int count = 0;

		if (index >= 0 && index <= tableNames.length) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				try {
					count = db.delete(tableNames[index], selection, selectionArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	/**
	 * Queries the matched table; returns null when the URI does not match or the query fails, so
	 * callers must check the cursor.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int index = matchTable(uri);
		Cursor cursor = null;
		if (index >= 0 && index <= tableNames.length) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db != null) {
				try {
					cursor = db.query(tableNames[index], projection, selection, selectionArgs, null, null, sortOrder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return cursor;
	}

	/**
	 * Inserts a row, or with a "call" value runs that command instead and returns null. For
	 * EventTable rows it first computes "shoudSendTime" from the row's "time" period. On success
	 * it returns the URI with the new row id appended, for example .../EventTable/42.
	 */
	public Uri insert(Uri uri, ContentValues values) {

		Uri insertedUri = null;
		int index = matchTable(uri);

		if (index >= 0 && index <= tableNames.length) {
			if (values.containsKey("call")) {
				String method = values.getAsString("call");
				callMethod(method, null);
			} else {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				if (db != null) {
					try {
						String table_name;
						table_name = tableNames[index];

						if (index == EVENT_TABLE_INDEX) {

							// The first event insert fixes the schedule origin for all later rows
							// in this process.
							if (sendBaseTime == 0) {
								sendBaseTime = ConsentChecker.timeOffset(BeldedorBaseSdk.getContext()) + System.currentTimeMillis();
							}

							long time = values.getAsLong("time");
							long sendOffset = 0;
							long sendTime = 0;

							// align the send time to the next multiple of the period after the base time
							if (time > 0) {
								// The base holds the server offset, so the clock it is compared with does too.
								long elapsed = Math.max(ConsentChecker.timeOffset(BeldedorBaseSdk.getContext()) + System.currentTimeMillis() - sendBaseTime, 0);
								// Rounds up to the next whole period after the elapsed time: with
								// period 60000 and elapsed 150000, 150000 / 60000 = 2, plus 1
								// gives 180000. At elapsed 0 the offset is one full period. A
								// period of 0 or less leaves the send time 0.
								sendOffset = (elapsed / time + 1) * time;
								sendTime = sendBaseTime + sendOffset;
							}

							Logger.debug(LOG_PROVIDER, "SHOULD_SEND_TIME" + " period " + time + ",difx " + sendOffset);

							values.put("shoudSendTime", sendTime);
						}
						long rowId = db.insert(table_name, "_id", values);
						// A failed insert returns -1, so no URI is built and null is returned.
						if (rowId > 0) {
							insertedUri = uri.buildUpon().appendPath(String.valueOf(rowId)).build();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return insertedUri;
	}

	@SuppressLint("NewApi")
	public void refreshAdInfo(final Context context) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {

					AdvertisingIdClient.AdIdInfo adIdInfo = AdvertisingIdClient.getAdvertisingInfo(context);

					String advertisingId = adIdInfo.getAdvertisingId();
					boolean isLimitAdTracking = adIdInfo.isLimitAdTrackingEnabled();

					int optOutEnabled = isLimitAdTracking ? 1 : 0;

					Logger.debug(LOG_PROVIDER, "getAdInfo return in: " + System.currentTimeMillis());

					if (DebugConfig.enabled) {
						Logger.verbose(LOG_PROVIDER, "getAdInfo advertisingId:" + advertisingId);
						Logger.verbose(LOG_PROVIDER, "getAdInfo optOutEnabled:" + optOutEnabled);
					}

					UserInfoStore.getInstance().setAdvertisingId(context, advertisingId);
					UserInfoStore.getInstance().setOptOut(context, optOutEnabled);
				} catch (Exception exp) {
					Logger.warn(LOG_PROVIDER, "getAdInfo err:" + exp);
					UserInfoStore.getInstance().setOptOut(context, -1);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Uploads one event at once, adding the referrer event when six hours have passed, without
	 * reading or deleting stored rows. When offline it returns false without setting
	 * waitingForNetwork, so no resend is triggered later.
	 */
	protected synchronized boolean sendSingle(Context context, EventRecord single) {
		boolean sendSuccess = false;
		try {
			JSONObject jsonObj = null;
			long date = 0;
			boolean hasReferrer = false;

			List<EventRecord> batch = new ArrayList<EventRecord>();

			if (!DefaultConfigAsset.isNetworkConnected(context)) {
				if (DebugConfig.enabled) {
					Logger.info(LOG_PROVIDER, "sendData fail, network is not available .... ");
				}
				return false;
			}

			long time_offset = ConsentChecker.timeOffset(context);
			long now = System.currentTimeMillis() + time_offset;

			long checkInTime = ConsentChecker.parseLong(DataStore.getString(context, "checkin_time"));
			long interval = now - checkInTime;

			hasReferrer = false;
			if (interval > DELAY_6H) {
				String referrer = UserInfoStore.getInstance().getReferrer(context);
				if (!TextUtils.isEmpty(referrer)) {
					hasReferrer = true;
					long time = System.currentTimeMillis() + time_offset;

					EventRecord event = new EventRecord();
					event.setEventType(4);
					event.setDate(time);
					event.setKey(referrer);
					event.setValue(Encoder.encode(String.valueOf(now)));

					event.setNet(ConsentChecker.currentNetworkType(context));
					batch.add(event);
				}
			}

			batch.add(single);

			String encodedEvents = encodeEvents(batch);
			String result = ApiClient.uploadEvents(context, encodedEvents);

			try {
				if (!TextUtils.isEmpty(result)) {

					jsonObj = new JSONObject(result);

					String content = jsonObj.getString("content");

					if ("ok".equals(content)) {
						sendSuccess = true;

						date = jsonObj.getLong("date");
					}
				}

			} catch (Exception e) {
				Logger.warn(LOG_PROVIDER, "exception: " + e.getMessage());
				sendSuccess = false;
			} finally {
				// Unlike sendBatch, the offset below is stored whenever a date was read, even if
				// that read threw after success was set.
				if (sendSuccess && hasReferrer) {

					DataStore.put(context, "checkin_time", String.valueOf(System.currentTimeMillis()));
				}

				if (date != 0) {
					// Server date minus local clock, as the batch path stores it.
					DataStore.put(context, "sql_offset_time", String.valueOf(date - System.currentTimeMillis()));
				}
			}

			return sendSuccess;

		} catch (Throwable e) {
			Logger.warn(LOG_PROVIDER, e.getMessage());
		}

		return sendSuccess;

	}

	/**
	 * Sets up collection and returns true, unless ConsentChecker reports the separate statistics
	 * SDK, in which case nothing is built and false is returned.
	 */
	public boolean initialize() {

		boolean started = false;
		if (ConsentChecker.isStatsSdkStandalone()) {
			AdLog.warnPlain("已经单独接入了统计SDK，不使用内部统计");
		} else {
			AdLog.warnPlain("没有单独接入统计SDK，使用内部统计");

			if (DebugConfig.enabled) {
				Logger.debug(LOG_PROVIDER, "BeldedorChannelProvider onCreate.....");
			}
			String authority = ConsentChecker.getAuthority(BeldedorBaseSdk.getContext());
			if (!TextUtils.isEmpty(authority)) {
				// URI codes 0, 1 and 2 match the positions of the same names in tableNames.
				uriMatcher.addURI(authority, "EventTable", EVENT_TABLE_INDEX);
				uriMatcher.addURI(authority, "FileDataTable", EVENT_TABLE_INDEX + 1);
				uriMatcher.addURI(authority, "TestTable", EVENT_TABLE_INDEX + 2);
			}

			dbHelper = new DbHelper(BeldedorBaseSdk.getContext());

			// The handler and the receiver must exist before START_IMMEDIATE runs. That message
			// registers the receiver on the handler thread 50 ms later.
			createHandler();
			createNetworkReceiver();

			sendDelayedMessage(START_IMMEDIATE, 50);

			started = true;
		}
		return started;

	}

	/**
	 * Opens "ChannelTable.db" at schema version 4, creating EventTable and FileDataTable on first
	 * use and adding EventTable columns on upgrade.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, "ChannelTable.db", null, 4);
			if (DebugConfig.enabled) {
				Logger.debug(LOG_PROVIDER, "ChannelProvider DBHelper new......");
			}
		}

		private void createTables(SQLiteDatabase db) {
			createEventTable(db);
			createFileDataTable(db);
		}

		private void createEventTable(SQLiteDatabase db) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("CREATE TABLE if NOT EXISTS ");
			strBuilder.append("EventTable");
			strBuilder.append(" (");
			strBuilder.append("ID");
			strBuilder.append(" INTEGER PRIMARY KEY, ");
			strBuilder.append("eventNet");
			strBuilder.append(" INTEGER DEFAULT 0, ");
			strBuilder.append("eventType");
			strBuilder.append(" INTEGER DEFAULT 0, ");
			strBuilder.append("date");
			strBuilder.append(" INTEGER DEFAULT 0, ");
			strBuilder.append("shoudSendTime");
			strBuilder.append(" INTEGER DEFAULT 0, ");
			strBuilder.append("key");
			strBuilder.append(" TEXT, ");
			strBuilder.append("value");
			strBuilder.append(" TEXT, ");
			strBuilder.append("time");
			strBuilder.append(" INTEGER DEFAULT 0, ");
			strBuilder.append("net");
			// Rows with no network value get 9 by default.
			strBuilder.append(" INTEGER DEFAULT 9, ");
			strBuilder.append("sendState");
			strBuilder.append(" INTEGER DEFAULT 0");
			strBuilder.append(" )");
			db.execSQL(strBuilder.toString());

		}

		private void createFileDataTable(SQLiteDatabase db) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("CREATE TABLE if NOT EXISTS ");
			strBuilder.append("FileDataTable");
			strBuilder.append(" (");
			strBuilder.append("_id");
			strBuilder.append(" INTEGER PRIMARY KEY, ");
			strBuilder.append("key");
			strBuilder.append(" TEXT, ");
			strBuilder.append("value");
			strBuilder.append(" TEXT");
			strBuilder.append(" )");
			db.execSQL(strBuilder.toString());

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (DebugConfig.enabled) {
				Logger.debug(LOG_PROVIDER, "ChannelProvider DBHelper onCreate......");
			}
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (DebugConfig.enabled) {
				Logger.debug(LOG_PROVIDER, "ChannelProvider DBHelper onUpgrade......");
			}

			// Each step adds only what older schemas lack, so a database at version 1 receives
			// both columns and one at version 3 receives neither.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + "EventTable" + " ADD COLUMN " + "eventNet" + " INT DEFAULT(0) ");
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " + "EventTable" + " ADD COLUMN " + "shoudSendTime" + " INTEGER DEFAULT(0) ");
			}
		}

	}

	/**
	 * Schedules the install report at most once per process and never after a success has been
	 * persisted; it needs the handler, so before initialize it only sets the flag.
	 */
	void sendInstallOnce() {
		int isSendInstall = ConsentChecker.parseInt(DataStore.getString(BeldedorBaseSdk.getContext(), "is_send_install"));

		// installScheduled blocks repeats within this process. "is_send_install" = 1, which
		// reportReferrer persists on success, blocks them across launches. The first attempt runs
		// after 10 s.
		if (!installScheduled && isSendInstall != 1) {
			if (DebugConfig.enabled) {
				Logger.verbose(LOG_PROVIDER, "sendInstall.........");
			}

			installScheduled = true;
			sendDelayedMessage(START_SEND_REFERRER, DELAY_10S);
		}

	}

}
