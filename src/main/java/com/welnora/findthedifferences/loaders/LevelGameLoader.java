/*
 * Loads one level off the main thread through LevelRepository, using the controller's context,
 * then hands the resulting Level to the controller on the main thread. Only the first parameter is
 * read, as the level number.
 */
package com.welnora.findthedifferences.loaders;

import android.os.AsyncTask;

import com.welnora.findthedifferences.GameController;
import com.welnora.findthedifferences.Level;
import com.welnora.findthedifferences.LevelRepository;

public class LevelGameLoader extends AsyncTask<Integer, Void, Level>
{
    private GameController gameController;

    public LevelGameLoader(GameController gameController)
    {
        this.gameController = gameController;
    }

    @Override
    protected Level doInBackground(Integer... params)
    {
        int lvNumber = params[0];

        LevelRepository levelRepository = LevelRepository.getInstance(gameController.getContext());

        return levelRepository.loadLevel(lvNumber, gameController.getContext());
    }

    @Override
    protected void onPostExecute(Level level)
    {
        gameController.onLevelLoaded(level);
        // Drops the reference once the level is delivered, so the finished task no longer holds
        // the controller.
        gameController = null;
    }
}
