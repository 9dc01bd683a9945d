/*
 * Shows the game's review, rating, feedback, reset and error dialogs, and opens store, developer,
 * license and picture pages through view intents. Public entry points build AlertDialogs, some
 * around an inflated rating bar, and each dialog routes its buttons to a private handler that
 * switches on the button id. The handler records flags in GameSettings, logs events through
 * ErrorLogger, and then either opens the next dialog or runs the caller's Callback. The static
 * reviewInfo and reviewManager fields are shared: requestReviewIfEligible fills them
 * asynchronously, and showInAppReview uses them only when both are set. requestReview chooses the
 * kind of prompt from two remote config booleans.
 */
package com.welnora.findthedifferences;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import logging.ErrorLogger;
import app.util.AdConfigKeys;
import app.util.AppUtils;

/**
 * Static helpers for review prompts, rating dialogs and store or link intents. Button ids are
 * compared with DialogInterface.BUTTON_*: -1 positive, -2 negative, -3 neutral.
 */
public class AdGate {

    /**
     * Continuation passed down the dialog chains; each handler decides whether to run it, so some
     * button paths never run it (for example the cancel button on the thanks dialogs).
     */
    public interface Callback {
        void run();
    }

    /**
     * Written by storeReviewInfo when the review-flow request completes, and null when that
     * request failed; requestReviewIfEligible does not prefetch again while it is non-null.
     */
    static ReviewInfo reviewInfo;
    /**
     * Created only by requestReviewIfEligible; showInAppReview needs both this and reviewInfo, or
     * it just runs its callback.
     */
    static ReviewManager reviewManager;

    /**
     * One listener serves every button, so the handler must tell them apart by the button id it
     * receives. Positive is always added, while a null title, neutral or negative text leaves that
     * part out. Any exception while building or showing is logged and swallowed, so a caller's
     * callback never runs if the dialog fails to appear.
     */
    private static void showDialog(Activity activity, String title, String message, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener clickListener) {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setMessage(message);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setPositiveButton(positiveText, clickListener);
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, clickListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, clickListener);
            }
            // Back press and outside taps cannot dismiss it, so the user must press a button and
            // the listener always decides what happens next.
            builder.setCancelable(false);
            builder.create().show();
        }catch (Exception e){
            e.printStackTrace();
            ErrorLogger.logException(e);
            Log.e("dialogDisplay: ", "error displaying dialog");
        }
    }

    /**
     * Decides whether to prompt for a review at level mLevel, and with which prompt. reviewInApp
     * selects the Play in-app review, otherwise reviewDirect selects the star-rating dialog with a
     * later option, and otherwise the yes/no review dialog is used. For example, reviewInApp false
     * and reviewDirect true leads to showRankDialogWithLater. callback is handed to whichever
     * prompt opens.
     */
    public static void requestReview(int mLevel, Activity activity, Callback callback, Callback skipCallback) {

        // Both flags are read from remote config on every call; when both are true, reviewInApp
        // wins because it is tested first.
        boolean reviewInApp = FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.reviewInApp);
        boolean reviewDirect = FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.reviewDirect);

        // Because of the else-if, tryRecordLevelAsked is only called when shouldRequestReview
        // is false. Both prompt branches act the same.
        if (GameSettings.shouldRequestReview(activity.getApplicationContext(), mLevel)) {

            // The level is stored as asked before the prompt opens, so it stays recorded even if
            // the dialog then fails to show.
            GameSettings.getInstance(activity.getApplicationContext()).setLevelAsked(activity.getApplicationContext(), mLevel);

            if (reviewInApp) {
                // Without reviewInfo and reviewManager stored by requestReviewIfEligible, this only
                // runs callback.
                showInAppReview(activity, callback);

            } else if (reviewDirect) {
                showRankDialogWithLater(activity, callback);

            } else {
                showReviewDialog(activity, callback);
            }

        } else if (GameSettings.tryRecordLevelAsked(activity.getApplicationContext(), mLevel)) {

            GameSettings.getInstance(activity.getApplicationContext()).setLevelAsked(activity.getApplicationContext(), mLevel);

            if (reviewInApp) {
                showInAppReview(activity, callback);

            } else if (reviewDirect) {
                showRankDialogWithLater(activity, callback);

            } else {
                showReviewDialog(activity, callback);
            }
        } else {
            // Neither check passed, so no prompt opens and callback is not used.
            skipCallback.run();
        }
    }

    /**
     * Only "yes" opens the developer page; "no" just closes the dialog.
     */
    private static void handleAllPlayedClick(Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) openDeveloperPage(activity);
    }

    /**
     * "Yes" opens the star-rating dialog and passes callback on, so from then on the rating flow
     * decides when it runs. "No" marks the user as not ranked and then falls through. "Later"
     * (neutral) reaches default and only runs callback.
     */
    private static void handleReviewClick(Activity activity, Callback callback, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                showRateDialog(activity, callback);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                GameSettings.getInstance(activity.getApplicationContext()).setNotRanked(activity.getApplicationContext(), true);
                // falls through to continue with the callback
            default:
                callback.run();
                break;
        }
    }

    /**
     * No-op continuation for the thanks dialog opened from showRatingDialog, which has no caller
     * callback to resume.
     */
    private static void emptyAction() {
    }

    /**
     * No-op continuation for the feedback dialog opened from showRatingDialog.
     */
    private static void emptyCallback() {
    }

    /**
     * Handles showRatingDialog, where neutral is "don't ask again" and negative is "ask me later".
     * Rate sends five stars to the store and the thanks dialog, and any lower score to the
     * feedback dialog. It then logs the score and sets both the settings-rated and the ranked
     * flags. "Ask me later" does nothing, and "don't ask again" sets not-ranked.
     */
    private static void handleRatingDialogClick(AppCompatRatingBar ratingBar, Activity activity, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The cast truncates, so 4.5 stars becomes 4 and only a full five stars reaches
                // the store.
                int rate = (int) ratingBar.getRating();
                if (rate == 5) {
                    openStorePage(activity);
                    showRateThanksDialog(activity, () -> emptyAction());
                } else {
                    showFeedbackDialog(activity, () -> emptyCallback());
                }
                ErrorLogger.logRating(FirebaseAnalytics.getInstance(activity.getApplicationContext()), rate);
                GameSettings.getInstance(activity.getApplicationContext()).setSettingsRated(true, activity.getApplicationContext());
                GameSettings.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                GameSettings.getInstance(activity.getApplicationContext()).setNotRanked(activity.getApplicationContext(), true);
                break;
        }
    }

    /**
     * Runs from the show listener, once the dialog's buttons exist, so Rate starts disabled until
     * the rating bar changes.
     */
    private static void disablePositiveButton(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Any change to the bar enables Rate; the new rating value is not checked. The method returns
     * early when activity is null.
     */
    private static void updateRatingButton(Activity activity, AlertDialog alertDialog, RatingBar ratingBar, float rating, boolean fromUser) {
        if (activity == null) return;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Only "yes" runs callback; cancel just closes.
     */
    private static void handleResetClick(Callback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) callback.run();
    }

    /**
     * "Try again" runs callback to retry. "Close", or any other id, calls onBackPressed to leave
     * the screen.
     */
    private static void handleLoadErrorClick(Callback callback, Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) callback.run();
        else activity.onBackPressed();
    }

    /**
     * Completion handler for requestReviewFlow. On failure it logs the exception and stores null,
     * so a later showInAppReview only runs its callback and requestReviewIfEligible may request
     * again.
     */
    private static void storeReviewInfo(Task task) {
        ReviewInfo info = null;

        if (task.isSuccessful()) {
            info = (ReviewInfo) task.getResult();
        } else {
            ErrorLogger.logException(task.getException());
        }
        reviewInfo = info;
    }

    /**
     * Same role as disablePositiveButton for the rank dialog opened by requestReview: Rate stays
     * off until a rating is picked.
     */
    private static void disableAskPositiveButton(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Enables Rate in the rank dialog on any rating change; returns early when activity is null.
     */
    private static void updateAskRatingButton(Activity activity, AlertDialog alertDialog, RatingBar ratingBar, float rating, boolean fromUser) {
        if (activity == null) return;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Handles showRankDialogWithLater and carries the caller's callback. Rate sends five stars to
     * the store and the thanks dialog, and any lower score to the feedback dialog, with callback
     * going along in both cases. "Ask me later" (negative) runs callback at once. "Don't ask
     * again" (neutral) sets not-ranked, then marks feedback given and opens the thanks dialog
     * through setReviewedAndThanks.
     */
    private static void handleRankAskClick(AppCompatRatingBar ratingBar, Activity activity, Callback callback, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                int rate = (int) ratingBar.getRating();
                if (rate == 5) {
                    openStorePage(activity);
                    showRateThanksDialog(activity, callback);
                } else {
                    showFeedbackDialog(activity, callback);
                }
                ErrorLogger.logRating(FirebaseAnalytics.getInstance(activity.getApplicationContext()), rate);
                GameSettings.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
                break;
            case DialogInterface.BUTTON_NEGATIVE:

                callback.run();
                break;
            default:

                GameSettings.getInstance(activity.getApplicationContext()).setNotRanked(activity.getApplicationContext(), true);
                setReviewedAndThanks(activity, callback, true);
                break;
        }
    }

    /**
     * Runs callback once the launch task completes, whether it succeeded or failed; the task
     * itself is ignored.
     */
    private static void runCallbackAfterReview(Callback callback, Task task) {
        callback.run();
    }

    /**
     * Only Rate reaches this handler, since the rate-only dialog has no other button. It uses the
     * same five-star split as the other rating handlers. It sets ranked but, unlike
     * handleRatingDialogClick, not settings-rated.
     */
    private static void handleRateOnlyClick(AppCompatRatingBar ratingBar, Activity activity, Callback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            int rate = (int) ratingBar.getRating();
            if (rate == 5) {
                openStorePage(activity);
                showRateThanksDialog(activity, callback);
            } else {
                showFeedbackDialog(activity, callback);
            }
            ErrorLogger.logRating(FirebaseAnalytics.getInstance(activity.getApplicationContext()), rate);

            GameSettings.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
        }
    }

    /**
     * Keeps the single Rate button disabled until the user touches the rating bar.
     */
    private static void disableRateOnlyButton(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Re-enables Rate on any rating change; returns early when activity is null.
     */
    private static void updateRateOnlyButton(Activity activity, AlertDialog alertDialog, RatingBar ratingBar, float rating, boolean fromUser) {
        if (activity == null) return;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * "Yes" runs callback; "no" only closes the dialog.
     */
    private static void handleDownloadMoreClick(Callback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.run();
        }
    }

    /**
     * "Play" (positive) runs callback; "cancel" (neutral) closes without running it.
     */
    private static void handleThanksClick(Callback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.run();
        }
    }

    /**
     * "Play" runs callback; "cancel" (negative) and "OK" (neutral) only close the dialog.
     */
    private static void handleRateThanksClick(Callback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.run();
        }
    }

    /**
     * Only positive sends the feedback email, but every button then opens the thanks dialog, which
     * carries callback onward.
     */
    private static void handleEmailFeedbackClick(Activity activity, Callback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) AppUtils.sendFeedbackEmail(activity);
        showThanksDialog(activity, callback);
    }

    /**
     * Prefetches review info for a later showInAppReview. The conditions are checked in the
     * opposite order to requestReview: tryRecordLevelAsked first, shouldRequestReview only when
     * it is false.
     */
    public static void requestReviewIfEligible(Activity activity, int mLevel) {
        // Prefetching only serves the in-app branch of requestReview, so nothing is requested when
        // that flag is off.
        boolean reviewInApp = FirebaseRemoteConfig.getInstance().getBoolean(AdConfigKeys.reviewInApp);

        if (!reviewInApp) return;

        // Below Lollipop nothing is prefetched, so showInAppReview there only runs its callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        if (reviewInfo != null) return;
        // Either check passing starts a prefetch; the result is not needed until showInAppReview
        // runs.
        if (GameSettings.tryRecordLevelAsked(activity.getApplicationContext(), mLevel) || GameSettings.shouldRequestReview(activity.getApplicationContext(), mLevel)) {
            // A new manager replaces any earlier one each time a prefetch starts.
            reviewManager = ReviewManagerFactory.create(activity);
            Task request = reviewManager.requestReviewFlow();
            // The result arrives later. A showInAppReview call before then finds reviewInfo null
            // and only runs its callback.
            request.addOnCompleteListener(task -> storeReviewInfo(task));
        }
    }

    /**
     * Star-rating dialog with Rate, "don't ask again" (neutral) and "ask me later" (negative), all
     * routed to handleRankAskClick. It is cancelable, and a back-press dismissal triggers no
     * button listener, so callback does not run then. If building or showing throws, the exception
     * is logged and callback does not run.
     */
    public static void showRankDialogWithLater(Activity activity, Callback callback) {
        try {
            String title = activity.getResources().getString(R.string.levels_ask_rate_title);
            String ratePositiveButton = activity.getResources().getString(R.string.button_rate);
            String rateLater = activity.getResources().getString(R.string.button_ask_me_later);
            String rateNegativeButton = activity.getResources().getString(R.string.button_dont_ask_again);

            // attachToRoot is false, so the parent only supplies layout parameters and setView
            // hosts the view in the dialog.
            View rateMessageView = activity.getLayoutInflater().inflate(R.layout.rank_view, activity.findViewById(R.id.activity_levels), false);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            AppCompatRatingBar ratingBar = rateMessageView.findViewById(R.id.rank_message_ratingBar);

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleRankAskClick(ratingBar, activity, callback, dialog, which);

            builder.setTitle(title)
                    .setView(rateMessageView)
                    .setPositiveButton(ratePositiveButton, dialogClickListener)
                    .setNeutralButton(rateNegativeButton, dialogClickListener)
                    .setNegativeButton(rateLater, dialogClickListener)
                    .setCancelable(true);

            final AlertDialog alertDialog = builder.create();
            // The show listener is set before show() so that Rate is disabled the moment the
            // buttons exist.
            alertDialog.setOnShowListener(dialog -> disableAskPositiveButton(dialog));
            // The listener captures alertDialog, which is why the dialog is created before this
            // line.
            ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> updateAskRatingButton(activity, alertDialog, ratingBar1, rating, fromUser));
            alertDialog.show();
        }catch (Exception e){
            ErrorLogger.logException(e);
            Log.e("review: ", "error trying review");
        }
    }

    /**
     * All three GameSettings flags are set and the store-review event is logged before the launch.
     * They stay set even when no app handles the market URI and the error dialog is shown instead.
     */
    public static void openStorePage(Activity activity) {

        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        GameSettings.getInstance(activity.getApplicationContext()).setGooglePlayReviewed(true, activity.getApplicationContext());
        GameSettings.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
        GameSettings.getInstance(activity.getApplicationContext()).setRanked(true, activity.getApplicationContext());
        ErrorLogger.logStoreReview(FirebaseAnalytics.getInstance(activity.getApplicationContext()), GameSettings.getInstance(activity.getApplicationContext()).getGamesPlayed(activity.getApplicationContext()));

        try {
            activity.startActivity(goToMarket);

        } catch (Exception e) {

            ErrorsController.showReviewError(activity);
            ErrorLogger.logException(e);
            Log.e("reviewGooglePlay: ", "error trying review");
        }
    }

    /**
     * Launches the Play in-app review only after a successful prefetch; otherwise callback runs
     * immediately. In the launch case callback runs when the flow's task completes, whatever its
     * outcome.
     */
    public static void showInAppReview(Activity activity, Callback callback) {

        if (reviewManager != null && reviewInfo != null) {
            Task flow = reviewManager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(task -> runCallbackAfterReview(callback, task));
        } else {
            callback.run();
        }
    }

    /**
     * Rate-only star dialog, reached from "yes" in showReviewDialog. It is cancelable, and a
     * back-press dismissal runs no handler, so callback does not run then.
     */
    public static void showRateDialog(Activity activity, Callback callback) {
        try {
            String title = activity.getResources().getString(R.string.levels_ask_rate_title);
            String ratePositiveButton = activity.getResources().getString(R.string.button_rate);

            View rateMessageView = activity.getLayoutInflater().inflate(R.layout.rank_view, activity.findViewById(R.id.activity_levels), false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            AppCompatRatingBar ratingBar = rateMessageView.findViewById(R.id.rank_message_ratingBar);

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleRateOnlyClick(ratingBar, activity, callback, dialog, which);

            builder.setTitle(title)
                    .setView(rateMessageView)
                    .setPositiveButton(ratePositiveButton, dialogClickListener)
                    .setCancelable(true);

            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialog -> disableRateOnlyButton(dialog));
            ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> updateRateOnlyButton(activity, alertDialog, ratingBar1, rating, fromUser));
            alertDialog.show();
        }catch (Exception e){
            ErrorLogger.logException(e);
            Log.e("review: ", "error trying review");
        }
    }

    /**
     * "Yes" runs callback; "no" closes.
     */
    public static void showDownloadMoreDialog(Activity activity, Callback callback) {
        showDialog(activity, null, activity.getResources().getString(R.string.levels_download_more_levels), activity.getResources().getString(R.string.button_yes), activity.getResources().getString(R.string.button_no), null, (dialog, which) -> handleDownloadMoreClick(callback, dialog, which));
    }

    /**
     * Offers "play" as positive and "cancel" as neutral; there is no negative button.
     */
    private static void showThanksDialog(Activity activity, Callback callback) {
        showDialog(activity, activity.getResources().getString(R.string.levels_ask_thanks_title), activity.getString(R.string.levels_ask_thanks_message), activity.getResources().getString(R.string.button_play), null, activity.getResources().getString(R.string.button_cancel), (dialog, which) -> handleThanksClick(callback, dialog, which));
    }

    /**
     * Stores gettingReview as the feedback-given flag before opening the thanks dialog; its only
     * caller here passes true.
     */
    private static void setReviewedAndThanks(Activity activity, Callback callback, boolean gettingReview) {
        GameSettings.getInstance(activity.getApplicationContext()).setFeedbackGiven(gettingReview, activity.getApplicationContext());
        showThanksDialog(activity, callback);
    }

    /**
     * Marks feedback given and logs the thanks event before the dialog opens, so both happen even
     * if showing fails.
     */
    private static void showRateThanksDialog(Activity activity, Callback callback) {
        GameSettings.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
        ErrorLogger.logRateThanks(FirebaseAnalytics.getInstance(activity.getApplicationContext()));
        showDialog(activity, activity.getResources().getString(R.string.levels_ask_thanks_title), activity.getString(R.string.levels_ask_thanks_rate), activity.getResources().getString(R.string.button_play), activity.getResources().getString(R.string.button_cancel), activity.getResources().getString(R.string.button_ok), (dialog, which) -> handleRateThanksClick(callback, dialog, which));
    }

    /**
     * Tries the Play Store app's developer page first and falls back to the web page if that
     * launch throws. If both fail, it shows a generic error. Feedback is marked given before
     * either attempt.
     */
    public static void openDeveloperPage(Activity activity) {
        GameSettings.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
        // Stays true only when the market launch threw, which is what triggers the web fallback.
        boolean marketFailed = true;
        Uri uri = Uri.parse("market://developer?id=ExampleDeveloper");
        Intent viewDeveloperMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(viewDeveloperMarket);
            marketFailed = false;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("viewDeveloperMarket: ", "error showing market");
        }

        if (marketFailed) {

            Uri uriUrl = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
            Intent viewDeveloper = new Intent(Intent.ACTION_VIEW, uriUrl);
            try {
                activity.startActivity(viewDeveloper);
            }catch (Exception e){
                ErrorLogger.logException(e);
                Log.e("viewDeveloperMarket: ", "error showing market flagged");
                ErrorsController.showGenericError(activity.getApplicationContext());
            }
        }
    }

    /**
     * Maps a license code to its Creative Commons or Unsplash page; "25" and "2.5", for example,
     * both give the 2.5 page. Any unmatched string keeps the generic attribution page. license
     * must be non-null, because a switch on a null String throws NullPointerException before the
     * try is reached.
     */
    public static void openLicense(Activity activity, String license) {

        String licenseSite = "https://creativecommons.org/licenses/by/";

        // Matching is case-sensitive, which is why both spellings of unsplash are listed.
        switch (license) {
            case "1":
            case "1.0":
                licenseSite = "https://creativecommons.org/licenses/by/1.0/";
                break;
            case "2":
            case "2.0":
                licenseSite = "https://creativecommons.org/licenses/by/2.0/";
                break;
            case "25":
            case "2.5":
                licenseSite = "https://creativecommons.org/licenses/by/2.5/";
                break;
            case "3":
            case "3.0":
                licenseSite = "https://creativecommons.org/licenses/by/3.0/";
                break;
            case "4":
            case "4.0":
                licenseSite = "https://creativecommons.org/licenses/by/4.0/";
                break;
            case "unsplash":
                licenseSite = "https://unsplash.com/license";
                break;
            case "Unsplash":
                licenseSite = "https://unsplash.com/license";
                break;
        }

        Uri uri = Uri.parse(licenseSite);
        Intent viewLicense = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(viewLicense);
        } catch (Exception e) {
            ErrorsController.showLicenseError(activity);
            ErrorLogger.logException(e);
            Log.e("viewLicense: ", "error showing lic");
        }
    }

    /**
     * The picture string is parsed as a URI exactly as given; a failed launch shows the license
     * error dialog.
     */
    public static void openPicture(Activity activity, String picture) {
        Uri uri = Uri.parse(picture);
        Intent viewPicture = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(viewPicture);

        } catch (Exception e) {
            ErrorsController.showLicenseError(activity);
            ErrorLogger.logException(e);
            Log.e("viewPicture: ", "error showing pic");
        }
    }

    /**
     * Feedback is marked given as soon as this dialog opens, before the user presses any button.
     */
    private static void showFeedbackDialog(Activity activity, Callback callback) {
        GameSettings.getInstance(activity.getApplicationContext()).setFeedbackGiven(true, activity.getApplicationContext());
        String title = activity.getResources().getString(R.string.levels_ask_do_like_title);
        String positiveButton = activity.getString(R.string.levels_ask_write);
        String neutralButton = activity.getResources().getString(R.string.levels_ask_email);
        String negativeButton = activity.getResources().getString(R.string.button_later);
        // By argument position, the write text becomes the message, the email text the positive
        // button, "no" the negative button and "later" the neutral button; only the positive one
        // sends email.
        showDialog(activity, title, positiveButton, neutralButton, activity.getResources().getString(R.string.button_no), negativeButton, (dialog, which) -> handleEmailFeedbackClick(activity, callback, dialog, which));
    }

    /**
     * Has no callback: "yes" opens the developer page and "no" only closes the dialog.
     */
    public static void showAllLevelsPlayedDialog(Activity activity) {
        showDialog(activity, activity.getResources().getString(R.string.levels_all_levels_played_title), activity.getResources().getString(R.string.levels_all_levels_played_message), activity.getResources().getString(R.string.button_yes), activity.getResources().getString(R.string.button_no), null, (dialog, which) -> handleAllPlayedClick(activity, dialog, which));
    }

    /**
     * Yes/no/later dialog handled by handleReviewClick; "yes" leads on to the rate-only dialog.
     */
    public static void showReviewDialog(Activity activity, Callback callback) {
        String title = activity.getResources().getString(R.string.levels_ask_review_title);
        String message = activity.getResources().getString(R.string.levels_ask_review_message);
        String positiveButton = activity.getResources().getString(R.string.button_yes);
        String negativeButton = activity.getResources().getString(R.string.button_no);
        String neutralButton = activity.getResources().getString(R.string.button_later);

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleReviewClick(activity, callback, dialog, which);

        // The event is logged before showDialog, so it is counted even if the dialog then fails to
        // show.
        ErrorLogger.logReviewAsked(FirebaseAnalytics.getInstance(activity.getApplicationContext()), GameSettings.getInstance(activity.getApplicationContext()).getGamesPlayed(activity.getApplicationContext()));

        showDialog(activity, title, message, positiveButton, negativeButton, neutralButton, dialogClickListener);
    }

    /**
     * Standalone rating dialog with no caller continuation, so its follow-up dialogs get no-op
     * callbacks. It is not cancelable, so one of its three buttons must be pressed. Rate stays
     * disabled until the bar changes.
     */
    public static void showRatingDialog(Activity activity) {
        try
        {
            String title = activity.getResources().getString(R.string.levels_ask_rate_title);
            String ratePositiveButton = activity.getResources().getString(R.string.button_rate);
            String rateLater = activity.getResources().getString(R.string.button_ask_me_later);
            String rateNegativeButton = activity.getResources().getString(R.string.button_dont_ask_again);

            View rateMessageView = activity.getLayoutInflater().inflate(R.layout.rank_view, activity.findViewById(R.id.activity_levels), false);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            AppCompatRatingBar ratingBar = rateMessageView.findViewById(R.id.rank_message_ratingBar);

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleRatingDialogClick(ratingBar, activity, dialog, which);

            builder.setTitle(title)
                    .setView(rateMessageView)
                    .setPositiveButton(ratePositiveButton, dialogClickListener)
                    .setNeutralButton(rateNegativeButton, dialogClickListener)
                    .setNegativeButton(rateLater, dialogClickListener)
                    .setCancelable(false);

            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialog -> disablePositiveButton(dialog));
            ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> updateRatingButton(activity, alertDialog, ratingBar1, rating, fromUser));
            alertDialog.show();
        }catch (Exception e){
            ErrorLogger.logException(e);
            Log.e("review: ", "error trying review");
        }
    }

    /**
     * Only "yes" runs callback.
     */
    public static void showResetLevelDialog(Activity activity, Callback callback) {
        showDialog(activity, activity.getResources().getString(R.string.levels_reset_level_title), activity.getResources().getString(R.string.levels_reset_level_message), activity.getResources().getString(R.string.button_yes), activity.getResources().getString(R.string.button_cancel), null, (dialog, which) -> handleResetClick(callback, dialog, which));
    }

    /**
     * "Try again" reruns callback, and "close" backs out of the activity.
     */
    public static void showLoadErrorDialog(Activity activity, Callback callback) {

        showDialog(activity, activity.getResources().getString(R.string.error_generic), activity.getString(R.string.error_loading_all_levels), activity.getResources().getString(R.string.button_try_again), activity.getResources().getString(R.string.button_close), null, (dialog, which) -> handleLoadErrorClick(callback, activity, dialog, which));
    }

}
