/*
 * Manages a house ad read from a remote JSON config. loadCyteVio fetches the config with blocking
 * network I/O, stops if the advertised app is already installed, and when the config's version
 * differs from the stored one saves the JSON to the private file dialog.txt and downloads the icon
 * and header images into imageDir. readCachedJson reads that file back, so it only returns data
 * after a successful loadCyteVio. buildAdDialog turns such JSON into an AlertDialog, loading
 * images from their URLs. Its close, CTA, dismiss and cancel handlers end in GameScreen.loadLevel.
 */
package cytevio;

import app.screens.GameFragment.LoadReason;

import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.InterstitialAds.InterstitialHost;
import com.welnora.findthedifferences.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import game.screen.GameScreen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import logging.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CyteVio {

    /**
     * Every failure is logged and ends the method early. A failed fetch, parse or install check
     * therefore leaves the stored version, dialog.txt and the images untouched.
     */
    public static void loadCyteVio(final Context context) {

        // The system property cytevio.url, when set, replaces the default address.
        String address = System.getProperty("cytevio.url", "https://cdn.example/cyteVio/3.json");
        JSONObject json = null;
        URLConnection urlConnection;
        try {
            // A malformed address or a failed openConnection logs the error and returns before any
            // stream is read.
            URL url = new URL(address);
            urlConnection = url.openConnection();
            // Only the connect step is limited to 1000 ms. No read timeout is set, so reading the
            // body can block longer.
            urlConnection.setConnectTimeout(1000);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            e.printStackTrace();
            return;
        }

        // Try-with-resources closes the stream on every path. A non-JSON body ends in the
        // JSONException branch, and a network error ends in the IOException branch.
        try (InputStream in = urlConnection.getInputStream()) {
            String output = AppUtils.readStream(in);
            json = new JSONObject(output);
        } catch (JSONException e) {
            ErrorLogger.logException(e);
            Log.e("configureAdsHouse: ", "input or output error");
            return;

        } catch (IOException e) {
            ErrorLogger.logException(e);
            Log.e("configureAdsHouse: ", "input or output error");
            return;
        }

        // Hide house ads when the advertised app is already installed
        try {
            String uri = getAppUri(json);
            String[] arr = uri.split("=");
            if (AppUtils.isAppInstalled(context.getApplicationContext(), arr[1])) {
                // When the package is installed, ads are marked hidden and the method returns
                // without comparing versions or caching anything.
                GameSettings.getInstance(context.getApplicationContext()).setAdsHidden(context, true);
                return;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            ErrorLogger.logException(e);
            Log.e("configureAds: ", "ArrayIndexOutOfBoundsException");
            return;
        }

        // optString returns "" for a missing version key, so such a config is compared and stored
        // as "".
        String addv = json.optString("version");

        // Caching runs only on a version change. A config with the same version rewrites neither
        // dialog.txt nor the images.
        if (!addv.equals(GameSettings.getInstance(context).getHouseAdVersion(context))) {

            // JSONObject.toString with no indent yields a single line, which readCachedJson relies
            // on when it joins lines without separators.
            String text = json.toString();

            // The new version is recorded before the write. If the write fails, a later call with
            // the same version still skips this block.
            GameSettings.getInstance(context).setHouseAdVersion(context.getApplicationContext(), addv);
            OutputStreamWriter outputStreamWriter = null;
            try {
                // MODE_PRIVATE replaces any earlier dialog.txt rather than appending.
                outputStreamWriter = new OutputStreamWriter(context.openFileOutput("dialog.txt", Context.MODE_PRIVATE));
                outputStreamWriter.write(text);
            } catch (IOException e) {
                ErrorLogger.logException(e);
                Log.e("configureAds", "File write failed: " + e.toString());
            } finally {
                // The writer is null only if openFileOutput threw, so flush and close run only for
                // an opened file.
                try {
                    if(outputStreamWriter != null) {
                        outputStreamWriter.flush();
                        outputStreamWriter.close();
                    }
                } catch (Exception e2) {
                    ErrorLogger.logException(e2);
                    Log.e("configureAds", "File write failed: closing " + e2.toString());
                }
            }

            // These sizes go to SimpleTarget, so Glide decodes both images against a 256x256
            // target rather than against a view.
            int sizeH = 256;
            int sizeW = 256;

            String iconName = json.optString("app_icon");
            String headerImage = json.optString("app_header_image");

            // Glide loads asynchronously. loadCyteVio returns before either image is saved, and
            // the icon and header downloads succeed or fail independently.
            Glide.with(context)
                    .asBitmap()
                    .load(iconName)
                    .into(new SimpleTarget<Bitmap>(sizeW, sizeH) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            try {
                                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                                // getDir creates the private imageDir directory when it does not
                                // yet exist.
                                File directory = cw.getDir("imageDir", ContextWrapper.MODE_PRIVATE);
                                File path = new File(directory, "icon.png");
                                Log.d("path", path.toString());
                                FileOutputStream fos = null;
                                try {
                                    // append=false overwrites the previous icon.png. PNG is
                                    // lossless, so the quality value 100 has no effect on the
                                    // output.
                                    fos = new FileOutputStream(path, false);
                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    ErrorLogger.logException(e);
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                                Log.e("configureAds", "On resource ready file write failed: " + e.toString());
                            }

                        }
                    });

            // The header request mirrors the icon request, except that it writes header.png.
            Glide.with(context)
                    .asBitmap()
                    .load(headerImage)
                    .into(new SimpleTarget<Bitmap>(sizeW, sizeH) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            try {
                                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                                File directory = cw.getDir("imageDir", ContextWrapper.MODE_PRIVATE);
                                File path = new File(directory, "header.png");
                                Log.d("path", path.toString());
                                FileOutputStream fos = null;
                                try {
                                    // The previous header.png is overwritten in full on each
                                    // successful download.
                                    fos = new FileOutputStream(path, false);
                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    ErrorLogger.logException(e);
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                                Log.e("configureAds", "On resource ready file write failed: " + e.toString());
                            }
                        }
                    });

        }

    }

    /**
     * The JSON needs the app_* keys. app_rating must parse as a float, because a missing key gives
     * "" and parseFloat throws NumberFormatException to the caller. Returns null when the dialog
     * window cannot be styled. Images are fetched from their URLs, not from the files loadCyteVio
     * saved.
     */
    public static AlertDialog buildAdDialog(final InterstitialHost host, final GameScreen gs, JSONObject json, final LoadReason reason) {

        String iconName = json.optString("app_icon");
        String headerImage = json.optString("app_header_image");
        final String appUri = getAppUri(json);
        String appTitle = json.optString("app_title");
        String desc = getAppDesc(json);
        String ctaText = json.optString("app_cta_text");
        String ratingStr = json.optString("app_rating");
        float rating = Float.parseFloat(ratingStr);
        String price = json.optString("app_price");

        // A null root is passed because the AlertDialog supplies the parent once setView is
        // called.
        @SuppressLint("InflateParams") final View adDialog = View.inflate(host.getActivity(), R.layout.game_ads_house_dialog_layout, null);
        final AppCompatImageView ivAppIcon = adDialog.findViewById(R.id.cyteVio_app_icon);
        final AppCompatImageView ivHeaderImage = adDialog.findViewById(R.id.cyteVio_header_image);
        final AppCompatButton btnCta = adDialog.findViewById(R.id.cyteVio_cta);
        ((GradientDrawable) btnCta.getBackground()).setCornerRadius(25f);
        final AppCompatTextView tvTitle = adDialog.findViewById(R.id.cyteVio_title);
        final AppCompatTextView tvDesc = adDialog.findViewById(R.id.cyteVio_description);
        final AppCompatRatingBar ratingBar = adDialog.findViewById(R.id.cyteVio_rating);
        final AppCompatTextView tvPrice = adDialog.findViewById(R.id.cyteVio_price);

        // With no disk cache, every build of the dialog fetches the images again unless Glide's
        // memory cache holds them.
        DiskCacheStrategy cacheStrategy = DiskCacheStrategy.NONE;
        
        // The raw RequestBuilder type loses the generic return type, so the diskCacheStrategy
        // result is cast back before into().
        RequestBuilder glideRequest = Glide.with(host.getActivity())
                .load(iconName)
                .fitCenter()
                .placeholder(R.drawable.ic_image_white)
                .error(R.drawable.ic_icon_broken_image);
        ((RequestBuilder) glideRequest.diskCacheStrategy(cacheStrategy)).into(ivAppIcon);

        // The header image is shown and requested only in portrait. In landscape it is hidden and
        // no request is made.
        if(host.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ivHeaderImage.setVisibility(View.VISIBLE);
            glideRequest = Glide.with(host.getActivity())
                    .load(headerImage)
                    .fitCenter()
                    .placeholder(R.drawable.ic_broken_image_white_24dp)
                    .error(R.drawable.ic_broken_image_white_24dp);
            ((RequestBuilder) glideRequest.diskCacheStrategy(cacheStrategy)).into(ivHeaderImage);
        } else {
            ivHeaderImage.setVisibility(View.GONE);
        }

        tvTitle.setText(appTitle);
        btnCta.setText(ctaText);
        tvDesc.setText(desc);
        ratingBar.setRating(rating);
        // A missing app_price key shows as "Price: ".
        tvPrice.setText(String.format("Price: %s", price));

        final AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());

        builder.setView(adDialog);
        final AlertDialog alertDialog = builder.create();

        try {
            // getWindow can return null. The resulting NullPointerException is caught and null is
            // returned, so callers must handle a null dialog. The transparent window lets the
            // layout's own background show.
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("getAdAlertDialog: ", "could not set background img saraza");
            return null;
        }

        // The listeners live as long as the dialog, so the dialog and the host are reached through
        // weak references. gs and reason are still captured strongly.
        final WeakReference<AlertDialog> dialogRef = new WeakReference<>(alertDialog);
        final WeakReference<InterstitialHost> hostRef = new WeakReference<>(host);

        btnCta.setOnClickListener(v ->
        {
            onCtaClicked(dialogRef, hostRef, appUri, gs, reason, v);
        });

        final AppCompatImageView ivCloseIcon = adDialog.findViewById(R.id.cyteVio_close_icon);
        ivCloseIcon.setOnClickListener(v ->
        {
            onCloseClicked(dialogRef, v);
        });
        // A cancel is also followed by a dismiss, and a CTA click dismisses too. So
        // loadLevel can run more than once for one dialog.
        alertDialog.setOnDismissListener(dialog ->
        {
            onDismissed(hostRef, gs, reason, dialog);
        });

        alertDialog.setOnCancelListener(dialog ->
        {
            onCancelled(hostRef, gs, reason, dialog);
        });

        return alertDialog;

    }

    /**
     * Returns "" when app_uri is absent. loadCyteVio then fails its split and returns.
     */
    public static String getAppUri(JSONObject jsonObject) {
        return jsonObject.optString("app_uri");
    }

    public static String getAppDesc(JSONObject jsonObject) {
        return jsonObject.optString("app_desc");
    }

    /**
     * Returns the config last written by loadCyteVio. Returns null when the file is absent,
     * unreadable or not valid JSON.
     */
    public static JSONObject readCachedJson(final Context context) {

        String config = null;
        // Set by either catch, so a partial read is never parsed.
        boolean fileError = false;
        try {
            // A missing file makes openFileInput throw FileNotFoundException, which is handled
            // below.
            InputStream inputStream = context.openFileInput("dialog.txt");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without newlines; this matches the single-line form written by
                // loadCyteVio.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                // config becomes non-null only after the whole file has been read.
                config = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            ErrorLogger.logException(e);
            Log.e("getJsonObject", "file not def_found: " + e.toString());
            fileError = true;
        } catch (IOException e) {
            ErrorLogger.logException(e);
            Log.e("getJsonObject", "can not read file: " + e.toString());
            fileError = true;
        }

        if (config != null && !fileError) {
            JSONObject jsonObject = null;
            try {
                // A config that is not valid JSON is logged and falls through to the null return.
                jsonObject = new JSONObject(config);
                return jsonObject;
            } catch (JSONException e) {
                ErrorLogger.logException(e);
                e.printStackTrace();

            }
        }

        return null;
    }

    /**
     * dismiss() fires the dismiss listener, which itself calls loadLevel when the host is still
     * reachable. After dismissing, this opens appUri with a VIEW intent and then calls loadLevel
     * again.
     */
    private static void onCtaClicked(WeakReference<AlertDialog> dialogRef,
                              WeakReference<InterstitialHost> hostRef,
                              String appUri,
                              GameScreen gs,
                              LoadReason reason,
                              View v) {

        AlertDialog dialog = dialogRef.get();
        if (dialog != null) dialog.dismiss();
        hostRef.get().getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(appUri)));

        gs.loadLevel(reason);
    }

    /**
     * Only dismisses the dialog. The level load then comes from the dismiss listener.
     */
    private static void onCloseClicked(WeakReference<AlertDialog> dialogRef, View v) {
        final AlertDialog dialog = dialogRef.get();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Skips loadLevel once the host has been garbage collected, so no level loads for a host that
     * is gone.
     */
    private static void onDismissed(WeakReference<InterstitialHost> hostRef, GameScreen gs, LoadReason reason, DialogInterface dialog) {

        final InterstitialHost host = hostRef.get();
        if (host == null) return;
        gs.loadLevel(reason);
    }

    /**
     * Runs on a back press or an outside touch. The dismiss listener fires afterwards as well.
     */
    private static void onCancelled(WeakReference<InterstitialHost> hostRef, GameScreen gs, LoadReason reason, DialogInterface dialog) {
        InterstitialHost host = hostRef.get();
        if (host == null) return;
        gs.loadLevel(reason);
    }

}
