/*
 * Builds a LevelList in the background from the repository's levels and the stored context, then
 * hides the progress bar on the main thread once loading ends.
 */
package com.welnora.findthedifferences.loaders;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.welnora.findthedifferences.LevelList;
import com.welnora.findthedifferences.LevelRepository;

public class LevelListLoader extends AsyncTask<Void, Void, LevelList>
{
    Context context;
    ProgressBar progressBar;
    AppCompatTextView textRemaining;

    public LevelListLoader(Context context, ProgressBar progressBar, AppCompatTextView textRemaining)
    {
        this.context = context;
        this.progressBar = progressBar;
        this.textRemaining = textRemaining;
    }

    @Override
    protected LevelList doInBackground(Void... params)
    {
        // Obtained through the same getInstance entry point that LevelGameLoader uses.
        LevelRepository levelRepository = LevelRepository.getInstance(context);

        return new LevelList(levelRepository.getLevels(context), context);
    }

    @Override
    protected void onPostExecute(LevelList levelList)
    {
        // onPostExecute runs on the main thread after doInBackground, which is why the progress
        // bar can be changed here. GONE also removes the bar from layout rather than only hiding
        // it.
        progressBar.setVisibility(View.GONE);
        super.onPostExecute(levelList);
    }
}
