/*
 * Feeds a RecyclerView from a LevelListBase whose entries can be level previews, section headers,
 * a more-levels card, a more-games image or a house ad slot. getItemViewType asks the list what
 * each position is and maps it to a code from 0 to 4. onCreateViewHolder inflates the matching
 * layout into a holder that stores the same code, and onBindViewHolder dispatches on that stored
 * code to one bind method per kind. The activity, listener, list and asset pack manager are held
 * weakly, so the data queries and click handlers fetch them again on each use and treat a cleared
 * reference as an empty list or a no-op.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.AdGate;
import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.viewCustom.CircleImageView;

import download.levels.LevelPackDownloader;
import cytevio.CyteVio;
import logging.ErrorLogger;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LevelsAdapter extends RecyclerView.Adapter<LevelsAdapter.SlotViewHolder> {

    /**
     * More-levels and more-games taps are also reported through these two methods, so an
     * implementer tells them apart from level taps by position or view.
     */
    public interface OnSlotClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Each subclass constructor sets viewType, and onBindViewHolder reads it to choose the binder
     * whose cast matches this holder's concrete class.
     */
    static class SlotViewHolder extends RecyclerView.ViewHolder {

        /**
         * 0 header, 1 level preview, 2 more levels, 3 more games, 4 ads house; these are the same
         * codes that getItemViewType returns.
         */
        int viewType;

        SlotViewHolder(View itemView) {
            super(itemView);
        }

        int getViewType() {
            return viewType;
        }
    }

    private static class PreviewViewHolder extends SlotViewHolder {

        TextView levelNumberText;
        ConstraintLayout previewContainer;
        CircleImageView thumbnailImage;
        AppCompatImageView starsImage;
        AppCompatImageView medalImage;

        PreviewViewHolder(View itemView) {

            super(itemView);

            this.levelNumberText = itemView.findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            this.previewContainer = itemView.findViewById(R.id.level_normal_preview_container);
            this.thumbnailImage = itemView.findViewById(R.id.levels_slot_item_preview_thumbnail);
            this.starsImage = itemView.findViewById(R.id.levels_slot_item_preview_stars);
            this.medalImage = itemView.findViewById(R.id.levels_slot_item_preview_medal);

            this.viewType = 1;
        }

    }

    private static class HeaderViewHolder extends SlotViewHolder {

        TextView headerText;

        HeaderViewHolder(View itemView) {

            super(itemView);

            this.headerText = itemView.findViewById(R.id.levels_slot_header_text);
            this.viewType = 0;
        }

    }

    private static class MoreLevelsViewHolder extends SlotViewHolder {

        CardView moreLevelsCard;

        MoreLevelsViewHolder(View itemView) {

            super(itemView);

            this.moreLevelsCard = itemView.findViewById(R.id.levels_slot_more_levels_container);
            this.viewType = 2;
        }

    }

    private static class MoreGamesViewHolder extends SlotViewHolder {

        AppCompatImageView moreGamesImage;
        MoreGamesViewHolder(View itemView) {

            super(itemView);

            this.moreGamesImage = itemView.findViewById(R.id.level_slot_more_games);
            this.viewType = 3;
        }

    }

    /**
     * Caches no child views; bindAdsHouse looks up the text and icon views on every bind.
     */
    private static class AdsHouseViewHolder extends SlotViewHolder {

        AdsHouseViewHolder(View itemView) {

            super(itemView);

            this.viewType = 4;
        }

    }

    /**
     * Weak, so the adapter does not keep the list alive; once it is collected getItemCount reports
     * 0.
     */
    private WeakReference<LevelListBase> dataRef;

    private WeakReference<AssetPackManager> assetPackManagerRef;
    private WeakReference<OnSlotClickListener> listenerRef;
    private WeakReference<Activity> activityRef;

    public LevelsAdapter(Activity activity, OnSlotClickListener listener, LevelListBase levels) {

        this.activityRef = new WeakReference<>(activity);
        this.dataRef = new WeakReference<>(levels);
        // Taken from the application context once and used only to resolve image paths for levels
        // whose pack is not available.
        this.assetPackManagerRef = new WeakReference<>(AssetPackManagerFactory.getInstance(activity.getApplicationContext()));
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Every slot kind spans a single column.
     */
    public int getSlotSpanSize() {
        return 1;
    }

    /**
     * To query the {@link LevelListBase} backend object to know if an element
     * is a preview slot.
     *
     * @param position The position in the {@link #dataRef} that we want to query.
     * @return True if the element is a preview slot.
     */
    public boolean isLevelPreviewSlot(int position) {
        LevelListBase levels = dataRef.get();
        return levels != null && levels.size() != 0 && levels.isLevel(position);
    }

    /**
     * To query the {@link LevelListBase} backend object to know if an element
     * is a header slot.
     *
     * @param position The position in the {@link #dataRef} that we want to query.
     * @return True if the element is a header slot.
     */
    private boolean isHeaderSlot(int position) {
        LevelListBase levels = dataRef.get();
        return levels != null && levels.size() != 0 && levels.isHeader(position);
    }

    /**
     * To query the {@link LevelListBase} backend object to know if an element
     * is a more levels card slot.
     *
     * @param position The position in the {@link #dataRef} that we want to query.
     * @return True if the element is a more levels slot.
     */
    private boolean isMoreLevelsSlot(int position) {
        LevelListBase levels = dataRef.get();
        return levels != null && levels.size() != 0 && levels.isMoreLevels(position);
    }

    /**
     * To query the {@link LevelListBase} backend object to know if an element
     * is a more games card slot.
     *
     * @param position The position in the {@link #dataRef} that we want to query.
     * @return True if the element is a more games slot.
     */
    private boolean isMoreGamesSlot(int position) {
        LevelListBase levels = dataRef.get();
        return levels != null && levels.size() != 0 && levels.isMoreGames(position);
    }

    /**
     * To query the {@link LevelListBase} backend object to know if an element
     * is shown as an ads house slot.
     *
     * @param position The position in the {@link #dataRef} that we want to query.
     * @return True if the element is shown as an ads house slot.
     */
    private boolean isAdsHouseSlot(int position) {
        LevelListBase levels = dataRef.get();
        // Ads house slots are the entries the list marks through isDiffVersion.
        return levels != null && levels.size() != 0 && levels.isDiffVersion(position);
    }

    /**
     * To set the reference to {@link LevelListBase} object used
     * by {@link LevelsAdapter}.
     * @param newDataRef The {@link LevelListBase} new data backend.
     */
    public void setData(LevelListBase newDataRef) {

        // The caller must keep newDataRef strongly reachable, or the list can be collected and the
        // adapter then shows nothing; notifyDataSetChanged rebinds every visible slot.
        this.dataRef = new WeakReference<>(newDataRef);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(LevelsAdapter.SlotViewHolder holder, int position) {

        // Fetched once per bind and passed down, so each binder works on the same snapshot.
        LevelListBase levels = dataRef.get();
        Activity activity = activityRef.get();

        // Dispatches on the code stored in the holder rather than recomputing it from position, so
        // each cast below matches the layout the holder was inflated with; an unknown code is
        // treated as a preview, the same fallback used in getItemViewType and onCreateViewHolder.
        if(holder.getViewType() == 1)
            bindPreview(activity, levels, holder, position);
        else if(holder.getViewType() == 0)
            bindHeader(levels, holder, position);
        else if(holder.getViewType() == 2)
            bindMoreLevels(holder, position);
        else if(holder.getViewType() == 3)
            bindMoreGames(holder, position);
        else if (holder.getViewType() == 4)
            bindAdsHouse(activity, levels, holder, position);
        else
            bindPreview(activity, levels, holder, position);
    }

    private void bindPreview(Activity activity, LevelListBase levels, SlotViewHolder holder, int position) {

        PreviewViewHolder previewViewHolder = (PreviewViewHolder) holder;
        LevelInfo levelInfo;

        // With no list, or an empty one, all three images get the placeholder icon; the number
        // label and click listeners are not touched.
        if (levels == null || levels.size() == 0) {

            previewViewHolder.thumbnailImage.setImageResource(R.drawable.ic_image_white);
            previewViewHolder.starsImage.setImageResource(R.drawable.ic_image_white);
            previewViewHolder.medalImage.setImageResource(R.drawable.ic_image_white);

        } else {

            // Item
            levelInfo = levels.getItem(position).getLevel();

            // Label with level number
            String numberProgressText = String.valueOf(levelInfo.getLevelIndex() + 1);
            // The index is zero-based and the label is one-based, so index 0 displays as "1".
            previewViewHolder.levelNumberText.setText(numberProgressText);

            // Level Thumbnail
            int levelNumber = levelInfo.getLevelIndex();

            // The two failures are logged and swallowed, so one missing or unreadable thumbnail
            // still leaves this slot's stars, medal and click listeners bound below.
            try {

                // The thumbnail comes from a bundled drawable when the pack check passes, and
                // otherwise from a file inside the asset pack whose path is built with the same
                // "a" suffix.
                if (LevelPackDownloader.isPackAvailable(levelNumber)) {

                    Resources res = activity.getResources();
                    final String DRAWABLE = "drawable";
                    final String SEPARATOR = "_";
                    final String PICTURE_SUFFIX = "a";
                    // For levelNumber 4 the name is "level_4a"; getIdentifier returns 0 when no
                    // drawable has that name.
                    String levelThumbName = "level" + SEPARATOR + levelNumber + PICTURE_SUFFIX;
                    int levelResID = res.getIdentifier(levelThumbName,
                            DRAWABLE, activity.getPackageName());

                    // Decoded at 128×128 and centre-cropped, with the disk cache off and no
                    // crossfade; if the load fails the broken-image icon is shown.
                    com.bumptech.glide.Glide.with(activity.getApplicationContext())
                            .load(levelResID)
                            .override(128, 128)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(R.drawable.ic_icon_broken_image)
                            .dontAnimate()
                            .into(previewViewHolder.thumbnailImage);
                } else {

                    String levelPath = LevelPackDownloader.getLevelPath(
                            assetPackManagerRef.get(), levelNumber, "a");
                    // Same decode settings as the bundled branch, but with no error drawable set.
                    com.bumptech.glide.Glide.with(activity.getApplicationContext())
                            .load(Uri.fromFile(new File(levelPath)))
                            .override(128, 128)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .dontAnimate()
                            .into(previewViewHolder.thumbnailImage);
                }
            } catch (IllegalStateException ex) {
                Log.e("Binding adapter", "glide exception");
                ErrorLogger.logError(ex);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("PackageNF adapter", "glide exception " + levelNumber);
                ErrorLogger.logError(e);
            }

            // Medal and Stars Images
            bindPreviewStats(activity.getApplicationContext(), previewViewHolder,
                    levelInfo.getStarsTotal(),
                    levelInfo.getStars(),
                    levelInfo.getMedal());

            // OnClick listeners
            previewViewHolder.previewContainer.setOnClickListener(view -> onItemClick(position, view));
            previewViewHolder.previewContainer.setOnLongClickListener(view -> onItemLongClick(position, view));
        }

    }

    /**
     * Returns null for a missing or empty list and for header positions; any other kind of slot
     * still goes through getItem(pos).getLevel().
     */
    public LevelInfo getLevelAt(int pos) {

        LevelListBase levels = dataRef.get();

        if (levels != null && levels.size() != 0 && !levels.isHeader(pos))
            return levels.getItem(pos).getLevel();

        return null;
    }

    /**
     * Stars are always drawn from the total and earned counts, while the medal appears only in
     * colour mode and is otherwise hidden with GONE.
     */
    private void bindPreviewStats(Context context, PreviewViewHolder previewViewHolder, int progress, int stars, int medal) {

        int starsGet = stars;
        int starsTotal = progress;
        PreviewStats.setStars(previewViewHolder.starsImage, starsTotal, starsGet);

        int medalGet = medal;
        // The colour-mode setting is read again on every bind, so a change shows up the next time
        // a slot is bound.
        boolean colorMode = GameSettings.getInstance(context).getColorMode(context);
        if(colorMode)
            PreviewStats.setMedal(previewViewHolder.medalImage, medalGet, starsTotal);
        else
            previewViewHolder.medalImage.setVisibility(View.GONE);
    }

    private void bindHeader(LevelListBase levels, SlotViewHolder holder, int position) {

        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

        CharSequence headerText;

        // With no list, or an empty one, the header falls back to the generic section title
        // string.
        if (levels == null || levels.size() == 0)
            headerText = headerViewHolder.headerText.getContext().getText(R.string.levels_section_title);
        else {

            // Otherwise the text is the title stored in the list entry at this position.
            headerText = levels.getItem(position).getTitle();
        }

        // Label
        headerViewHolder.headerText.setText(headerText);
    }

    private void bindMoreLevels(SlotViewHolder holder, int position) {

        MoreLevelsViewHolder moreLevelsViewHolder = (MoreLevelsViewHolder) holder;

        if(moreLevelsViewHolder != null)
            // Card
            moreLevelsViewHolder.moreLevelsCard.setOnClickListener(view -> onMoreLevelsClick(position, view));
    }

    private void bindMoreGames(SlotViewHolder holder, int position) {

        MoreGamesViewHolder moreGamesViewHolder = (MoreGamesViewHolder) holder;

        // Listeners are attached only when the layout contains the more-games image id.
        if(moreGamesViewHolder.moreGamesImage != null) {

            // Thumbnail
            moreGamesViewHolder.moreGamesImage.setOnClickListener(view -> onMoreGamesClick(position, view));
            moreGamesViewHolder.moreGamesImage.setOnLongClickListener(view -> onMoreGamesLongClick(position, view));
        }
    }

    private void bindAdsHouse(Activity activity, LevelListBase levels, SlotViewHolder holder, int position) {

        final int TEXT = R.id.ads_house_text;
        final int ICON = R.id.ads_house_icon;
        final String IMAGE_DIR = "imageDir";
        final int PRIVATE_MODE = Context.MODE_PRIVATE;

        AdsHouseViewHolder adsHouseViewHolder = (AdsHouseViewHolder) holder;

        ConstraintLayout adsHouse = (ConstraintLayout) adsHouseViewHolder.itemView;
        AppCompatTextView adsHouseText = adsHouse.findViewById(TEXT);
        AppCompatImageView adsHouseIcon = adsHouse.findViewById(ICON);
        // The house ad icon is cached as icon.png in the app-private "imageDir" directory, and
        // whether that file exists decides which branch runs.
        File dir = activity.getApplicationContext().getDir(IMAGE_DIR, PRIVATE_MODE);
        File iconFile = new File(dir, "icon.png");

        // Without a cached icon the slot gets no text or icon and only opens the developer page
        // when tapped.
        if(!iconFile.exists())
            adsHouse.setOnClickListener(view -> onAdHouseClick(view));
        else {
            RequestBuilder<Drawable> request;
            request = com.bumptech.glide.Glide.with(adsHouseIcon).load(iconFile);
            request = request.fitCenter();
            request = request.placeholder(R.drawable.ic_image_white);
            request = request.error(R.drawable.ic_icon_broken_image);
            request.into(adsHouseIcon);

            // The banner text and link come from loadBanner on a new background thread, which
            // hands its results back to the UI thread before touching any view.
            new Thread(() -> {loadBanner(adsHouseText, adsHouse); }).start();
        }
    }

    private void onAdHouseClick(View view) {

        Activity activity = activityRef.get();

        if(activity != null)
            AdGate.openDeveloperPage(activity);
    }

    /**
     * Does nothing once the activity has been collected.
     */
    private void openUrl(String url, View view) {

        Activity activity = activityRef.get();

        if(activity != null) {

            Intent showBrowser = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            showBrowser.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // The intent starts from the application context, which is why FLAG_ACTIVITY_NEW_TASK
            // is set: Android requires it when the context is not an activity.
            activity.getApplicationContext().startActivity(showBrowser);
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread; any exception is logged, so a bad ad entry
     * leaves the slot unbound instead of crashing the list.
     */
    private void bindBanner(AppCompatTextView adsHouseText, String desc, ConstraintLayout adsHouse, String uri) {
        try {

            adsHouseText.setText(desc);
            // Replaces any earlier listener, so the tap opens the ad's own URI.
            adsHouse.setOnClickListener(view -> openUrl(uri, view));
        } catch (Exception e) {
            ErrorLogger.logError(e);
            Log.e("adapter: ", "error generating banner");
        }
    }

    private void onBannerFallbackClick(View view) {

        Activity activity = activityRef.get();

        if(activity != null)
            AdGate.openDeveloperPage(activity);
    }

    /**
     * Reads the cached house ad JSON; when it is present, the description and URI are bound on the
     * UI thread, and when the activity or the JSON is missing the slot falls back to opening the
     * developer page.
     */
    private void loadBanner(AppCompatTextView adsHouseText, ConstraintLayout adsHouse) {

        Activity activity = activityRef.get();
        boolean noHouseAd = true;
        JSONObject houseAd = null;

        if(activity != null)
            houseAd = CyteVio.readCachedJson(activity.getApplicationContext());

        if (houseAd != null) {

            String desc = CyteVio.getAppDesc(houseAd);
            String uri = CyteVio.getAppUri(houseAd);
            noHouseAd = false;

            if(activity != null)
                activity.runOnUiThread(() -> {bindBanner(adsHouseText, desc, adsHouse, uri);});
        }

        // noHouseAd is still true when the activity was gone or no cached JSON was read; view.post
        // runs the listener change on the UI thread.
        if(noHouseAd)
            adsHouse.post(() -> adsHouse.setOnClickListener(view -> onBannerFallbackClick(view)));
    }

    private void onItemClick(int idx, View view) {

        OnSlotClickListener listener = listenerRef.get();

        if(listener != null)
            listener.onItemClick(view, idx);
    }

    /**
     * Returns true so the long press is consumed even when no listener is registered.
     */
    private boolean onItemLongClick(int idx, View view) {

        OnSlotClickListener listener = listenerRef.get();

        if(listener != null)
            listener.onItemLongClick(view, idx);

        return true;
    }

    /**
     * Reported as an ordinary item click; the listener has to recognise the more-games position
     * itself.
     */
    private void onMoreGamesClick(int idx, View view) {

        OnSlotClickListener listener = listenerRef.get();

        if(listener != null)
            listener.onItemClick(view, idx);
    }

    /**
     * Consumes the long press in every case, like onItemLongClick.
     */
    private boolean onMoreGamesLongClick(int idx, View view) {

        OnSlotClickListener listener = listenerRef.get();

        if(listener != null)
            listener.onItemLongClick(view, idx);

        return true;
    }

    /**
     * Reported as an ordinary item click as well.
     */
    private void onMoreLevelsClick(int idx, View view) {

        OnSlotClickListener listener = listenerRef.get();

        if(listener != null)
            listener.onItemClick(view, idx);
    }

    @Override
    public int getItemCount() {

        // Guards against a null reference holder as well as a collected list; both cases give 0
        // items.
        if(dataRef == null)
            return 0;

        LevelListBase levels = dataRef.get();

        if(levels == null || levels.size() == 0)
            return 0;

        return levels.size();
    }

    /**
     * The checks run in order and the first match wins; a position no check claims is shown as a
     * level preview.
     */
    @Override
    public int getItemViewType(int position) {

        if(isLevelPreviewSlot(position))
            return 1;

        if(isHeaderSlot(position))
            return 0;

        if(isMoreLevelsSlot(position))
            return 2;

        if(isMoreGamesSlot(position))
            return 3;

        if (isAdsHouseSlot(position))
            return 4;

        return 1;
    }

    /**
     * Each layout is inflated with attachToRoot false because RecyclerView attaches item views
     * itself; unknown codes get a preview holder.
     */
    @Override
    public LevelsAdapter.SlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        SlotViewHolder viewHolder;

        View itemView;

        if(viewType == 1) {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_item_preview, parent, false);
            viewHolder = new PreviewViewHolder(itemView);

        } else if(viewType == 0) {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_header, parent, false);
            viewHolder = new HeaderViewHolder(itemView);

        } else if(viewType == 2) {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_more_levels, parent, false);
            viewHolder = new MoreLevelsViewHolder(itemView);

        } else if(viewType == 3) {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_more_games, parent, false);
            viewHolder = new MoreGamesViewHolder(itemView);

        } else if(viewType == 4) {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_list_ads_house_diff_version, parent, false);
            viewHolder = new AdsHouseViewHolder(itemView);

        } else {

            itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.levels_slot_item_preview, parent, false);
            viewHolder = new PreviewViewHolder(itemView);
        }

        return viewHolder;
    }

}
