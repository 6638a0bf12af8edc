/*
 * Decides when to ask the user to rate the app and shows that request as an AlertDialog, keeping
 * its state in the private "CV_rating" preferences. countLaunch grows a launch counter and stamps
 * the first-seen date. showIfNeeded then checks those values, or a supplied RatingCondition,
 * before opening the dialog. Rating or refusing stops later prompts, while postponing or
 * cancelling restarts the count and the date.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import brinomex.audiocutter.ringtonecutter.R;

public class RatingDialog {

    Context context;
    Dialog dialog;
    SharedPreferences prefs;
    /**
     * When non-null, this alone decides, so the rated and never-remind flags are not consulted.
     */
    RatingCondition condition;

    public RatingDialog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("CV_rating", Context.MODE_PRIVATE);
    }

    private void saveFirstHitDate() {

        Date now = new Date();

        prefs.edit().putLong("Cv_KEY_FIRST_HIT_DATE", now.getTime()).apply();
    }

    /**
     * Shows once either threshold is strictly exceeded: with erd_launch_times at 5, the sixth
     * counted launch qualifies. A missing first-hit date falls back to now, which gives zero days.
     */
    private boolean shouldShowRating() {

        if (prefs.getBoolean("CV_KEY_NEVER_REMINDER", false)) {
            return false;
        }

        if (prefs.getBoolean("CV_KEY_WAS_RATED", false)) {
            return false;
        }

        int launchTimes = prefs.getInt("Cv_KEY_LAUNCH_TIMES", 0);
        long firstHitDate = prefs.getLong("Cv_KEY_FIRST_HIT_DATE", new Date().getTime());

        long daysFromFirstHit;
        long today = new Date().getTime();

        int launchCountToShow = context.getResources().getInteger(R.integer.erd_launch_times);
        int daysCountToShow = context.getResources().getInteger(R.integer.erd_max_days_after);

        daysFromFirstHit = daysBetween(firstHitDate, today);

        return daysFromFirstHit > daysCountToShow || launchTimes > launchCountToShow;
    }

    public boolean isNeverReminder() {
        return prefs.getBoolean("CV_KEY_NEVER_REMINDER", false);
    }

    public boolean isRated() {
        return prefs.getBoolean("CV_KEY_WAS_RATED", false);
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void disableReminder() {
        // commit writes synchronously, so the flag is stored before this call returns.
        prefs.edit().putBoolean("CV_KEY_NEVER_REMINDER", true).commit();
    }

    /**
     * Does nothing once the user has rated or opted out. Otherwise it stamps the first-hit date
     * only if absent (-1 marks absence) and stores the launch count plus one.
     */
    public void countLaunch() {

        if (!isRated() && !isNeverReminder()) {
            int launchTimes = prefs.getInt("Cv_KEY_LAUNCH_TIMES", 0);

            if (prefs.getLong("Cv_KEY_FIRST_HIT_DATE", -1) == -1)
                saveFirstHitDate();

            saveLaunchTimes(++launchTimes);
        }
    }

    public void rateApp() {

        String appPackageName = context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));

        // Required when context is not an Activity, since Android rejects starting an activity
        // from such a context without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        // The rated flag is written only after startActivity returns, so an exception from a link
        // no app can open skips this write.
        prefs.edit().putBoolean("CV_KEY_WAS_RATED", true).commit();
    }

    /**
     * Restarts both clocks: the count goes to zero and the first-hit date to now, so the next
     * prompt waits for the full thresholds again.
     */
    public void remindLater() {
        saveLaunchTimes(0);
        saveFirstHitDate();
    }

    public void showIfNeeded() {
        if (condition != null) {
            if (condition.shouldShow()) {
                showDialog(context);
            }
        } else {
            if (shouldShowRating()) {
                showDialog(context);
            }
        }
    }

    private void saveLaunchTimes(int times) {

        times = Math.min(times, Integer.MAX_VALUE);

        prefs.edit().putInt("Cv_KEY_LAUNCH_TIMES", times).apply();
    }

    private void showDialog(Context context) {
        if (isDialogShowing())
            return;

        // Errors while creating or showing the dialog are logged rather than passed to the caller.
        try {
            dialog = null;

            dialog = createDialog(context);

            dialog.show();

        } catch (Exception e) {
            Log.e(RatingDialog.class.getSimpleName(), e.getMessage());
        }
    }

    private long daysBetween(long firstHitDate, long today) {
        long diff = today - firstHitDate;

        // Integer division by 86,400,000 ms truncates, so 47 hours after the first hit counts as 1
        // day.
        return diff / (1000 * 60 * 60 * 24);
    }

    private Dialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setNegativeButton(R.string.erd_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disableReminder();
            }
        });

        builder.setNeutralButton(R.string.erd_remind_me_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                remindLater();
            }
        });

        builder.setPositiveButton(R.string.erd_rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateApp();
            }
        });

        // Dismissing by the back key or a touch outside counts as remind-later, not as a refusal.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                remindLater();
            }
        });

        return builder.create();
    }

    public interface RatingCondition {
        boolean shouldShow();
    }

}
