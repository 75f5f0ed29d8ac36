/*
 * Wraps the Facebook SDK session for login, sharing and app-event logging, all through the one
 * instance returned by model(). onCreate must run first: it builds the status callback and sets
 * the active session, restored from saved state or built from the app id stored under
 * Constants.FACKBOOK_APP_ID. doLogin then opens that session, and once it is open the callback
 * fetches the user profile, stores it with SP and passes the id and token to
 * CometPassport.signWithFb. Sharing starts in feedWithImage, which uploads the image off the UI
 * thread; shareDialog then picks the native share dialog, the web feed dialog, or a login that
 * ends in the feed dialog. Results reach the caller through the feed delegate, and the host must
 * forward onActivityResult so that sessions and pending dialogs can finish.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listeners and the delegate live on the instance, but the Activity and the pending share values
 * are static, so each call overwrites what earlier callbacks will read.
 */
public class FacebookHelper {
	private static FacebookHelper m_obj = null;
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback = null;
	public static long lastTime = 0;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards, so the
	 * state set by onCreate and feedWithImage is the state the callbacks see.
	 */
	public static FacebookHelper model() {
		if (m_obj != null) {
			return m_obj;
		}
		m_obj = new FacebookHelper();
		return m_obj;
	}

	/**
	 * Registers the login callback on the active session while the host Activity is visible;
	 * onStop removes it, so the two calls belong together.
	 */
	public void onStart() {
		Session.getActiveSession().addCallback(statusCallback);

	}

	public void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);

	}

	public void doLogin(Activity ctx) {
		// m_ctx is set first because the profile callback writes to SP and signs in through this
		// Activity.
		m_ctx = ctx;

		LogUtil.d("doLogin", "doLogin");
		Session session = Session.getActiveSession();
		// If there is no active session, or it has no app id, a session is built from the stored
		// id, or with the default constructor when the stored id is empty.
		if (session == null || session.getApplicationId() == null) {
			String m_fackbook_app_id = SP.getString(ctx,
					Constants.FACKBOOK_APP_ID, "");
			LogUtil.d("doLogin", "m_fackbook_app_id:" + m_fackbook_app_id);
			if (m_fackbook_app_id != null && m_fackbook_app_id.length() > 0) {
				session = new Session.Builder(ctx)
						.setApplicationId(m_fackbook_app_id).build();
			} else {
				session = new Session(ctx);
			}
		}
		// A session that is neither opened nor closed, such as a freshly built one, is opened for
		// reading and asks only for user_friends; an opened or closed one goes through
		// openActiveSession with the login UI allowed.
		if (!session.isOpened() && !session.isClosed()) {
			LogUtil.d("facebook", "openForRead");
			List<String> permissions = new ArrayList<String>();
			permissions.add("user_friends");

			session.openForRead(new Session.OpenRequest(ctx)
					.setCallback(statusCallback).setPermissions(permissions));
		} else {
			LogUtil.d("facebook", "openActiveSession");
			Session.openActiveSession(ctx, true, statusCallback);
		}
	}

	/**
	 * Must run before doLogin, onStart or any share, because it creates statusCallback. It acts
	 * only when no active session exists: it tries the saved instance state first, falls back to a
	 * new session as doLogin does, and makes the result the active session.
	 */
	public void onCreate(Activity ctx, Bundle savedInstanceState) {
		statusCallback = new SessionStatusCallback();
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(ctx, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				String m_fackbook_app_id = SP.getString(ctx,
						Constants.FACKBOOK_APP_ID, "");
				if (m_fackbook_app_id != null && m_fackbook_app_id.length() > 0) {
					session = new Session.Builder(ctx)
							.setApplicationId(m_fackbook_app_id).build();
				} else {
					session = new Session(ctx);
				}
			}

			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			}
		}
	}

	/**
	 * The result goes first to the active session. If the session does not consume it and
	 * feedWithImage has created uiHelper, the result goes to uiHelper with dialogCallback and
	 * counts as handled. False is returned only when neither applies.
	 */
	public boolean onActivityResult(Activity ctx, int requestCode,
			int resultCode, Intent data) {
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().onActivityResult(ctx,
						requestCode, resultCode, data)) {
			return true;
		}

		if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data,
					dialogCallback);
			return true;
		}

		return false;
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {
			LogUtil.d("facebook",
					"state:" + (state != null ? state.toString() : ""));
			LogUtil.d("facebook", "onCompleted0");
			// Each state change is logged, but only an opened session triggers the /me request.
			if (session.isOpened()) {
				LogUtil.d("facebook", "onCompleted1");
				// The token is captured now because the request completes asynchronously; it is
				// later saved with the id and sent to signWithFb.
				final String asscesstoken = session.getAccessToken();
				Request request = Request.newMeRequest(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								LogUtil.d("facebook", "onCompleted2");
								if (user != null && user.getId() != null) {
									String fbId = user.getId();
									SP.putString(m_ctx, Constants.FACEBOOK_ID,
											fbId);
									SP.putString(m_ctx,
											Constants.ASSCESS_TOKEN, asscesstoken);
									JSONObject data = response.getGraphObject()
											.getInnerJSONObject();
									LogUtil.d("login fb data", data.toString());

									SP.putString(m_ctx, Constants.FB_NAME,
											user.getName());
									// Gender and age_range.min are optional, and a JSONException
									// from either is ignored. Because gender is written first, a
									// missing gender also skips the age, but sign-in still goes
									// ahead.
									try {
										SP.putString(m_ctx,
												Constants.FB_GENDER,
												data.getString("gender"));
										SP.putInt(
												m_ctx,
												Constants.FB_AGE,
												data.getJSONObject("age_range")
														.getInt("min"));
									} catch (JSONException e) {
									}
									CometPassport.model().signWithFb(m_ctx,
											fbId, asscesstoken);
								}
							}
						});
				// Limits the request to the four fields read above; executeBatchAsync returns at
				// once, and onCompleted runs later.
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,age_range,gender");
				request.setParameters(parameters);
				Request.executeBatchAsync(request);
			}

		}

	}

	public void completedRegistration(Context ctx) {
		// The app-event loggers use the stored app id, or an empty string when none was stored.
		AppEventsLogger logger = AppEventsLogger.newLogger(ctx,
				SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
		logger.logEvent("fb_mobile_complete_registration");
	}

	public void trackAccount(Activity ctx, String svrId, Integer level) {
		AppEventsLogger logger = AppEventsLogger.newLogger(ctx,
				SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
		// level is unboxed, so a null value throws before anything is logged.
		logger.logEvent("fb_mobile_level_achieved", level.intValue());
	}

	public void evtCompletedTutorial(Activity ctx) {
		AppEventsLogger logger = AppEventsLogger.newLogger(ctx,
				SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
		logger.logEvent("fb_mobile_tutorial_completion", 0.0);
	}

	public void evtUnlockedAchievement(Activity ctx) {
		AppEventsLogger logger = AppEventsLogger.newLogger(ctx,
				SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""), null);
		logger.logEvent("fb_mobile_achievement_unlocked", 0.0);
	}

	public void onChargeSuccess(Context ctx, int amount, String cur) {
		// Unlike the other events, this uses the logger's default app id. For example, amount 30
		// with cur "USD" logs a purchase of 30 USD; an unknown currency code makes
		// Currency.getInstance throw IllegalArgumentException.
		AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
		logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(cur));
	}
	
	public void onSaveInstanceState(Bundle outState) {
		// Saving the session into outState lets onCreate bring it back through restoreSession.
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);

	}

	public void activateApp(Context context, String applicationId) {
		AppEventsLogger.activateApp(context, applicationId);
	}

	/**
	 * Receives native share-dialog results that onActivityResult routes through uiHelper, and
	 * reports them to mFeedDelegate as "Error: …", "cancel" or "success".
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error,
				Bundle data) {
			LogUtil.d("SDK::dialogCallback",
					String.format("Error: %s", error.toString()));
			LogUtil.d("SDK", "txwyDidFeed start");

			mFeedDelegate.txwyDidFeed(String.format("Error: %s",
					error.toString()));
			LogUtil.d("SDK", "txwyDidFeed end");
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			boolean didComplete = FacebookDialog
					.getNativeDialogDidComplete(data);
			// Nothing is reported when the dialog did not complete. A null or "cancel" gesture
			// counts as a cancel; any other gesture counts as success and also shows the
			// MSG_SHARE_SUCCESS string resource, looked up by name in the app package.
			if (didComplete == true) {
				String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
				if (gesture == null || "cancel".equals(gesture)) {
					LogUtil.d("SDK", "txwyDidFeed start");

					mFeedDelegate.txwyDidFeed("cancel");
					LogUtil.d("SDK", "txwyDidFeed end");

					LogUtil.d("SDK::dialogCallback", "Cancel!");
				} else {
					LogUtil.d("SDK", "txwyDidFeed start");

					mFeedDelegate.txwyDidFeed("success");
					LogUtil.d("SDK", "txwyDidFeed end");
					String msg = m_ctx.getString(m_ctx
							.getApplicationContext().getResources()
							.getIdentifier("MSG_SHARE_SUCCESS","string",
									m_ctx.getPackageName()));
					// Formatting with "" fills a single %s placeholder, if the text has one, with
					// nothing, using CometOptions.lang as the locale.
					msg = String.format(CometOptions.lang, msg, "");

					Toast.makeText(m_ctx, msg, Toast.LENGTH_LONG).show();
					LogUtil.d("SDK::dialogCallback", "Success!");
				}
			}
		}
	};

	/** Publishes the pending feed once the session has been opened. **/
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Used when sharing had to log in first, so it publishes the values shareDialog stored
			// in the static fields; states other than opened do nothing.
			if (state.isOpened()) {
				publishFeedDialog(m_ctx, m_picture, m_link, m_message);
			}
		}
	};

	/**
	 * Written by doLogin and shareDialog; the callbacks use whichever Activity was set last.
	 */
	private static Activity m_ctx;

	private SDKTxwyPassport.feedDelegete mFeedDelegate;

	public void feedWithImage(final Activity ctx, final URL link,
			final String message, final Bitmap image, SDKTxwyPassport.feedDelegete delegete) {
		// A new UiLifecycleHelper is made on each share so onActivityResult can route dialog
		// results. Its SessionStatusCallback means a session opened here also fetches the profile
		// and signs in.
		this.uiHelper = new UiLifecycleHelper(ctx, new SessionStatusCallback());
		mFeedDelegate = delegete;
		
		// Runs on a new thread because the upload is blocking network I/O; the UI work is posted
		// back with runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				// Without an image, the share goes out with an empty picture string.
				if (image == null) {
					shareDialog(ctx, "", link, message);
					return;
				}

				// 組合 POST Params
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The whole bitmap is compressed to JPEG at quality 100 and held in memory before
				// the upload.
				image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte [] byteArray = baos.toByteArray();
				JSONObject data = HttpHelper
						.postByte("https://images.example/upimg.php",byteArray);

				LogUtil.d("SDK::feedWithImage", data.toString());
				try {
					// Shares only when the reply has a non-empty "url". Otherwise an error toast
					// is shown on the UI thread and the delegate is not called; a JSONException is
					// only printed.
					if (data.has("url") && data.getString("url").length() != 0) {
						String url = data.getString("url");
						shareDialog(ctx, url, link, message);
					} else {
						
						final String msg = String.format(
							CometOptions.lang,
							ctx.getString(ctx
									.getApplicationContext().getResources()
									.getIdentifier("MSG_SHARED_ERROR","string",
											ctx.getPackageName())),"");
						
						ctx.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The pending share, kept so that callback can publish it once login completes.
	 */
	private static String m_picture;
	private static URL m_link;
	private static String m_message;

	private void shareDialog(final Activity ctx, final String picture,
			final URL link, final String message) {
		// The arguments are stored before posting to the UI thread, so callback can publish them
		// if a login is needed first.
		m_ctx = ctx;
		m_picture = picture;
		m_link = link;
		m_message = message;

		ctx.runOnUiThread(new Runnable() {
			public void run() {
				// Order of choice: the native share dialog when the app can present it, then the
				// web feed dialog when the active session is open, and otherwise opening a session
				// with the login UI, after which callback publishes.
				if (FacebookDialog
						.canPresentShareDialog(
								ctx,
								FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
					// Publish the post using the Share Dialog
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
							ctx).setLink(link.toString())
							.setDescription(message).setPicture(picture)
							.build();

					// Tracking the pending call lets uiHelper match the later result in
					// onActivityResult and pass it to dialogCallback.
					uiHelper.trackPendingDialogCall(shareDialog.present());
				} else if (Session.getActiveSession() != null
						&& Session.getActiveSession().isOpened()) {
					publishFeedDialog(ctx, picture, link, message);
				} else {
					Session.openActiveSession(ctx, true, callback);
				}
			}
		});

	}

	private void publishFeedDialog(final Activity ctx, String picture,
			URL link, String message) {
		// Builds the web feed dialog on the active session. A null error reports "success" with a
		// toast; any non-null error reports "cancel" and shows the MSG_SHARED_ERROR toast.
		Bundle params = new Bundle();
		params.putString("description", message);
		params.putString("link", link.toString());
		params.putString("picture", picture);

		Session session = Session.getActiveSession();
		LogUtil.d("SDK", "session = " + session + " isOpen = "
				+ session.isOpened() + " isClosed = " + session.isClosed());
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(ctx,
				Session.getActiveSession(), params))
				.setOnCompleteListener(
						new WebDialog.OnCompleteListener() {
									@Override
									public void onComplete(Bundle values,
											FacebookException error) {
										if (error == null) {
											String msg = ctx.getString(ctx
													.getApplicationContext().getResources()
													.getIdentifier("MSG_SHARE_SUCCESS","string",
															ctx.getPackageName()));
											msg = String.format(CometOptions.lang, msg,"");

											Toast.makeText(ctx, msg,
													Toast.LENGTH_LONG).show();
											LogUtil.d("SDK", "txwyDidFeed start");

											mFeedDelegate
													.txwyDidFeed("success");
											LogUtil.d("SDK", "txwyDidFeed end");

										} else {
											LogUtil.d("SDK", "txwyDidFeed start");

											mFeedDelegate.txwyDidFeed("cancel");
											LogUtil.d("SDK", "txwyDidFeed end");

											String msg = ctx
													.getString(ctx
															.getApplicationContext().getResources()
															.getIdentifier("MSG_SHARED_ERROR","string",
																	ctx.getPackageName()));
											msg = String.format(CometOptions.lang, msg,"");

											Toast.makeText(ctx, msg,
													Toast.LENGTH_LONG).show();
										}
									}

								}).build();
		feedDialog.show();
	}
}
