/*
 * Decides when to offer a purchase dialog using a countdown kept in default SharedPreferences. The
 * counter is lowered once per checkPurchase call and shows the dialog when it reaches 1. The
 * dialog's Yes and No buttons stop further prompts, and the Later button restarts the countdown.
 */
package ralvivex.com.env;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import ralvivex.com.R;

public class Purchase {
    private static final String PURCHASE_COUNTDOWN_KEY = "purchase_countdown";

    private static final int INITIAL_PURCHASE_COUNTDOWN = 80;

    private static final int PURCHASE_COUNTDOWN = 80;

    /**
     * Trace: the first call finds no value and stores 80. Calls 2 through 80 lower it to 1, and
     * call 81 shows the dialog. A stored 0 matches no branch, so Yes or No end the prompts for
     * good.
     */
    public static void checkPurchase(final Application finalApplication, final Context finalContext, final Intent finalIntent) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(finalContext);
        // -1 as default marks a first run, distinct from the 0 that means prompts are finished.
        int purchaseCountdown = preferences.getInt(PURCHASE_COUNTDOWN_KEY, -1);

        if (purchaseCountdown < 0) {
            preferences.edit().putInt(PURCHASE_COUNTDOWN_KEY, INITIAL_PURCHASE_COUNTDOWN).apply();
        } else if (purchaseCountdown == 1) {
            Analytics.sendEvent(finalApplication, "Show Purchase Dialog", "");

            new AlertDialog.Builder(finalContext)
                    .setMessage(R.string.purchase_app_01)
                    .setPositiveButton(R.string.purchase_app_02, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The intent is started with the given context; it must be able to
                            // start that activity.
                            preferences.edit().putInt(PURCHASE_COUNTDOWN_KEY, 0).apply();
                            Analytics.sendEvent(finalApplication, "Purchase App", "Yes");
                            finalContext.startActivity(finalIntent);
                        }
                    })
                    .setNeutralButton(R.string.purchase_app_04, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.sendEvent(finalApplication, "Purchase App", "Later");
                            preferences.edit().putInt(PURCHASE_COUNTDOWN_KEY, PURCHASE_COUNTDOWN).apply();
                        }
                    })
                    .setNegativeButton(R.string.purchase_app_03, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.sendEvent(finalApplication, "Purchase App", "No");
                            preferences.edit().putInt(PURCHASE_COUNTDOWN_KEY, 0).apply();
                        }
                    })
                    .show();

            // show does not block, so the countdown is reset to 80 right away; a button press
            // later overwrites it with 0 or 80.
            preferences.edit().putInt(PURCHASE_COUNTDOWN_KEY, PURCHASE_COUNTDOWN).apply();
        } else if (purchaseCountdown > 0) {
            preferences.edit().putInt(PURCHASE_COUNTDOWN_KEY, purchaseCountdown - 1).apply();
        }
    }
}
