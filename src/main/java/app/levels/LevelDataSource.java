/*
 * Declares the operations a level store offers. They cover loading a round, a picture entry or
 * level details by number, reading and saving grouped level states, saving a round and progress,
 * and querying stars. They also cover resetting one level and clearing all data. Every method
 * takes an Android Context, and the two loaders by number declare LevelException.
 */
package app.levels;

import android.content.Context;

import com.welnora.findthedifferences.data.DataStore;
import com.welnora.findthedifferences.data.LevelGroup;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.data.LevelItem;
import com.welnora.findthedifferences.data.LevelProgress;
import com.welnora.findthedifferences.RoundState;

import java.util.ArrayList;

import exceptions.LevelException;

public interface LevelDataSource {

	//methods to access the data
	public RoundState loadRound(RoundState data, int levelNr, Context c);
	
	public ArrayList<LevelGroup> getLevelStates(Context c);
	public ArrayList<LevelInfo> getAllLevels(Context c);
	
	public void saveLevelStates(ArrayList<LevelGroup> list, Context c);	
	
	/**
	 * Loading by number may throw LevelException. Apart from loadLevelInfo, the other methods declare
	 * no checked failure.
	 */
	public LevelItem loadPictureInfo(int levelNr, Context c) throws LevelException;
	public LevelInfo loadLevelInfo(int itemNr, Context c) throws LevelException;
	public DataStore getDataStore(Context c);
	
	public void saveLevel(RoundState data, Context c);
	
	public void saveProgress(LevelProgress progress, Context c);	
	
	public void clearData(Context c);
	public int getLevelStars(Context c, int levelNr);
	
	public void resetLevel(int levelNr, Context c, boolean unlock);
	
}
