/*
 * Decodes a level's two pictures off the main thread. The "a" picture is decoded straight from a
 * drawable resource. The "b" picture is built by drawing the level's "b" overlay on top of the "a"
 * bitmap, so "a" must exist first. Drawables are looked up by a name built from the level number
 * and a suffix. An OutOfMemoryError in either decode is caught, recorded in a flag, and leaves
 * that picture null.
 */
package com.welnora.findthedifferences.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.welnora.findthedifferences.viewCustom.DifferenceImageView;

import app.util.AppUtils;
import game.screen.GameScreen;

public class DifferencesImageLoader extends AsyncTask<Context, Void, Bitmap[]>
{
    private final int lvNumber;
    private final int rHeight;
    private final int rWidth;
    private final int imgHeight;
    private final int imgWidth;
    private GameScreen gameController;
    /**
     * Set when either decode runs out of memory. doInBackground still returns its array, with null
     * in the affected slots.
     */
    private boolean outOfMemoryError;

    public DifferencesImageLoader(GameScreen gameController, DifferenceImageView imageDiff, DifferenceImageView imageSame, int imgWidth, int imgHeight, int rWidth, int rHeight, int lvNumber)
    {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.rWidth = rWidth;
        this.rHeight = rHeight;
        this.gameController = gameController;
        this.lvNumber = lvNumber;
        outOfMemoryError = false;
    }

    private Bitmap getBitmap(Context context, int lvNumber, String versionOf)
    {
        Bitmap img = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        try
        {
            // Builds the resource name; for example, level 3 with suffix "a" gives level_3a.
            // getIdentifier returns 0 when no drawable has that name.
            int id = context.getResources().getIdentifier(String.format("level_%1$s%2$s", lvNumber, versionOf), "drawable", context.getPackageName());
            img = BitmapFactory.decodeResource(context.getResources(), id, options);
        } catch (OutOfMemoryError err)
        {
            outOfMemoryError = true;
            return null;
        }

        return img;
    }

    // Draws the level's overlay PNG on top of the background into a new bitmap
    private Bitmap loadPngAndGenerateBitmap(Context context, Bitmap background, int lvNumber, String versionOf)
    {
        Bitmap img = null;
        Bitmap imgPNG = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inMutable = true;

        try
        {
            int id = context.getResources().getIdentifier(String.format("level_%1$s%2$s", lvNumber, versionOf), "drawable", context.getPackageName());
            imgPNG = BitmapFactory.decodeResource(context.getResources(), id, options);

            if (imgPNG != null)
            {
                // decodeResource may ignore inMutable, so the overlay is passed through
                // AppUtils.toMutableBitmap before setHasAlpha is applied to it.
                if (!imgPNG.isMutable())
                {
                    imgPNG = AppUtils.toMutableBitmap(imgPNG);
                }

                imgPNG.setHasAlpha(true);
                // The composite takes the overlay's width, height and config. The background is
                // drawn unscaled from the top-left, so any part of it outside the overlay's bounds
                // is clipped.
                img = Bitmap.createBitmap(imgPNG.getWidth(), imgPNG.getHeight(), imgPNG.getConfig());

                Canvas canvas = new Canvas(img);

                // Order matters: the background is drawn first, then the overlay, so the overlay's
                // transparent pixels let the "a" picture show through.
                canvas.drawBitmap(background, new Matrix(),null);
                canvas.drawBitmap(imgPNG, 0, 0, null);

                // The overlay is recycled once it has been drawn; only the composite is returned.
                if (imgPNG != null) imgPNG.recycle();
            }
        } catch (OutOfMemoryError err)
        {
            outOfMemoryError = true;
            return null;
        }

        return img;
    }

    @Override
    protected Bitmap[] doInBackground(Context... context)
    {
        // Slot 0 holds the "a" bitmap and slot 1 the composite; either may be null.
        Bitmap[] imgs = new Bitmap[2];

        Bitmap b1 = getBitmap(context[0], lvNumber, "a");
        // The "a" bitmap is the background of the "b" composite, so it must load first; without
        // it there is no composite.
        Bitmap b2 = b1 == null ? null : loadPngAndGenerateBitmap(context[0], b1, lvNumber, "b");

        imgs[0] = b1;
        imgs[1] = b2;

        return imgs;
    }

    @Override
    protected void onPostExecute(Bitmap[] imgs)
    {
    }
}
