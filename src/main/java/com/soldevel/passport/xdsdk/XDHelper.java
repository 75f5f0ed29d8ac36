/*
 * Resource and UI helpers: resource IDs and config values by name, toasts, and the store-review
 * prompt. The UI helpers may be called from any thread and show on the UI thread.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.soldevel.passport.sdk.SDKTxwyPassport;

public class XDHelper {
    /** 0 when the app has no such resource. */
    public static int getIdentifier(Context ctx, String name, String type) {
        return ctx.getApplicationContext().getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    /** The config string for key, or "" when the app sets none, which turns that tracker off. */
    public static String getThirdParty(Context ctx, String key) {
        int id = getIdentifier(ctx, key, "string");
        return id == 0 ? "" : ctx.getString(id);
    }

    public static void showToast(final Activity act, final String msg) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks the user to rate the app: review opens the app's store page, wait and refuse only close.
     * Each choice is passed to SDKTxwyPassport's review listener, when one is set.
     */
    public static void showReviewAlert(final Activity act, final boolean cancelable) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(act)
                        .setTitle(text(act, "MSG_REVIEW_TITLE"))
                        .setCancelable(cancelable)
                        .setPositiveButton(text(act, "MSG_REVIEW_REVIEW"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                act.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + act.getPackageName())));
                                if (SDKTxwyPassport.reviewListener != null) {
                                    SDKTxwyPassport.reviewListener.onClickReview();
                                }
                            }
                        })
                        .setNeutralButton(text(act, "MSG_REVIEW_WAIT"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (SDKTxwyPassport.reviewListener != null) {
                                    SDKTxwyPassport.reviewListener.onClickWait();
                                }
                            }
                        })
                        .setNegativeButton(text(act, "MSG_REVIEW_REFUSE"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (SDKTxwyPassport.reviewListener != null) {
                                    SDKTxwyPassport.reviewListener.onClickRefuse();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    private static String text(Context ctx, String name) {
        return ctx.getString(getIdentifier(ctx, name, "string"));
    }
}
