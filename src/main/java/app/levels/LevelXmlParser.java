/*
 * Builds a RoundState for one level by streaming an XML document through a pull parser. The class
 * also implements LevelDataSource with methods that return null or zero or do nothing. The static
 * parser walks start and end tags in order. A levelGame element whose first attribute equals the
 * level number opens an entry, and each difference inside it starts a cluster with two
 * coordinates. Point elements add to that cluster, and closing the difference stores it as a
 * PointCluster region. All attributes are read by position, not by name.
 */
package app.levels;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.welnora.findthedifferences.data.DataStore;
import com.welnora.findthedifferences.data.LevelGroup;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.data.LevelItem;
import com.welnora.findthedifferences.data.LevelProgress;
import com.welnora.findthedifferences.RoundState;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.adapters.PointCluster;
import exceptions.LevelException;
import logging.ErrorLogger;

//data source based on XML file

public class LevelXmlParser implements LevelDataSource{

	
	/**
	 * Used to decode the stream, so text attributes such as author, license and hint are read as
	 * UTF-8 whatever the platform default is.
	 */
	public final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
	
	/**
	 * Read level data in XML format and return a new RoundState for the given level.
	 * The given RoundState is returned if the level is not found or the data cannot be read.
	 */
	public static RoundState parseLevelXml( RoundState roundInfo,  int levelNr, Context c, InputStream in_s ) {
		
			// These flags track nesting, while pointArray, x and y collect the current difference
			// until its end tag.
			boolean inEntry= false;
			boolean inCluster = false;
			ArrayList<Point> pointArray = new ArrayList<Point>();
			int x = 0, y = 0;
			
			XmlPullParserFactory  factory;
			try {
				
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
	            XmlPullParser  xpp = factory.newPullParser();  // create a parser
	            xpp.setInput(new InputStreamReader(in_s,UTF8_CHARSET));
	            int eventType = xpp.getEventType();
	            String tn="";
	            
	            while ( eventType != XmlPullParser.END_DOCUMENT) {
	            	
	                if(eventType == XmlPullParser.START_TAG) {
	                    // Start of a tag
	                    tn =  xpp.getName();
	                    
	                    // entry of the requested level
	                    if (!inEntry && tn.equalsIgnoreCase("levelGame")) {
	                    	// A non-numeric value throws, is caught below and stops parsing, so
	                    	// the method returns whatever roundInfo holds at that moment, possibly
	                    	// a half-filled round.
	                    	int entryNr = Integer.parseInt(xpp.getAttributeValue(0));	                         	
	                    	// A later entry with the same number builds a new RoundState, so the
	                    	// last duplicate wins.
	                    	if (  entryNr ==  levelNr ) {
	                    		inEntry=true;
		                    	// A fresh object replaces the caller's, so regions are never added
		                    	// onto the RoundState passed in.
		                    	roundInfo = new RoundState();
			                   	roundInfo.setLevelId(levelNr);
			                    // Positions 1 to 7 hold extra penalty, penalty, bonus image,
			                    // author, first image, license and hint, in that order; a
			                    // non-numeric value at 1 or 2 ends parsing as above.
			                    roundInfo.setExtraPenalty(Integer.parseInt(xpp.getAttributeValue(1)));
			                    roundInfo.setPenalty(Integer.parseInt(xpp.getAttributeValue(2)));
			                    roundInfo.setBonusImageName(xpp.getAttributeValue(3));
			                    roundInfo.setAuthor(xpp.getAttributeValue(4));
			                    roundInfo.setFirstImageName(xpp.getAttributeValue(5));
			                    
			                    
			                    roundInfo.setLicenseText(xpp.getAttributeValue(6));
			                    roundInfo.setHintText(xpp.getAttributeValue(7));
			                     
	                    	}
	                    }
	                    
	                    else if ( inEntry && tn.equalsIgnoreCase("difference")) {
	                    	inCluster =  true;
	                    	// These two values are held until the closing difference tag, where
	                    	// they go into the PointCluster with its points.
	                    	x = Integer.parseInt(xpp.getAttributeValue(0));
	                    	y = Integer.parseInt(xpp.getAttributeValue(1));
	                    } 
	                        // here's where you can see which point we have
	                    else if( inEntry && inCluster && tn.equalsIgnoreCase("point")) {
	                    	// A point counts only inside a difference of the matching entry, and
	                    	// points anywhere else are skipped.
	                    	int px = Integer.parseInt(xpp.getAttributeValue(0));
	                		int py = Integer.parseInt(xpp.getAttributeValue(1));
	                    	pointArray.add(new Point( px,py));
	                    }
	                        
	                } else if(eventType == XmlPullParser.END_TAG) {
	                    // end of a tag
	                    tn =  xpp.getName();
	                    // End tags outside the matching entry are ignored; with entries 3 and 5
	                    // and levelNr 5, nothing from entry 3 is stored.
	                    if ( inEntry ) {
	                    	if (  inCluster && tn.equalsIgnoreCase("difference")) {
	                    		// toArray copies the points before the list is cleared for the
	                    		// next difference, and a difference without points gives an empty
	                    		// array.
	                    		roundInfo.addRegion(new PointCluster(pointArray.toArray( new Point[pointArray.size()]),x,y));
	                    		pointArray.clear();	                    		
	                    		inCluster = false;
	                    	}
	                    	else 
	                    	 if ( tn.equalsIgnoreCase("levelGame")) {
	                    		// Parsing continues to the end of the document after this.
	                    		inEntry = false;
	                    	}
	                    	
	                    }
	                    
	                }
	                // go to the next XML element
	                eventType = xpp.next();
	            }
	            in_s.close();            
	        
	            
			} catch(Exception e) {
				// We have a problem
				ErrorLogger.logException(e);
				// After logging, control falls through to the return, so a read error never
				// reaches the caller as an exception.
				Log.e("getLevelDataXML: ","error reading data");
			}
	         
	       // If no entry matched, this is the same object the caller passed in.
	       return roundInfo;
	}

	@Override
	public void saveProgress(LevelProgress progress, Context c) {
		
	}

	@Override
	public int getLevelStars(Context c, int levelNr) {
		// Returns zero for every level.
		return 0;
	}

	@Override
	public RoundState loadRound(RoundState data, int levelNr, Context c) {
		// Returns null; a round from XML is obtained only through the static parseLevelXml.
		return null;
	}

	@Override
	public ArrayList<LevelGroup> getLevelStates(Context c) {
		return null;
	}

	@Override
	public ArrayList<LevelInfo> getAllLevels(Context c) {
		return null;
	}

	@Override
	public LevelItem loadPictureInfo(int levelNr, Context c) throws LevelException {
		// Declares LevelException but returns null without throwing.
		return null;
	}

	@Override
	public DataStore getDataStore(Context c) {
		return null;
	}

	@Override
	public void saveLevel(RoundState data, Context c) {
	}

	@Override
	public void saveLevelStates(ArrayList<LevelGroup> list, Context c) {
	}

	@Override
	public LevelInfo loadLevelInfo(int levelNr, Context c) throws LevelException {
		return null;
	}

	@Override
	public void clearData(Context c) {
	}

	@Override
	public void resetLevel(int levelNr, Context c, boolean unlock) {
	}
	
	

}
