/*
 * Loads, lays out, zooms and pans the two pictures of a find-the-differences round and marks found
 * differences. loadImages decodes images A and B with blocking Glide calls, draws B over a copy of
 * A to form the altered picture, gives the pair to the two views at random, measures the layout
 * and hands the result to setLoadedImages on the UI thread. Both containers share one zoomScale,
 * panX and panY; clampPan keeps these in range and applyTransforms writes the same scale and
 * horizontal offset to both. ZoomAnimator and FlingAnimator change that state once per animation
 * frame, and cleanUp drops the views and references, ending the board's use.
 */
package com.welnora.findthedifferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import app.adapters.DifferenceViews;
import app.adapters.LevelFiles;
import app.adapters.PointCluster;
import debug.DebugFlags;
import download.levels.LevelPackDownloader;
import app.screens.GameFragment;
import logging.ErrorLogger;
import game.screen.GameScreen;
import app.util.AppUtils;
import app.util.DebugMenu;
import app.util.ScreenMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.welnora.findthedifferences.viewCustom.DifferenceImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import me.drakeet.support.toast.ToastCompat;

public class GameBoard {

    /**
     * Outline stroke width in pixels. It is static, so the value from the latest measurement is
     * shared by every board; each calculateValues method sets it to round(xdpi / 160 * 3), so a
     * 400 dpi screen gives round(7.5) = 8.
     */
    public static int strokeWidthPx;
    /**
     * Height of the bar below the pictures, 48 dp once calculateValuesFromFragment or
     * calculateValuesFromScreen runs; hitTestTarget reads it for portrait touches outside both
     * frames.
     */
    public static int barHeightPx = 0;
    /**
     * Thickness of the separator between the pictures. In landscape the separator stands upright,
     * so the measured methods read its width rather than its height.
     */
    public static int separatorHeightPx = 0;

    /**
     * Configuration orientation captured by the last measurement; it selects the margin rules in
     * clampPan and isTouchInsideFrame and the fallback in hitTestTarget.
     */
    private int orientation;
    /**
     * Held weakly so a pending layout listener or posted runnable does not keep the screen alive;
     * cleanUp clears and nulls it, which callers check before use.
     */
    private WeakReference<GameScreen> gameScreenRef;

    /**
     * loadImages passes it to calculateValuesFromView, and showBoard makes it visible.
     */
    private ConstraintLayout boardLayout;
    /**
     * The two picture views; for each round loadImages decides by chance which of them receives
     * the plain image A and which the composite.
     */
    private DifferenceImageView firstImageView;
    private DifferenceImageView secondImageView;

    public StickerPremark firstSticker;
    /**
     * The sticker used by resolvePickPoint to confirm a tap; applyTransforms hides it on every
     * zoom or pan, since it would not follow the moving picture.
     */
    public StickerPremark secondSticker;
    RemarkEffect remarkEffect;
    MissStickerAnimator missStickerAnimator;

    /**
     * One DifferenceViews per found region, pairing the star added to each container with its
     * region so clearFoundMarkers can remove both.
     */
    private ArrayList<DifferenceViews> foundMarkers;

    /**
     * Touch areas of the two pictures; isTouchInsideFrame reads their position and size, and
     * updateFocusPoint reads their screen location.
     */
    private FrameLayout firstFrame;
    private FrameLayout secondFrame;

    /**
     * Scaled and translated by applyTransforms; setLoadedImages sizes each to the image's pixel
     * dimensions, so children such as the found stars are positioned in image pixels.
     */
    public FrameLayout firstContainer;
    public FrameLayout secondContainer;

    /**
     * Pixel size of the level image, taken from fixWidth and fixHeight; it stays 0 until a
     * calculateValues method runs, which addFoundMarker checks for.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Size of one picture on screen at 1x, fitted inside the container with the image's aspect
     * ratio kept.
     */
    public int fitWidth = 0;
    public int fitHeight = 0;

    /**
     * Picture size at the current zoom and the part of it that fits in the container, refreshed by
     * clampPan.
     */
    private float scaledWidth;
    private float scaledHeight;
    private float visibleWidth;
    private float visibleHeight;
    /**
     * Offset of the zoomed picture inside its container, kept by clampPan between visible size
     * minus scaled size and 0, so it is never positive.
     */
    private float panX = 0;
    private float panY = 0;
    /**
     * Empty space that centers a picture smaller than its container; marginFirstY and
     * marginSecondY differ only in portrait, where the two pictures are pushed toward the
     * separator.
     */
    private float marginX = 0;
    private float marginFirstY = 0;
    private float marginSecondY = 0;
    /**
     * Point under the finger as a fraction of the image, 0 to 1 on each axis; clampPan shifts the
     * pan by it when zoom changes so that point stays put.
     */
    private float focusX = 0.5f;
    private float focusY = 0.5f;
    /**
     * Multiplier on drag deltas in panBy; at 1.0 it leaves them unchanged.
     */
    final private float initialScale = 1.0f;

    /**
     * Defaults until a calculateValues method replaces maxZoom with a value clamped to 2..4 and
     * doubleTapZoom with 75% of it clamped to 1.6..2.8.
     */
    public float maxZoom = 2.5f;
    public float doubleTapZoom = 2.5f;
    /**
     * Hard cap in setZoomScale, 10% above maxZoom after measurement, so zoom can overshoot maxZoom
     * up to here before snapZoomToBounds pulls it back; minZoom likewise lets zoom dip below 1x.
     */
    public float upperZoomLimit = 2.75f;
    public float minZoom = 0.9f;
    /**
     * Scale that maps image pixels to the fitted size, applied with the pivot at top-left; a 1080
     * px wide image fitted to 540 px gives 0.5.
     */
    private float fitScale = 1.0f;
    /**
     * User zoom on top of fitScale, where 1 means fitted.
     */
    private float zoomScale = 1.0f;
    /**
     * The value applyTransforms last wrote; clampPan uses the difference from it to re-anchor the
     * pan.
     */
    private float lastZoomScale = 1.0f;

    /**
     * Percentage last shown by updateZoomButton, so the label and icon change only when it
     * differs.
     */
    private int zoomPercent = 100;

    /**
     * Icon currently on the zoom button: PLUS while zoom is at most 100%, MINUS above it.
     */
    enum ZoomState {
        PLUS, MINUS
    }

    /**
     * Where a touch landed when choosing the zoom focus; Container means the image center is used.
     */
    enum TouchTarget {
        FirstView,
        SecondView,
        Container
    }

    private ZoomState zoomState = ZoomState.PLUS;

    /**
     * Set first thing by cleanUp; applyTransforms and both animators return early once it is true.
     */
    private boolean isReleased = false;

    /**
     * Window size from ScreenMetrics, less the cutout insets in calculateValuesFromScreen on
     * Android 10 and later.
     */
    public int displayWidth;
    public int displayHeight;
    /**
     * Space available to one picture, after the bar and separator are taken off and the remainder
     * is split in two.
     */
    public int containerWidth;
    public int containerHeight;
    private View firstAnimView;
    private View secondAnimView;
    private View thirdAnimView;
    private View fourthAnimView;
    /**
     * At most one of each is kept; starting a new zoom or fling cancels or stops the previous one
     * first.
     */
    private ZoomAnimator zoomAnimator;
    private FlingAnimator flingAnimator;

    /**
     * Keeps the screen weakly and finds the frames and containers through it; all layout values
     * stay 0 until loadImages or a calculateValues method measures the screen.
     */
    public GameBoard(GameScreen screen, DifferenceImageView firstImageView, DifferenceImageView secondImageView, ConstraintLayout boardLayout) {
        this.gameScreenRef = new WeakReference<>(screen);
        this.firstImageView = firstImageView;
        this.secondImageView = secondImageView;
        this.boardLayout = boardLayout;

        this.firstSticker = new StickerPremark();
        this.secondSticker = new StickerPremark();
        this.remarkEffect = new RemarkEffect();
        this.missStickerAnimator = new MissStickerAnimator();

        foundMarkers = new ArrayList<>();

        firstFrame = screen.findView(R.id.game_diff_frame_first);
        secondFrame = screen.findView(R.id.game_diff_frame_second);

        firstContainer = screen.findView(R.id.game_diff_container_first);
        secondContainer = screen.findView(R.id.game_diff_container_second);
    }

    /**
     * Cancels the screen's current toast, if any, so a new message is not queued behind it.
     */
    public static void cancelToast(GameScreen screen) {
        Toast toast = screen.getToast();
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Tests a raw touch point against a frame's position within its parent, inset by the margins
     * around the fitted picture; only firstFrame and secondFrame can pass the horizontal test. In
     * portrait the first picture is pushed to the bottom of its frame and the second to the top,
     * so the same gap marginFirstY is cut from the top of the first and the bottom of the second:
     * with a frame 800 high and a picture 600 high, the first frame accepts y from its top plus
     * 200 to its top plus 800.
     */
    private boolean isTouchInsideFrame(ConstraintLayout rootlayout, FrameLayout frameLayout, int rawX, int rawY) {
        int imageX = (int) (frameLayout.getX());
        int imageY = (int) (frameLayout.getY());

        boolean insideHorizontalMargins = false;
        if (((frameLayout == firstFrame || frameLayout == secondFrame)
        && (rawX >= imageX  + marginX
                && rawX <= imageX + frameLayout.getWidth() - marginX))) {
            insideHorizontalMargins = true;
        }
        boolean insideVertical = false;
        // In landscape both pictures are centered vertically, so each frame's gap is cut from top
        // and bottom alike.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (frameLayout == firstFrame && (rawY >= imageY  + marginFirstY
                    && rawY <= imageY + frameLayout.getHeight() - marginFirstY)) {
                insideVertical = true;
            }else if (frameLayout == secondFrame && (rawY >= imageY  + marginSecondY
                    && rawY <= imageY + frameLayout.getHeight() - marginSecondY)) {
                insideVertical = true;
            }
        } else {
            if (frameLayout == firstFrame && (rawY >= imageY  + marginFirstY
                    && rawY <= imageY + frameLayout.getHeight())) {
                insideVertical = true;
            } else if (frameLayout == secondFrame && (rawY >= imageY
                    && rawY <= imageY + frameLayout.getHeight() - marginFirstY)) {
                insideVertical = true;
            }
        }

        return insideVertical && insideHorizontalMargins;
    }

    /**
     * Returns the view whose picture was touched, trying the first frame before the second; null
     * when the touch falls on a margin or outside both frames.
     */
    public DifferenceImageView findTouchedView(int rawX, int rawY, ConstraintLayout rootLayout) {
        DifferenceImageView targetedImageView = null;

        if (isTouchInsideFrame(rootLayout, firstFrame, rawX, rawY)) {
            targetedImageView = firstImageView;
        } else if (isTouchInsideFrame(rootLayout, secondFrame, rawX, rawY)) {
            targetedImageView = secondImageView;
        }

        return targetedImageView;
    }

    /**
     * Adds measured heights and the screen density to the debug text; it runs from a posted
     * runnable so the views have been laid out and report real sizes.
     */
    private static void showDebugInfo(Context context, Activity activity, String debugInfo, AppCompatTextView debugView) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        View bar = activity.findViewById(R.id.game_difference_separator);
        View container = activity.findViewById(R.id.game_container_differences);
        View guideBar = activity.findViewById(R.id.game_board_bar_include);
        AppCompatImageView starCounter = activity.findViewById(R.id.game_image_differences_counter);
        debugView.setText(debugInfo
                        + " bar height : " + bar.getHeight() + System.getProperty("line.separator")
                        + " gameContainer height : " + container.getHeight() + System.getProperty("line.separator")
                        + " guideBar getX: " + guideBar.getX() + " getHeight: " + guideBar.getHeight() + System.getProperty("line.separator")
                        + " starCounter : " + starCounter.getHeight() + System.getProperty("line.separator")
                        + " displayMetrics.xdpi : " + displayMetrics.xdpi + System.getProperty("line.separator")
                        + " displayMetrics.ydpi : " + displayMetrics.ydpi + System.getProperty("line.separator")
                        + " displayMetrics.densityDpi : " + displayMetrics.densityDpi);
    }

    /**
     * Hides the separator and adds the debug text view to the activity root, lowered by 100 px,
     * then posts a second pass that appends measured sizes.
     */
    private static void showDebugView(Activity activity, AppCompatTextView debugView , String debugInfo, Context context) {
        View bar = activity.findViewById(R.id.game_difference_separator);
        bar.setVisibility(View.INVISIBLE);
        FrameLayout layout = activity.findViewById(R.id.activity_game);
        layout.addView(debugView);
        debugView.setTranslationY(100);
        debugView.setText(debugInfo);
        debugView.post(new Runnable() {
            @Override
            public void run() {
                GameBoard.showDebugInfo(context, activity, debugInfo, debugView);
            }
        });
    }

    /**
     * Decodes image A and image B with Glide at original size; each get() blocks the calling
     * thread until decoding ends, and view work is handed to the UI thread through runOnUiThread.
     * The closing and released checks are repeated between stages because a decode can take long
     * and the screen may go away meanwhile; when one fails the method stops without touching the
     * views. fixWidth and fixHeight give the image size used for layout.
     */
    void loadImages(final GameScreen screen, int id, final int fixWidth, final int fixHeight) {
        final View differenceView = boardLayout;
        final Activity activity = screen.getActivity();

        int level = id;

        // The level source is chosen once: bundled drawables when the pack is available, otherwise
        // level data files, otherwise a path through the asset pack manager, which is only created
        // for that last case.
        boolean isFromAssets = LevelPackDownloader.isPackAvailable(level);
        boolean isInDataLevel = LevelFiles.isDataLevel(level);
        AssetPackManager assetPackManager = isFromAssets || isInDataLevel ? null : AssetPackManagerFactory.getInstance(screen.getApplicationContext());

        Bitmap bitmap = null;
        Bitmap diffBitmap = null;
        Bitmap mutableBitmap = null;
        FutureTarget<Bitmap> loadBitmap = null;

        try {
            if (isFromAssets) {
                // The drawable name joins the level id and the letter, so level 12 asks for
                // level_12a; image B below uses b.
                int level_imageA_resId = screen.getApplicationContext().getResources().getIdentifier(String.format("level_%1$s%2$s", id, "a"),
                        "drawable", activity.getPackageName());
                // Memory and disk caches are skipped so each round gets a fresh full-size bitmap,
                // and SIZE_ORIGINAL keeps the decoded size equal to the image's pixel size so
                // region coordinates line up.
                bitmap = Glide.with(activity)
                        .asBitmap()
                        .load(level_imageA_resId)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .submit(
                                Target.SIZE_ORIGINAL,
                                Target.SIZE_ORIGINAL)
                        .get();
            } else if (isInDataLevel) {
                File level_image_file = LevelFiles.getImageFile(level, "a");
                bitmap = Glide.with(activity)
                        .asBitmap()
                        .load(level_image_file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .submit(
                                Target.SIZE_ORIGINAL,
                                Target.SIZE_ORIGINAL)
                        .get();
            } else {
                // get bitmap from Uri
                String level_image_uri = LevelPackDownloader.getLevelPath(assetPackManager, level, "a");
                Uri uri = Uri.fromFile(new File(level_image_uri));
                bitmap = Glide.with(activity)
                        .asBitmap()
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .submit(
                                Target.SIZE_ORIGINAL,
                                Target.SIZE_ORIGINAL)
                        .get();
            }
        } catch (Exception ex) {
            Log.e("cScLoadImages: ", "error getting d A IOe");
            ErrorLogger.logException(ex);
            ErrorsController.showBitmapError(screen.getActivity());
            bitmap = null;
        }

        final DifferenceImageView firstView;
        final DifferenceImageView secondView;
        // Chance decides which side shows the plain picture, so the unchanged image appears first
        // or second equally often.
        if (Math.random() <= 0.5) {
            firstView = firstImageView;
            secondView = secondImageView;
        } else {
            firstView = secondImageView;
            secondView = firstImageView;
        }
        if (!screen.isClosing() && !screen.isReleased()) {
            try {
                if (isFromAssets) {
                    int level_imageB_resId = activity.getResources().getIdentifier(String.format("level_%1$s%2$s", id, "b"),
                            "drawable", activity.getPackageName());
                    loadBitmap = Glide.with(activity)
                            .asBitmap()
                            .load(level_imageB_resId)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    diffBitmap = loadBitmap.get();
                } else if (isInDataLevel) {
                    File level_image_file = LevelFiles.getImageFile(level, "b");
                    diffBitmap = Glide.with(activity)
                            .asBitmap()
                            .load(level_image_file)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                } else {
                    String level_image_uri = LevelPackDownloader.getLevelPath(assetPackManager, level, "b");
                    Log.d("SARAZA", "calculateScreenAndLoadImages: " + level_image_uri);
                    Uri uri = Uri.fromFile(new File(level_image_uri));
                    loadBitmap = Glide.with(activity)
                            .asBitmap()
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    diffBitmap = loadBitmap.get();
                }
            } catch (Exception ex) {
                Log.e("cScLoadImages: ", "error getting d B PackMa notf");
                ErrorLogger.logException(ex);
                if (activity != null) {
                    ErrorsController.showBitmapError(activity);
                }
                diffBitmap = null;
            }

            if (!screen.isClosing() && !screen.isReleased()) {
                try {
                    // Glide may return an immutable bitmap, so it is converted before use;
                    // setHasAlpha marks B as having transparency so its clear pixels leave A
                    // visible when B is drawn over it.
                    if (!diffBitmap.isMutable()) {
                        diffBitmap = AppUtils.toMutableBitmap(diffBitmap);
                    }
                    diffBitmap.setHasAlpha(true);
                    // Setup Canvas with image A
                    mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
                    Canvas canvas = new Canvas(mutableBitmap);
                    // Draw image B up the image A
                    canvas.drawBitmap(diffBitmap, 0f, 0f, null);
                } catch (OutOfMemoryError | NullPointerException ex) {
                    Log.e("cScLoadImages: ", "error mutable memory");
                    ErrorsController.showOutOfMemoryError(activity);
                    ErrorLogger.logThrowable(ex);
                    mutableBitmap = null;
                }

                if (!screen.isClosing() && !screen.isReleased()) {
                    boolean calculated;
                    // A debug menu switch or the remote config flag FRAGMENT_SCREEN measures the
                    // fragment frame; otherwise the board view itself is measured. Either returns
                    // false when its view has no size yet.
                    if (DebugMenu.fragmentScreen || FirebaseRemoteConfig.getInstance().getBoolean("FRAGMENT_SCREEN")) {
                        calculated = calculateValuesFromFragment(screen, fixWidth, fixHeight);
                    } else {
                        calculated = calculateValuesFromView(screen, differenceView, fixWidth, fixHeight);
                    }
                    final boolean valuesCalculated = calculated;
                    final Bitmap leftBitmap = bitmap;
                    final Bitmap rightBitmap = mutableBitmap;
                    final DifferenceImageView leftView = firstView;
                    final DifferenceImageView rightView = secondView;
                    // Captured as final values so the runnable can run later, either at once on
                    // the UI thread or after the next layout pass.
                    final Runnable showDifferences = () -> setLoadedImages(valuesCalculated, differenceView, fixWidth, fixHeight, leftView, leftBitmap,
                            rightView, rightBitmap);
                    if (!screen.isClosing() && !screen.isReleased()) {
                        ViewTreeObserver observer;
                        // With values measured the images are shown straight away; otherwise a
                        // one-shot global layout listener on the differences container shows them
                        // after the next layout, and ensureBoardVisible asks for that layout.
                        if (valuesCalculated) {
                            activity.runOnUiThread(showDifferences);
                        } else {
                            if (screen.isClosing() || screen.isReleased()) {
                                return;
                            }
                            try {
                                observer = screen.getDifferencesContainer()
                                        .getViewTreeObserver();
                                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (gameScreenRef == null) {
                                            return;
                                        }

                                        final GameScreen screen = gameScreenRef.get();
                                        if (screen == null) {
                                            return;
                                        }

                                        if (!screen.isClosing() && !screen.isReleased()) {
                                            // The listener removes itself before showing, so later
                                            // layout passes do not set the images again.
                                            screen.getDifferencesContainer().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            screen.getActivity().runOnUiThread(showDifferences);
                                        }
                                    }
                                });
                            } catch (IllegalStateException ise) {
                                observer = null;
                            }

                            if (observer == null) {
                                ErrorsController.postRestoreError(activity);
                                return;
                            }
                            activity.runOnUiThread(() -> ensureBoardVisible(screen));
                        }
                        // loadBitmap only holds the future from the drawable and asset-pack loads
                        // of image B; clearing it hands the request back to Glide.
                        if (loadBitmap != null) {
                            try {
                                Glide
                                        .with(activity)
                                        .clear(loadBitmap);
                            } catch (NullPointerException ex) {
                                ErrorLogger.logException(ex);
                                Log.e("cScLoadImages: ", "error clearing target");
                            }
                        }
                    }
                } else {
                    Log.e("cScLoadImages", "loadImages: Finishing/cleaningUp");
                }
            }
        }
    }

    /**
     * Needs the screen to still be referenced; after cleanUp, gameScreenRef is null and this throws.
     */
    public void addFoundMarker(PointCluster differenceRegion) {
        Activity activity = gameScreenRef.get().getActivity();
        addFoundMarker(activity, differenceRegion);
    }

    /**
     * Adds a star pair for every region of the model already marked selected; unselected regions
     * are skipped.
     */
    public void addFoundMarkers(Activity activity, RoundState model) {
        for (PointCluster cluster : model.getRegions()) {
            if (cluster.isSelected()) {
                addFoundMarker(activity, cluster);
            }
        }
    }

    /**
     * Inflates a star into each container, centers both on the region and keeps them above the
     * picture. The layout size comes from scaleFactor, but the view is then scaled by 1 /
     * scaleFactor, so the star always spans about 105 image pixels: with fitWidth 540 and
     * imageWidth 1080, scaleFactor is 0.5 x 1.6 = 0.8, the layout is 84 px and the view scale
     * 1.25, giving 105. The containers' own scale then sets the size on screen.
     */
    private void addFoundMarker(Activity activity, PointCluster differenceRegion) {
        AppCompatImageView firstStar = (AppCompatImageView) LayoutInflater.from(activity).inflate(R.layout.game_sticker_found_old, firstContainer, false);
        AppCompatImageView secondStar = (AppCompatImageView) LayoutInflater.from(activity).inflate(R.layout.game_sticker_found_old, secondContainer, false);

        // fall back to the display size when the fit size is not known yet
        float referenceWidthPx = fitWidth;
        float referenceImageWidthPx = imageWidth;
        // Before measurement fitWidth or imageWidth is 0, so the reference falls back to the
        // display width, halved in landscape where two pictures share it, and an image width of
        // 720; only the layout size changes, not the drawn size.
        if (fitWidth == 0 || imageWidth == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display disp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    activity.getDisplay() :
                    activity.getWindowManager().getDefaultDisplay();
            Objects.requireNonNull(disp).getRealMetrics(displayMetrics);
            int orientation = activity.getResources().getConfiguration().orientation;
            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            referenceWidthPx = isLandscape ? displayMetrics.widthPixels / 2f : displayMetrics.widthPixels;
            // When the display reports zero width, the sizes stored in GameSettings are used.
            if (referenceWidthPx == 0) {
                final GameSettings settings = GameSettings.getInstance(activity.getApplicationContext());
                final Context context = activity.getApplicationContext();
                referenceWidthPx = isLandscape ? settings.getShortSizePx(context) / 2f : settings.getLongSizePx(context);
            }
            referenceImageWidthPx = 720;
        }

        float scaleFactor = referenceWidthPx / referenceImageWidthPx;

        float bestScale = 1.6f;
        scaleFactor = scaleFactor * bestScale;
        int foundSize = (int)(105 * scaleFactor);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(foundSize, foundSize);
        int centered = foundSize / 2;

        firstStar.setLayoutParams(layoutParams);
        firstStar.setVisibility(View.VISIBLE);
        firstContainer.addView(firstStar);

        secondStar.setLayoutParams(layoutParams);
        secondStar.setVisibility(View.VISIBLE);
        secondContainer.addView(secondStar);

        // Region centers are image pixel coordinates, which the containers use unscaled, so
        // subtracting half the layout size centers the star; scaling keeps it centered because a
        // view scales about its middle by default.
        int posX = differenceRegion.getCenterX();
        int posY = differenceRegion.getCenterY();

        firstStar.setX(posX - centered);
        secondStar.setX(posX - centered);
        firstStar.setY(posY - centered);
        secondStar.setY(posY - centered);

        // reset the scale to original image
        firstStar.setScaleX(1 / scaleFactor);
        firstStar.setScaleY(1 / scaleFactor);

        secondStar.setScaleX(1 / scaleFactor);
        secondStar.setScaleY(1 / scaleFactor);

        // Raising the stars above the picture view is best effort; a failure is logged and the
        // stars stay added.
        try {
            firstStar.bringToFront();
            secondStar.bringToFront();
            ViewCompat.setZ(firstStar, Float.MAX_VALUE);
            ViewCompat.setZ(secondStar, Float.MAX_VALUE);
        } catch (Exception ex) {
            Log.e("drawDiffFoundVector", "error bringing front views");
            ErrorLogger.logException(ex);
        }

        // Recorded so clearFoundMarkers can later remove both stars.
        foundMarkers.add(new DifferenceViews(firstStar, secondStar, differenceRegion));
    }

    /**
     * Two-tap confirmation: when the sticker is hidden the tap shows it at the raw point and null
     * is returned; the next tap hides it and returns the sticker's position only when that tap
     * lands near it. A tap followed by a far tap returns null twice, and the tap after that starts
     * over.
     */
    public Point resolvePickPoint(GameScreen screen, ConstraintLayout gameContainer, int rawX, int rawY) {
        if (!secondSticker.isVisible()) {
            secondSticker.show(screen, gameContainer, rawX, rawY);
        } else {
            secondSticker.hide();
            if (secondSticker.isNear(screen.getApplicationContext(), rawX, rawY)) {
                int posX = secondSticker.getPosition().x;
                int posY = secondSticker.getPosition().y;
                return new Point(posX, posY);
            } else {
                secondSticker.hide();
            }
        }
        return null;
    }

    /**
     * Plays the found effect for the cluster on both containers.
     */
    public void showFoundSticker(GameFragment fragment, PointCluster cluster) {
        remarkEffect.showAt(fragment, cluster, firstContainer, secondContainer);
    }

    /**
     * Plays the miss animation on the board at the raw touch point.
     */
    public void showMissSticker(GameScreen screen, int rawX, int rawY) {
        missStickerAnimator.playMissAnimation(screen, boardLayout, rawX, rawY);
    }

    /**
     * Clears the sticker and found effect and, if zoomed, starts the animated return to 1x before
     * the hint begins; the hint therefore starts while that zoom may still be running.
     */
    public void showHint(GameScreen screen, HintController hintController) {
        secondSticker.hide();
        remarkEffect.dismiss();

        if (isZoomed()) {
            resetZoom(screen);
        }

        hintController.startHintAnimation(screen, this);
    }

    /**
     * Runs the action on the next animation frame of the first picture view; both animators repost
     * themselves this way for each frame.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postFrame(Runnable action) {
        firstImageView.postOnAnimation(action);
    }

    /**
     * Only one fling runs at a time; stopping the old one sets touch state to NONE, and the new
     * animator's constructor sets FLING. Velocities are truncated to whole pixels per second.
     */
    public void startFling(GameScreen screen, float velocityX, float velocityY) {
        if (flingAnimator != null) {
            flingAnimator.stopFling(screen);
            flingAnimator = null;
        }
        flingAnimator = new FlingAnimator(screen, this, (int) velocityX, (int) velocityY);
        postFrame(flingAnimator);
    }

    /**
     * Recomputes the picture size at the current zoom and the margins, re-anchors the pan after a
     * zoom change and clamps it into range. The re-anchor uses the change since the last
     * applyTransforms, so each call should be followed by applyTransforms before the next, or the
     * shift is applied twice.
     */
    private void clampPan() {
        scaledWidth  = fitWidth  * zoomScale;
        scaledHeight = fitHeight * zoomScale;

        visibleWidth = containerWidth <= scaledWidth ?
                containerWidth : scaledWidth;
        visibleHeight  = containerHeight <= scaledHeight ?
                containerHeight : scaledHeight;

        // reset per-view margin defaults
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginFirstY = marginSecondY = (containerHeight - visibleHeight) * 0.5f;
        } else {
            marginFirstY = containerHeight - visibleHeight;
            marginSecondY = 0;
        }
        marginX = (containerWidth  - visibleWidth)  * 0.5f;

        // Example: fitWidth and containerWidth 1000, zoom from 1 to 2, focusX 0.5: marginX is 0,
        // dz is 1, panX drops by 500, and image x 500, shown at 500 before, is drawn at 1000 - 500
        // = 500 after. Axes with a margin are centered instead and not shifted; in portrait
        // marginSecondY is always 0, so only marginFirstY decides.
        float dz = zoomScale - lastZoomScale;
        if (dz != 0f) {
            // not centered :  anchor content
            // under finger
            if (marginX == 0)  panX -= fitWidth  * dz * focusX;
            if (marginFirstY == 0 && marginSecondY == 0) panY -= fitHeight * dz * focusY;
        }

        // Pan may range from visible size minus scaled size up to 0, keeping the picture's edge at
        // or beyond the container edge; a 2000 px picture in 1000 px gives -1000 to 0, and a
        // picture that fits gives only 0.
        if (panX > 0) panX = 0;
        else if (panX < (visibleWidth - scaledWidth)) panX = visibleWidth - scaledWidth;

        if (panY > 0) panY = 0;
        else if (panY < (visibleHeight - scaledHeight)) panY = visibleHeight - scaledHeight;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    /**
     * Runs on the UI thread. When the earlier measurement failed it retries the board view, then
     * the fragment frame, and finally screen metrics, which cannot fail. Each container is sized
     * to the image in pixels with pivot at its top-left and scaled by fitScale, so a 1080 x 720
     * image fitted to 540 x 360 is drawn at 0.5; the bitmaps are then set and play begins.
     */
    public void setLoadedImages(boolean valuesCalculated, final View differenceView, final int fixWidth, final int fixHeight,
                         final DifferenceImageView leftView, final Bitmap leftBitmap, final DifferenceImageView rightView, final Bitmap rightBitmap) {
        if (gameScreenRef == null) return;
        final GameScreen screen = gameScreenRef.get();
        if (screen == null) return;
        if (screen.isClosing() || screen.isReleased()) return;

        Activity activity = screen.getActivity();
        if (activity == null) return;
        try {
            if (!valuesCalculated) {
                Log.e("load", "li: Couldnt calculate values before");
                valuesCalculated = calculateValuesFromView(screen, differenceView, fixWidth, fixHeight);
            }
            if (!valuesCalculated) {
                Log.e("load", "prelast calculateValuesFromFragment");
                valuesCalculated = calculateValuesFromFragment(screen, fixWidth, fixHeight);
            }
            if (!valuesCalculated) {
                Log.e("load", "calculateValuesFromScreen");
                calculateValuesFromScreen(screen, fixWidth, fixHeight);
            }
            // The smaller of the two ratios keeps the whole image inside the fitted box even when
            // rounding makes the two ratios differ slightly.
            fitScale = Math.min(
                    (float) fitWidth / (imageWidth * 1.0f),
                    (float) fitHeight / (imageHeight * 1.0f));

            firstContainer.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
            firstContainer.setPivotX(0f);  // pivot at top-left
            firstContainer.setPivotY(0f);
            firstContainer.setScaleX(fitScale);
            firstContainer.setScaleY(fitScale);

            secondContainer.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
            secondContainer.setPivotX(0f);  // pivot at top-left
            secondContainer.setPivotY(0f);
            secondContainer.setScaleX(fitScale);
            secondContainer.setScaleY(fitScale);

            leftView.setImage(activity, leftBitmap);
            rightView.setImage(activity, rightBitmap);

            GameFlow.startPlaying(screen);
        } catch (OutOfMemoryError | NullPointerException ex) {
            Log.e("cScLoadImages: ", "error setting memory");
            ex.printStackTrace();
            ErrorLogger.logThrowable(ex);
            ErrorsController.showOutOfMemoryError(activity);
        }
    }

    /**
     * Only acts while the referenced screen is alive and open; making the container visible and
     * asking for layout lets the global layout listener in loadImages fire.
     */
    private void ensureBoardVisible(GameScreen screen) {
        if (gameScreenRef == null) {
            return;
        }
        final GameScreen liveScreen = gameScreenRef.get();
        if (liveScreen == null) {
            return;
        }
        if (liveScreen.isClosing() || liveScreen.isReleased()) {
            return;
        }
        screen.getDifferencesContainer().setVisibility(View.VISIBLE);
        screen.getDifferencesContainer().requestLayout();
    }

    /**
     * Shows the level number counting from 1, so level 0 appears as 1; if the screen has been
     * collected the call throws and the exception is logged.
     */
    private static void toastLevel(WeakReference liveScreen, int level) {
        try {
            final GameScreen screen = (GameScreen) liveScreen.get();
            String levelText = screen.getApplicationContext()
                    .getResources().getString(R.string.levels_toast_level) + " " + (level + 1);
            AppUtils.showToast(screen.getActivity(), screen.getToast(), levelText);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            e.printStackTrace();
            Log.e("toastLevel: ", "could not toast level");
        }
    }

    /**
     * Cancels the last toast, then makes a new one, through ToastCompat on Android 7.1, and stores
     * it on the screen so cancelToast can reach it next time.
     */
    @SuppressLint("ShowToast")
    public static void toastInfo(GameScreen screen, String message) {
        try {
            cancelToast(screen);
            Toast toast = Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || Build.VERSION.RELEASE.startsWith("7.1")
                    ? ToastCompat.makeText(screen.getApplicationContext(),
                    message, Toast.LENGTH_SHORT) : Toast.makeText(screen.getApplicationContext(), message, Toast.LENGTH_SHORT);
            screen.setToast(toast);
            screen.getToast().show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            Log.e("toast: ", "could not toast info in game");
        }

    }

    /**
     * Cancels the current toast on the calling thread and posts the new one to the UI thread with
     * only a weak reference to the screen, so the queued task does not keep it alive.
     */
    @SuppressLint("ShowToast")
    public static void toastLevelOnUiThread(final GameScreen screen, final int level) {
        if (screen == null) return;
        final WeakReference screenRef = new WeakReference<>(screen);
        final Activity activity = screen.getActivity();
        if (activity == null) return;

        cancelToast(screen);

        activity.runOnUiThread(() -> toastLevel(screenRef, level));
    }

    /**
     * Cancelling a running animator sets touch state to NONE, and the new animator's constructor
     * then sets ANIMATE_ZOOM; the new animation starts from whatever zoomScale is now.
     */
    private void startZoomAnimation(GameScreen screen, float targetScale) {
        if (zoomAnimator != null && !zoomAnimator.isDone()) {
            zoomAnimator.cancel();
        }
        zoomAnimator = new ZoomAnimator(screen, this, targetScale);
        postFrame(zoomAnimator);
    }

    /**
     * Animates zoom back into 1..maxZoom when it has left that range: 2.9 with maxZoom 2.5 goes to
     * 2.5, 0.95 goes to 1, and 1.7 starts nothing.
     */
    public void snapZoomToBounds(GameScreen screen) {
        float z = zoomScale;
        boolean needSnap = true;
        if (zoomScale > maxZoom)        z = maxZoom;
        else if (zoomScale < 1)         z = 1;
        else                            needSnap = false;

        if (needSnap) startZoomAnimation(screen, z);
    }

    /**
     * Animates to 1x; the pan needs no reset, because at 1x the fitted picture is never larger
     * than the container and clampPan pins the pan at 0.
     */
    public void resetZoom(GameScreen screen) {
        startZoomAnimation(screen, 1);
    }

    /**
     * Resets state without redrawing, so the containers keep their old transform until
     * applyTransforms runs; found stars are removed as well.
     */
    public void reset() {
        resetPan();
        resetScale();
        clearFoundMarkers();
    }

    public void resetScale() {
        zoomScale = 1f;
    }

    /**
     * Also returns the zoom focus to the image center.
     */
    public void resetPan() {
        panX = panY = 0;
        focusX = focusY = 0.5f;
    }

    /**
     * Adds the delta multiplied by the current zoom, so a 10 px move at 2x shifts the pan by 20,
     * then clamps and redraws.
     */
    private void panBy(float dx, float dy) {
        panX += dx * zoomScale * initialScale;
        panY += dy * zoomScale * initialScale;
        clampPan();

        applyTransforms();
    }

    /**
     * Exact comparison: only a scale of exactly 1 counts as not zoomed.
     */
    public boolean isZoomed() {
        return zoomScale != 1f;
    }

    // True while a zoom animation runs, such as the return to 1x that showHint starts before a hint.
    public boolean isZoomAnimating() {
        return zoomAnimator != null && !zoomAnimator.isDone();
    }

    /**
     * Container touches zoom about the image center; frame touches compute the focus from the
     * touch point.
     */
    private void setFocusForTarget(float tapX, float tapY, final TouchTarget target) {
        switch (target) {
            case FirstView:
                updateFocusPoint(firstFrame, tapX, tapY);
                break;
            case SecondView:
                updateFocusPoint(secondFrame, tapX, tapY);
                break;
            case Container:
                focusX = 0.5f;
                focusY = 0.5f;
                break;
        }
    }

    /**
     * A touch inside a frame picks that frame. Outside both, portrait picks the first view when
     * the touch is below half of the display height less the bar, e.g. below 928 with a 2000 px
     * display and 144 px bar; landscape picks it when displayHeight / touchX is under 0.5, meaning
     * touchX is more than twice the display height. Anything else zooms about the center.
     */
    private TouchTarget hitTestTarget(float touchX, float touchY) {
        if (AppUtils.isInsideView(firstFrame, touchX, touchY)) {
            return TouchTarget.FirstView;
        }
        if (AppUtils.isInsideView(secondFrame, touchX, touchY)) {
            return TouchTarget.SecondView;
        }
        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                float heightPercentage = displayHeight / touchX;
                return heightPercentage < 0.5f ? TouchTarget.FirstView : TouchTarget.Container;
            } else {
                if (touchY > (displayHeight - barHeightPx) / 2) {
                    return TouchTarget.FirstView;
                }
                return TouchTarget.Container;
            }
        } catch (ArithmeticException e) {
            return TouchTarget.Container;
        }
    }

    /**
     * Turns a screen touch into a fraction of the image by removing the frame's screen position,
     * the pan and the margin, scaling by image pixels per displayed pixel and dividing by the
     * image size. E.g. frame at screen x 0, touch at 400, panX -200, marginX 0, image 1080 fitted
     * to 540 at 2x: 400 + 200 = 600 displayed px, times 1080 / 1080 = 600 image px, so focusX is
     * 600 / 1080, about 0.56.
     */
    private void updateFocusPoint(FrameLayout frame, float touchX, float touchY) {
        // pixels on the screen when you start touching
        int[] frameLoc = new int[2];
        // get location of View on the screen
        frame.getLocationOnScreen(frameLoc);
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        // touch position inside the frame, clamped to its bounds
        int positionX = (int) (touchX - frameLoc[0]);
        int positionY = (int) (touchY - frameLoc[1]);
        // Clamping to the frame keeps a touch just outside it from pushing the focus past the
        // edge.
        positionX = Math.max(Math.min(positionX, frameWidth), 0);
        positionY = Math.max(Math.min(positionY, frameHeight), 0);

        // The first frame subtracts the top margin that portrait gives the first picture; any
        // other frame uses marginSecondY.
        int normalizedX = (int) (positionX - panX - marginX);
        int normalizedY = (int) (positionY - panY
                - (frame.getId() == R.id.game_diff_frame_first
                ? marginFirstY : marginSecondY));

        double normalizedScaleX =
                imageWidth
                        / (fitWidth  * zoomScale);
        double normalizedScaleY =
                imageHeight
                        / (fitHeight * zoomScale);

        normalizedX = (int)(normalizedX * normalizedScaleX);
        normalizedY = (int)(normalizedY * normalizedScaleY);

        // keep the point inside the image
        normalizedX = Math.max(Math.min(normalizedX, imageWidth), 0);
        normalizedY = Math.max(Math.min(normalizedY, imageHeight), 0);

        // set the Normalized Coordinates to be between 0 and 1
        focusX =  (float) normalizedX / imageWidth;
        focusY =  (float) normalizedY / imageHeight;
    }

    /**
     * Eases zoom from its current value to the target over 350 ms, one setZoomScale per animation
     * frame posted through the board's first picture view. It holds the board and screen weakly,
     * sets touch state ANIMATE_ZOOM when built, and stops reposting once done, cancelled or
     * released, or when the screen closes.
     */
    private class ZoomAnimator implements Runnable {
        private final float targetScale;
        private final float startScale;
        private final long startTime;
        private boolean done;
        private AccelerateDecelerateInterpolator interpolator
                = new AccelerateDecelerateInterpolator();
        private WeakReference<GameBoard> boardRef;
        private WeakReference<GameScreen> screenRef;

        ZoomAnimator(GameScreen screen, GameBoard board, float target) {
            this.startTime = System.currentTimeMillis();
            this.startScale = zoomScale;
            this.targetScale = target;
            this.done = false;
            this.boardRef = new WeakReference<>(board);
            this.screenRef = new WeakReference<>(screen);
            screen.setTouchState(GameFragment.TouchState.ANIMATE_ZOOM);
        }

        /**
         * Linear blend between start and target at the eased fraction.
         */
        private float interpolate(float t) {
            return startScale + t * (targetScale - startScale);
        }

        /**
         * Elapsed time over 350 ms, capped at 1, passed through an accelerate-decelerate curve; at
         * 175 ms t is 0.5 and the curve also gives 0.5, so half the change is done.
         */
        private float elapsedFraction() {
            float t = Math.min(1, (float)(System.currentTimeMillis() - startTime) / 350f);

            return interpolator.getInterpolation(t);
        }

        /**
         * Drops the references and marks the animation done so an already posted frame returns at
         * once.
         */
        public void release() {
            if (boardRef != null) {
                boardRef.clear();
                boardRef = null;
            }
            if (screenRef != null) {
                screenRef.clear();
                screenRef = null;
            }
            this.interpolator = null;
            done = true;
        }

        /**
         * Gives touch handling back with NONE before releasing, because the zoom will not reach
         * its own final frame.
         */
        public void cancel() {
            if (screenRef != null) {
                final GameScreen screen = screenRef.get();
                if (screen != null) {
                    screen.setTouchState(GameFragment.TouchState.NONE);
                }
            }
            done = true;
            release();
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public void run() {
            if (done) return;

            float fraction = elapsedFraction();

            if (boardRef == null) return;
            final GameBoard board = boardRef.get();
            if (board == null) return;
            if (board.isReleased) return;

            if (screenRef == null) return;
            final GameScreen screen = screenRef.get();
            if (screen == null) return;
            if (screen.isReleased()) return;
            if (screen.isClosing()) return;

            float newScale = interpolate(fraction);
            boolean animating = true;
            // On the last frame newScale is the target, except that a board zoom currently above
            // maxZoom or below 1 is replaced by that bound.
            if (fraction >= 1.0f) {
                if (board.zoomScale > board.maxZoom) {
                    newScale = board.maxZoom;
                } else if (board.zoomScale < 1) {
                    newScale = 1;
                }
                done = true;
                animating = false;
            }
            // Touch state returns to NONE only if no pinch is in progress, so a scale gesture
            // begun meanwhile keeps its own state.
            if (done) {
                if (!screen.getScaleDetector().isInProgress()) {
                    screen.setTouchState(GameFragment.TouchState.NONE);
                }
            }
            // This is the enclosing board's setZoomScale, which clamps, re-anchors the pan and
            // redraws.
            setZoomScale(newScale);
            if (animating) board.postFrame(this);
        }
    }

    /**
     * Drives the pan from an OverScroller, one step per animation frame, turning absolute scroller
     * positions into deltas for panBy. The animator holds the scroller itself as well, so it lasts
     * as long as the fling.
     */
    private class FlingAnimator implements Runnable {
        private int lastX, lastY;

        private OverScroller scroller;
        private WeakReference<OverScroller> scrollerRef;
        private WeakReference<GameBoard> boardRef;

        /**
         * Clamps the pan first so the fling starts inside range. The scroller's bounds match
         * clampPan: on an axis where the zoomed picture is larger than the container the pan may
         * travel from container size minus picture size to 0, e.g. -1000 to 0 for a 2000 px
         * picture in 1000 px; otherwise that axis is locked at its current value.
         */
        FlingAnimator(GameScreen screen, GameBoard board, int startX, int startY) {
            final OverScroller scroller = new OverScroller(screen.getActivity());
            this.scroller = scroller;
            this.scrollerRef = new WeakReference<>(scroller);
            this.boardRef = new WeakReference<>(board);

            screen.setTouchState(GameFragment.TouchState.FLING);

            board.clampPan();

            int origX = (int) board.panX,
                origY = (int) board.panY,
                minX, maxX, minY, maxY;
            float widthDiff = board.fitWidth  * board.zoomScale,
                heightDiff = board.fitHeight * board.zoomScale;

            if (widthDiff > board.containerWidth) {
                minX = board.containerWidth - (int) widthDiff;
                maxX = 0;
            } else minX = maxX = origX;

            if (heightDiff > board.containerHeight) {
                minY = board.containerHeight - (int) heightDiff;
                maxY = 0;
            } else minY = maxY = origY;

            scroller.fling(origX, origY, startX, startY, minX, maxX, minY, maxY);

            lastX = origX;
            lastY = origY;
        }

        /**
         * Forcing the scroller to finish makes the next posted run return without reposting; touch
         * state goes back to NONE.
         */
        public void stopFling(GameScreen screen) {
            final OverScroller scroller = scrollerRef.get();
            if (scroller != null) scroller.forceFinished(true);
            screen.setTouchState(GameFragment.TouchState.NONE);
        }

        /**
         * Stops the scroller and drops the references, so a posted run returns at its first check.
         */
        public void release() {
            final OverScroller scroller = scrollerRef.get();
            if (scroller != null) scroller.forceFinished(true);
            if (scrollerRef != null) {
                scrollerRef.clear();
                scrollerRef = null;
            }
            if (boardRef != null) {
                boardRef.clear();
                boardRef = null;
            }
        }

        /**
         * Turns the scroller's absolute position into a delta since the last frame and passes it
         * to panBy, which applies its own zoom multiplier and clamping; it reposts itself only
         * while the scroller still has motion.
         */
        @Override
        public void run() {
            if (scrollerRef == null) return;
            final OverScroller overScroller = scrollerRef.get();
            if (overScroller == null) return;
            if (boardRef == null) return;
            final GameBoard board = boardRef.get();
            if (board == null) return;
            if (board.isReleased) return;
            if (overScroller.isFinished()) return;

            if (overScroller.computeScrollOffset()) {
                int currentX = overScroller.getCurrX();
                int currentY = overScroller.getCurrY();
                float dx = currentX - lastX;
                float dy = currentY - lastY;
                lastX = currentX;
                lastY = currentY;

                board.panBy(dx, dy);
                board.postFrame(this);
            }
        }
    }

    /**
     * Clamps to minZoom..upperZoomLimit, so 3.0 with limits 0.9 and 2.75 becomes 2.75, then
     * re-anchors the pan and redraws both containers.
     */
    public void setZoomScale(float f) {
        zoomScale = Math.max(minZoom, Math.min(upperZoomLimit, f));
        clampPan();
        applyTransforms();
    }

    /**
     * Clamps first so the board becomes visible with valid margins and pan.
     */
    public void showBoard() {
        clampPan();
        boardLayout.setVisibility(View.VISIBLE);
        applyTransforms();
    }

    /**
     * Marks the gesture as a drag before moving both pictures by the finger delta.
     */
    public void onDrag(GameScreen screen, float dx, float dy) {
        screen.setTouchState(GameFragment.TouchState.DRAG);
        panBy(dx, dy);
    }

    /**
     * Writes the shared transform: both containers get the same scale and horizontal offset and
     * differ vertically only by their margins. The sticker is hidden even after release;
     * everything else is skipped then. Recording lastZoomScale here is what clampPan compares
     * against next time.
     */
    public void applyTransforms() {
        if (secondSticker.isVisible()) {
            secondSticker.hide();
        }
        if (isReleased) return;

        firstContainer.setScaleX(fitScale * zoomScale);
        firstContainer.setScaleY(fitScale * zoomScale);
        firstContainer.setTranslationX(panX + marginX);
        firstContainer.setTranslationY(panY + marginFirstY);

        secondContainer.setScaleX(fitScale * zoomScale);
        secondContainer.setScaleY(fitScale * zoomScale);
        secondContainer.setTranslationX(panX + marginX);
        secondContainer.setTranslationY(panY + marginSecondY);

        firstContainer.requestLayout();
        firstContainer.invalidate();

        secondContainer.requestLayout();
        secondContainer.invalidate();

        lastZoomScale = zoomScale;

        updateZoomButton();
    }

    /**
     * The percentage is truncated, so 2.499x shows 249%, and the label is hidden at exactly 100%.
     * The icon switches only when zoom crosses 100% in the direction matching the current
     * ZoomState; the early returns leave it alone otherwise.
     */
    @SuppressLint("SetTextI18n")
    public void updateZoomButton() {
        if (gameScreenRef == null) return;

        final GameScreen screen = gameScreenRef.get();
        if (screen == null) return;

        View titleText = screen.getZoomText();
        AppCompatButton zoomButton = screen.getZoomButton();

        int zoom = zoomScale == 1 ? 100 : (int)(zoomScale * 100);
        if (zoomPercent != zoom) {
            zoomPercent = zoom;

            screen.setZoomText(zoomPercent + "%");
            if (zoomPercent == 100) {
                if (titleText.getVisibility() != View.GONE) {
                    titleText.setVisibility(View.GONE);
                }
            } else {
                if (titleText.getVisibility() != View.VISIBLE) {
                    titleText.setVisibility(View.VISIBLE);
                }
            }

            if (zoomPercent > 100) {
                if (zoomState != ZoomState.PLUS) return;
                zoomButton.setBackgroundResource(R.drawable.zoom_minus);
                zoomState = ZoomState.MINUS;
            } else {
                if (zoomState != ZoomState.MINUS) return;
                zoomButton.setBackgroundResource(R.drawable.zoom_plus);
                zoomState = ZoomState.PLUS;
            }
        }
    }

    /**
     * Double tap: above 1x return to 1x, otherwise reset the pan and zoom to doubleTapZoom.
     * resetPan also sets the focus to the center, so this zoom-in is anchored on the middle of the
     * image even if setZoomFocus ran just before.
     */
    public void toggleZoom(GameScreen screen) {
        if (zoomScale > 1f) {
            resetZoom(screen);
        } else {
            resetPan();

            startZoomAnimation(screen, doubleTapZoom);
        }
    }

    /**
     * Sets the anchor that the next zoom change keeps in place.
     */
    public void setZoomFocus(float touchX, float touchY) {
        TouchTarget target = hitTestTarget(touchX, touchY);
        setFocusForTarget(touchX, touchY, target);
    }

    /**
     * Measures the fragment frame and derives the container, fitted size, zoom limits, scale span
     * and stroke width from it; returns false while the frame has no size, so the caller measures
     * again later. The bar height comes off the height, and the measured separator thickness comes
     * off the side that is split in two.
     */
    boolean calculateValuesFromFragment(final GameScreen screen, int fixWidth, int fixHeight) {
        Context context = screen.getApplicationContext();
        Activity activity = screen.getActivity();
        View differenceView = screen.getBaseActivity().getFragmentFrame();
        ScreenMetrics dMetrics = new ScreenMetrics(activity);
        displayHeight = dMetrics.windowHeight;
        displayWidth = dMetrics.windowWidth;
        imageWidth = fixWidth;
        imageHeight = fixHeight;
        double imgRatio = imageWidth / ((double) imageHeight);
        orientation = context.getResources().getConfiguration().orientation;
        String preDebugInfo = DebugFlags.enabled ? " preDisplayWidth : "+displayWidth + " |  preDisplayHeight : "+displayHeight+ System.getProperty("line.separator") : "";

        int containerVerticalHeight = differenceView.getHeight();
        int containerHorizontalWidth = differenceView.getWidth();

        if (containerVerticalHeight == 0 || containerHorizontalWidth == 0) {
            Log.e("cScLoadImages", "calculateValuesFromView: 0");
            return false;// false assign to recalculate
        }

        barHeightPx = AppUtils.dpToPx(context, 48);
        separatorHeightPx = AppUtils.dpToPx(context, 3);
        // In landscape the separator stands between side-by-side pictures, so its width is the
        // thickness and the width is halved; in portrait its height comes off the height before
        // halving.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            separatorHeightPx = differenceView.findViewById(R.id.game_difference_separator).getWidth();
            containerWidth = (int) ((containerHorizontalWidth - separatorHeightPx) / 2.0f);
            containerHeight = containerVerticalHeight - barHeightPx;
        } else {
            separatorHeightPx = differenceView.findViewById(R.id.game_difference_separator).getHeight();
            containerWidth = containerHorizontalWidth;
            containerHeight = (int) ((containerVerticalHeight - barHeightPx - separatorHeightPx) / 2.0f);
        }

        // container relatively narrower than the image: fit the width, else fit the height
        if ((double) containerWidth / (double) containerHeight <= imgRatio) {
            // E.g. a 1000 x 700 container with a 1080 x 720 image: 1000 / 700, about 1.43, is at
            // most 1.5, so fitWidth is 1000 and fitHeight round(666.7) = 667.
            fitWidth = containerWidth;
            fitHeight = (int) (Math.round(containerWidth * ((double) imageHeight / (double) imageWidth)));
        } else {
            fitWidth = (int) (Math.round(containerHeight * imgRatio));
            fitHeight = containerHeight;
        }
        fitScale = fitWidth * 1.0f / (imageWidth * 1.0f);

        // sens is the fitted picture's size in inches along the axis with the lower dpi, and
        // maxZoom is image pixels per such inch over 125, clamped to 2..4. E.g. fitWidth 1000 at
        // xdpi 400, below ydpi: 2.5 in, 1080 / 2.5 = 432, / 125 = 3.456; doubleTapZoom is then
        // 2.592 and upperZoomLimit about 3.80.
        float sens = dMetrics.xdpi < dMetrics.ydpi ? fitWidth / dMetrics.xdpi : fitHeight / dMetrics.ydpi;
        maxZoom = (imageWidth / sens) / 125f;
        if (maxZoom < 2f) {
            maxZoom = 2f;
        } else if (maxZoom > 4f) {
            maxZoom = 4f;
        }

        doubleTapZoom = maxZoom * 0.75f;
        if (doubleTapZoom < 1.6f) {
            doubleTapZoom = 1.6f;
        } else if (doubleTapZoom > 2.8f) {
            doubleTapZoom = 2.8f;
        }

        // The screen's scale span is a quarter of the shorter display side, using integer
        // division.
        screen.setScaleSpan(Math.min(dMetrics.displayHeight, dMetrics.displayWidth) / 4);

        upperZoomLimit = maxZoom * 1.10f;
        strokeWidthPx = Math.round((dMetrics.xdpi / 160) * 3);

        if(DebugFlags.enabled) {
            showDebugOverlay(preDebugInfo, activity);
        }
        return true;
    }

    /**
     * Last-resort layout from screen metrics alone, used when neither view has been measured, so
     * it cannot fail and returns nothing. It starts from the window size, takes off cutout insets
     * or applies a size cap, then subtracts a 48 dp bar and a 3 dp separator before fitting the
     * picture the same way as the measured methods.
     */
    void calculateValuesFromScreen(final GameScreen screen, int fixWidth, int fixHeight) {
        Context context = screen.getApplicationContext();
        Activity activity = screen.getActivity();
        ScreenMetrics dMetrics = new ScreenMetrics(activity);
        displayHeight = dMetrics.windowHeight;
        displayWidth = dMetrics.windowWidth;
        imageWidth = fixWidth;
        imageHeight = fixHeight;
        double imgRatio = imageWidth / ((double) imageHeight);
        orientation = context.getResources().getConfiguration().orientation;
        barHeightPx = AppUtils.dpToPx(context, 48);
        separatorHeightPx = AppUtils.dpToPx(context, 3);
        String preDebugInfo = DebugFlags.enabled ? " preDisplayWidth : "+displayWidth + " |  preDisplayHeight : "+displayHeight+ System.getProperty("line.separator") : "";

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                // Android 10 and later subtract the cutout's safe insets; Android 9 instead caps
                // the width at the settings' short size when that size is non-zero; earlier
                // versions change nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DisplayCutout displayCutout = activity.getWindowManager().getDefaultDisplay().getCutout();
                        if (DebugFlags.enabled) {
                            preDebugInfo = preDebugInfo + " preDisplayWidth : "+displayWidth + System.getProperty("line.separator") +
                                    " preDisplayHeight : "+displayHeight + System.getProperty("line.separator") +
                                    " coutRight: "+displayCutout.getSafeInsetRight() + " | coutLeft: "+ displayCutout.getSafeInsetLeft() +
                                    System.getProperty("line.separator")
                                    +  " coutTop: "+displayCutout.getSafeInsetTop() + " | " +
                                    "coutBottom: "+displayCutout.getSafeInsetBottom() + System.getProperty("line.separator");
                        }
                        // keep the board out of the display cutout
                        displayHeight -= (displayCutout.getSafeInsetTop() + displayCutout.getSafeInsetBottom());
                        displayWidth -= (displayCutout.getSafeInsetLeft() + displayCutout.getSafeInsetRight());
                    } else {
                        final GameSettings settings = GameSettings.getInstance(context);
                        int maxScreenSize = settings.getShortSizePx(context);
                        if (displayWidth > maxScreenSize && maxScreenSize != 0) {
                            displayWidth = maxScreenSize;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("notch", "error");
                ErrorLogger.logException(ex);
                final GameSettings settings = GameSettings.getInstance(context);
                int maxScreenSize = settings.getShortSizePx(context);
                if (displayWidth > maxScreenSize && maxScreenSize != 0) {
                    displayWidth = maxScreenSize;
                }
            }

            containerWidth = (int) ((displayWidth - separatorHeightPx) / 2.0f);
            containerHeight = (displayHeight - barHeightPx);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DisplayCutout displayCutout = activity.getWindowManager().getDefaultDisplay().getCutout();
                        if (DebugFlags.enabled) {
                            preDebugInfo = preDebugInfo + " coutRight: "+displayCutout.getSafeInsetRight() + " | coutLeft: "+ displayCutout.getSafeInsetLeft() +
                                        System.getProperty("line.separator")
                                        +  " coutTop: "+displayCutout.getSafeInsetTop() + " | " +
                                        "coutBottom: "+displayCutout.getSafeInsetBottom() + System.getProperty("line.separator");
                        }
                        // keep the board out of the display cutout
                        displayHeight -= (displayCutout.getSafeInsetTop() + displayCutout.getSafeInsetBottom());
                        displayWidth -= (displayCutout.getSafeInsetLeft() + displayCutout.getSafeInsetRight());
                    } else {
                        final GameSettings settings = GameSettings.getInstance(context);
                        int maxScreenSize = settings.getShortSizePx(context);
                        // In portrait on Android 9 the height is capped only when it exceeds the
                        // short size by less than a quarter: 2000 with a cap of 1800 passes, since
                        // 1600 is under 1800, and becomes 1800, while 2500 stays.
                        if (displayHeight > maxScreenSize && displayHeight * 0.8f < maxScreenSize) {
                            displayHeight = maxScreenSize;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("notch", "error");
                    ErrorLogger.logException(ex);
                    final GameSettings settings = GameSettings.getInstance(context);
                    int maxScreenSize = settings.getShortSizePx(context);
                    if (displayHeight > maxScreenSize && displayHeight * 0.8f < maxScreenSize) {
                        displayHeight = maxScreenSize;
                    }
                }
            }

            containerWidth = displayWidth;
            containerHeight = (int) (((displayHeight - barHeightPx - separatorHeightPx) / 2.0f));
        }

        // container relatively narrower than the image: fit the width, else fit the height
        if ((double) containerWidth / (double) containerHeight <= imgRatio) {
            fitWidth = containerWidth;
            fitHeight = (int) (Math.round(containerWidth * ((double) imageHeight / (double) imageWidth)));
        } else {
            fitWidth = (int) (Math.round(containerHeight * imgRatio));
            fitHeight = containerHeight;
        }
        fitScale = fitWidth * 1.0f / (imageWidth * 1.0f);

        float sens = dMetrics.xdpi < dMetrics.ydpi ? fitWidth / dMetrics.xdpi : fitHeight / dMetrics.ydpi;
        maxZoom = (imageWidth / sens) / 125f;
        if (maxZoom < 2f) {
            maxZoom = 2f;
        } else if (maxZoom > 4f) {
            maxZoom = 4f;
        }

        doubleTapZoom = maxZoom * 0.75f;
        if (doubleTapZoom < 1.6f) {
            doubleTapZoom = 1.6f;
        } else if (doubleTapZoom > 2.8f) {
            doubleTapZoom = 2.8f;
        }

        screen.setScaleSpan(Math.min(dMetrics.displayHeight, dMetrics.displayWidth) / 4);

        upperZoomLimit = maxZoom * 1.10f;
        strokeWidthPx = Math.round((dMetrics.xdpi / 160) * 3);

        if(DebugFlags.enabled) {
            showDebugOverlay(preDebugInfo, activity);
        }
    }

    /**
     * Measures the board view passed in; unlike the fragment measurement it subtracts no bar, and
     * it returns false while the view has no size. In landscape the two containers sit side by
     * side and in portrait one above the other, each getting half of what the separator leaves,
     * with integer division.
     */
    boolean calculateValuesFromView(final GameScreen screen, final View differenceView, int fixWidth, int fixHeight) {
        Context context = screen.getApplicationContext();
        Activity activity = screen.getActivity();
        ScreenMetrics dMetrics = new ScreenMetrics(activity);
        displayHeight = dMetrics.windowHeight;
        displayWidth = dMetrics.windowWidth;
        imageWidth = fixWidth;
        imageHeight = fixHeight;
        double imgRatio = imageWidth / ((double) imageHeight);
        orientation = context.getResources().getConfiguration().orientation;
        String preDebugInfo = DebugFlags.enabled ? " preDisplayWidth : "+displayWidth + " |  preDisplayHeight : "+displayHeight+ System.getProperty("line.separator") : "";

        int differenceViewVerticalHeight = differenceView.getHeight();
        int differenceViewHorizontalWidth = differenceView.getWidth();
        separatorHeightPx = differenceView.findViewById(R.id.game_difference_separator).getWidth();

        if (differenceViewVerticalHeight == 0 || differenceViewHorizontalWidth == 0) {
            Log.e("cScLoadImages", "calculateValuesFromView: 0");
            return false;// false assign to recalculate
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            separatorHeightPx = differenceView.findViewById(R.id.game_difference_separator).getWidth();
            containerWidth = ((differenceViewHorizontalWidth - separatorHeightPx) / 2);
            containerHeight = (differenceViewVerticalHeight);
        } else {
            separatorHeightPx = (differenceView.findViewById(R.id.game_difference_separator).getHeight());
            containerWidth = differenceViewHorizontalWidth;
            containerHeight = ((differenceViewVerticalHeight - separatorHeightPx) / 2);
        }

        // container relatively narrower than the image: fit the width, else fit the height
        if ((double) containerWidth / (double) containerHeight <= imgRatio) {
            fitWidth = containerWidth;
            fitHeight = (int) (Math.round(containerWidth * ((double) imageHeight / (double) imageWidth)));
        } else {
            fitWidth = (int) (Math.round(containerHeight * imgRatio));
            fitHeight = containerHeight;
        }
        fitScale = fitWidth * 1.0f / (imageWidth * 1.0f);

        float sens = dMetrics.xdpi < dMetrics.ydpi ? fitWidth / dMetrics.xdpi : fitHeight / dMetrics.ydpi;
        maxZoom = (imageWidth / sens) / 125f;
        if (maxZoom < 2f) {
            maxZoom = 2f;
        } else if (maxZoom > 4f) {
            maxZoom = 4f;
        }

        doubleTapZoom = maxZoom * 0.75f;
        if (doubleTapZoom < 1.6f) {
            doubleTapZoom = 1.6f;
        } else if (doubleTapZoom > 2.8f) {
            doubleTapZoom = 2.8f;
        }

        screen.setScaleSpan(Math.min(dMetrics.displayHeight, dMetrics.displayWidth) / 4);

        upperZoomLimit = maxZoom * 1.10f;
        strokeWidthPx = Math.round((dMetrics.xdpi / 160) * 3);

        if(DebugFlags.enabled) {
            showDebugOverlay(preDebugInfo, activity);
        }

        return true;
    }

    /**
     * Builds the debug text from the current measurements and hands it to the UI thread to show.
     */
    void showDebugOverlay(String preDebugInfo, Activity activity) {
        Context context = activity.getApplicationContext();
        // Add debug view to the layout container
        AppCompatTextView debugView = new AppCompatTextView(activity);
        debugView.setTag("DEBUG_VIEW_START");
        debugView.setTextColor(Color.WHITE);

        final String debugInfo = (preDebugInfo + " displayHeight : "+displayHeight + System.getProperty("line.separator")) +
                        " getDisplayLongSizePx : "+ GameSettings.getInstance(context).getShortSizePx(context) + System.getProperty("line.separator")
                        + " getDisplayShortSizePx : "+ GameSettings.getInstance(context).getLongSizePx(context) + System.getProperty("line.separator")
                        + " displayWidth : "+displayWidth + System.getProperty("line.separator") +
                        " BAR_HEIGHT_PX : "+barHeightPx + System.getProperty("line.separator") +
                        " SEPARATOR_HEIGHT_PX : "+separatorHeightPx + System.getProperty("line.separator");
        activity.runOnUiThread(() -> showDebugView(activity, debugView, debugInfo, context));
    }

    /**
     * Marks the board released first, so queued animator frames and applyTransforms calls return
     * early, then drops views, effects, animators and the screen reference. release(screen) needs
     * the marker list and image views this discards, so it belongs before cleanUp; a null met
     * along the way is logged.
     */
    public void cleanUp() {
        isReleased = true;
        try {
            boardLayout = null;
            secondImageView = null;
            firstImageView = null;

            firstFrame = null;
            secondFrame = null;

            firstContainer = null;
            secondContainer = null;

            if (secondSticker != null) {
                secondSticker.cleanUp();
                secondSticker = null;
            }

            if (remarkEffect != null) {
                remarkEffect.cleanUp();
                remarkEffect = null;
            }

            if (missStickerAnimator != null) {
                missStickerAnimator.cleanUp();
                missStickerAnimator = null;
            }

            if (gameScreenRef != null) {
                gameScreenRef.clear();
                gameScreenRef = null;
            }

            if (foundMarkers != null) {
                for (DifferenceViews differenceViews : foundMarkers) {
                    differenceViews.clear();
                }
                foundMarkers.clear();
                foundMarkers = null;
            }

            if (zoomAnimator != null) {
                zoomAnimator.release();
                zoomAnimator = null;
            }

            if (flingAnimator != null) {
                flingAnimator.release();
                flingAnimator = null;
            }

            if (firstAnimView != null && firstAnimView.getAnimation() != null) {
                firstAnimView.clearAnimation();
                firstAnimView = null;
            }
            if (secondAnimView != null && secondAnimView.getAnimation() != null) {
                secondAnimView.clearAnimation();
                secondAnimView = null;
            }
            if (thirdAnimView != null && thirdAnimView.getAnimation() != null) {
                thirdAnimView.clearAnimation();
                thirdAnimView = null;
            }
            if (fourthAnimView != null && fourthAnimView.getAnimation() != null) {
                fourthAnimView.clearAnimation();
                fourthAnimView = null;
            }

        } catch (NullPointerException ex) {
            ErrorLogger.logException(ex);
            Log.e("cleanUp: ", "error screen");
        }
    }


    /**
     * Removes each pair of stars from both containers and starts a fresh list.
     */
    public void clearFoundMarkers() {
        for (DifferenceViews differenceViews : foundMarkers) {
            differenceViews.removeViews(firstContainer, secondContainer);
        }
        foundMarkers.clear();
        foundMarkers = new ArrayList<>();
    }

    /**
     * Clears the stars, releases both picture views and the finish image, then empties Glide's
     * memory cache unless the screen is closing; a null met along the way is logged rather than
     * thrown.
     */
    public void release(GameScreen screen) {
        try {
            Activity activity = screen.getActivity();

            // call to clear each item drawn
            clearFoundMarkers();

            if (firstImageView != null) {
                firstImageView.release(activity);
            }
            if (secondImageView != null) {
                secondImageView.release(activity);
            }
            if (screen.getFinishScreen() != null)
            screen.getFinishScreen().clearFinishImage(activity);

            if (screen.isClosing()) return;

            Glide.get(screen.getApplicationContext())
            .clearMemory();
        } catch (NullPointerException ex) {
            ErrorLogger.logException(ex);
            Log.e("rDiffIFromView: ", "error releasing");
        }

    }

    /**
     * Maps a point in viewA into viewB's unscaled coordinates: the offset between the two views on
     * screen is added and the sum divided by the combined scale. E.g. A at (0, 300), B at (0,
     * 100), point (50, 40) and scale 0.5 give ((0 + 50) / 0.5, (200 + 40) / 0.5) = (100, 480).
     */
    public Point convertPoint(View viewA, View viewB, Point viewACoord) {
        int[] viewAScreenCoord = new int[2];
        int[] viewBScreenCoord = new int[2];
        viewA.getLocationOnScreen(viewAScreenCoord);
        viewB.getLocationOnScreen(viewBScreenCoord);

        final float s = fitScale * zoomScale;
        float pointX = ((viewAScreenCoord[0] - viewBScreenCoord[0]) + viewACoord.x) / s;
        float pointY = ((viewAScreenCoord[1] - viewBScreenCoord[1]) + viewACoord.y) / s;

        return new Point((int) pointX, (int) pointY);
    }

}
