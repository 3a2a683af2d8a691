/*
 * Holds the data of one tour and turns its numeric category and difficulty codes into icons and
 * localized display text. A tour is created with its id, which then never changes, and every other
 * field is filled one by one through setters. Any field not yet set keeps its default of null, 0,
 * -1 or an empty list. The three static helpers need no tour instance. They switch over the
 * category constants or the difficulty value and return either a bitmap from the icon factory
 * singleton or a string resource read through the application context.
 */
package ch.corridor5.opm.outdooractive.shapelayer;

import android.graphics.Bitmap;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.IconFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder: setters store values without validation, and getters return the stored
 * references themselves, lists included.
 */
public class OutdoorActiveTour
{
    public static final String OA_COPYRIGHT = "\u00A9 by OutdoorActive";

    // Constants for the tour categories
    public static final int TOURCAT_WANDERUNG = 5556059;
    public static final int TOURCAT_THEMENWEG = 5556060;
    public static final int TOURCAT_FERNWANDERWEG = 5556061;
    public static final int TOURCAT_PILGERWEG = 5556062;
    public static final int TOURCAT_RADFAHREN = 5556064;
    public static final int TOURCAT_MOUNTAINBIKE = 5556065;
    public static final int TOURCAT_MTBTRANSALP = 5556066;
    public static final int TOURCAT_RENNRAD = 5556067;
    public static final int TOURCAT_FERNRADWEG = 5556068;
    public static final int TOURCAT_NORDICWALKING = 5556071;
    public static final int TOURCAT_JOGGING = 5556072;
    public static final int TOURCAT_TRAILRUNNING = 5556073;
    public static final int TOURCAT_INLINESKATING = 5556074;
    public static final int TOURCAT_KLETTERSTEIG = 5556076;
    public static final int TOURCAT_BERGTOUR = 5556077;
    public static final int TOURCAT_HOCHTOUR = 5556078;
    public static final int TOURCAT_ALPINKLETTERN = 5556079;
    public static final int TOURCAT_WINTERWANDERN = 5556081;
    public static final int TOURCAT_RODELN = 5556082;
    public static final int TOURCAT_SKITOUR = 5556083;
    public static final int TOURCAT_SCHNEESCHUH = 5556084;
    public static final int TOURCAT_LANGLAUF = 5556085;
    public static final int TOURCAT_SKIFREERIDE = 5556086;
    public static final int TOURCAT_EISKLETTERN = 5556087;
    public static final int TOURCAT_EISTOUR = 5556088;
    public static final int TOURCAT_SKIDURCHQUERUNG = 5556089;
    public static final int TOURCAT_STADTRUNDGANG = 5556091;
    public static final int TOURCAT_CANYONING = 5556093;
    public static final int TOURCAT_KANU = 5556094;
    public static final int TOURCAT_KAJAK = 5556095;
    public static final int TOURCAT_REITEN = 5556098;
    public static final int TOURCAT_KUTSCHFAHRT = 5556097;
    public static final int TOURCAT_PFERDESCHLITTEN = 5556099;

    /**
     * Set only by the constructor and never by a setter, so a tour's id is fixed for its whole
     * lifetime.
     */
    private String id = null;
    private String title = null;
    /**
     * Defaults to 0; this class only stores and returns it and never orders tours by it.
     */
    private int ranking = 0;
    /**
     * Holds one of the TOURCAT_ values once set. The default 0 matches none of them, so for an
     * unset type getIconForTour returns null and getTypeNameForTour returns the default text.
     */
    private int type = 0;
    private String frontEndType = null;
    /**
     * Null until setStartingPoint runs, and getStartingPoint then returns null.
     */
    private MapPosition startingPoint = null;
    /**
     * Starts as an empty list. getTrack hands out this same list, so callers can add points in
     * place, while setTrack replaces the reference outright.
     */
    private List<MapPosition> track = new ArrayList<MapPosition>();
    
    /**
     * This and every text field down to startingPointDesc stay null until set, so callers must
     * check for null before showing them.
     */
    private String directions = null;
    private String tip = null;
    private String shortText = null;
    private String longText = null;
    private String elevationProfileId = null;
    private String equipment = null;
    private String safetyGuidelines = null;
    private String gettingThere = null;
    private String publicTransit = null;
    private String parking = null;
    private String additionalInformation = null;
    private String startingPointDesc = null;
    /**
     * -1 is the value before any setter runs, for this field and the four numeric fields below;
     * nothing in this class reads it as a special case except getDifficultyAsText.
     */
    private int timeMin = -1;
    private int difficulty = -1; // 1 = easy, 2 = medium, 3 = hard
    private double length = -1;
    private double ascent = -1;
    private double descent = -1;
    /**
     * No setter replaces this list. Image ids are added through the list returned by
     * getImageIdList, which is this very object.
     */
    private List<String> imageIdList = new ArrayList<String>();
    /**
     * Source name, source URL and author likewise default to null.
     */
    private String sourceName = null;
    private String sourceUrl = null;
    private String author = null;
    
    /**
     * Only the id is taken here; every other field keeps its default until its own setter is
     * called.
     */
    public OutdoorActiveTour(String tourId)
    {
        id = tourId;
    }
    
    public String getId()
    {
        return id;
    }

    public MapPosition getStartingPoint()
    {
        return startingPoint;
    }

    public void setStartingPoint(MapPosition startingPoint)
    {
        this.startingPoint = startingPoint;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getRanking()
    {
        return ranking;
    }

    public void setRanking(int ranking)
    {
        this.ranking = ranking;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getFrontEndType()
    {
        return frontEndType;
    }

    public void setFrontEndType(String frontEndType)
    {
        this.frontEndType = frontEndType;
    }
    
    public List<MapPosition> getTrack()
    {
        // Returns the live list, not a copy, so changes the caller makes show up in this tour.
        return track;
    }
    
    public void setTrack(List<MapPosition> track)
    {
        // Stores the given reference as is, so caller and tour share the list afterwards; passing
        // null makes getTrack return null.
        this.track = track;
    }

    public List<String> getImageIdList()
    {
        return imageIdList;
    }
    
    public String getImageId(int imgIndex)
    {
        // Delegates to ArrayList.get, so an index below 0 or at or beyond the list size throws
        // IndexOutOfBoundsException.
        return imageIdList.get(imgIndex);
    }

    public String getDirections()
    {
        return directions;
    }

    public void setDirections(String directions)
    {
        this.directions = directions;
    }

    public String getTip()
    {
        return tip;
    }

    public void setTip(String tip)
    {
        this.tip = tip;
    }

    public String getShortText()
    {
        return shortText;
    }

    public void setShortText(String shortText)
    {
        this.shortText = shortText;
    }

    public String getLongText()
    {
        return longText;
    }

    public void setLongText(String longText)
    {
        this.longText = longText;
    }

    public String getElevationProfileId()
    {
        return elevationProfileId;
    }

    public void setElevationProfileId(String elevationProfileId)
    {
        this.elevationProfileId = elevationProfileId;
    }

    public String getEquipment()
    {
        return equipment;
    }

    public void setEquipment(String equipment)
    {
        this.equipment = equipment;
    }

    public String getSafetyGuidelines()
    {
        return safetyGuidelines;
    }

    public void setSafetyGuidelines(String safetyGuidelines)
    {
        this.safetyGuidelines = safetyGuidelines;
    }

    public String getGettingThere()
    {
        return gettingThere;
    }

    public void setGettingThere(String gettingThere)
    {
        this.gettingThere = gettingThere;
    }

    public String getPublicTransit()
    {
        return publicTransit;
    }

    public void setPublicTransit(String publicTransit)
    {
        this.publicTransit = publicTransit;
    }

    public String getParking()
    {
        return parking;
    }

    public void setParking(String parking)
    {
        this.parking = parking;
    }

    public String getAdditionalInformation()
    {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation)
    {
        this.additionalInformation = additionalInformation;
    }

    public String getStartingPointDesc()
    {
        return startingPointDesc;
    }

    public void setStartingPointDesc(String startingPointDesc)
    {
        this.startingPointDesc = startingPointDesc;
    }

    public int getTimeMin()
    {
        return timeMin;
    }

    public void setTimeMin(int timeMin)
    {
        this.timeMin = timeMin;
    }

    public int getDifficulty()
    {
        return difficulty;
    }

    /**
     * Accepts any int; values other than 1, 2 and 3 are later shown as not available by
     * getDifficultyAsText.
     */
    public void setDifficulty(int difficulty)
    {
        this.difficulty = difficulty;
    }

    public double getLength()
    {
        return length;
    }

    public void setLength(double length)
    {
        this.length = length;
    }

    public double getAscent()
    {
        return ascent;
    }

    public void setAscent(double ascent)
    {
        this.ascent = ascent;
    }

    public double getDescent()
    {
        return descent;
    }

    public void setDescent(double descent)
    {
        this.descent = descent;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl)
    {
        this.sourceUrl = sourceUrl;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    /**
     * Returns the correct icon for the given tour type.
     * 
     * @param type the tour type.
     * @return the associated bitmap icon, or null if the type has none.
     */
    public static Bitmap getIconForTour(int type)
    {
        // Stays null for every type without a case below. Those types are TOURCAT_FERNRADWEG,
        // TOURCAT_ALPINKLETTERN, TOURCAT_EISKLETTERN, TOURCAT_EISTOUR, TOURCAT_SKIDURCHQUERUNG,
        // TOURCAT_KAJAK and TOURCAT_PFERDESCHLITTEN, plus any value that is not a category
        // constant, such as the default 0.
        Bitmap iconBitmap = null;
        
        // Each case asks the icon factory singleton for a name made of the prefix big plus a
        // number. For example, TOURCAT_WANDERUNG (5556059) loads big12000, and the same number
        // appears in tourtype12000_txt used by getTypeNameForTour. A new category therefore needs
        // both an icon name here and a string resource there.
        switch (type)
        {
            case OutdoorActiveTour.TOURCAT_WANDERUNG:
                iconBitmap = IconFactory.getInstance().getIconForName("big12000");
                break;
            case OutdoorActiveTour.TOURCAT_THEMENWEG:
                iconBitmap = IconFactory.getInstance().getIconForName("big12200");
                break;
            case OutdoorActiveTour.TOURCAT_FERNWANDERWEG:
                iconBitmap = IconFactory.getInstance().getIconForName("big12400");
                break;
            case OutdoorActiveTour.TOURCAT_PILGERWEG:
                iconBitmap = IconFactory.getInstance().getIconForName("big12410");
                break;
            case OutdoorActiveTour.TOURCAT_RADFAHREN:
                iconBitmap = IconFactory.getInstance().getIconForName("big12030");
                break;
            case OutdoorActiveTour.TOURCAT_MOUNTAINBIKE:
                iconBitmap = IconFactory.getInstance().getIconForName("big12060");
                break;
            case OutdoorActiveTour.TOURCAT_MTBTRANSALP:
                iconBitmap = IconFactory.getInstance().getIconForName("big12020");
                break;
            case OutdoorActiveTour.TOURCAT_RENNRAD:
                iconBitmap = IconFactory.getInstance().getIconForName("big12070");
                break;
            case OutdoorActiveTour.TOURCAT_NORDICWALKING:
                iconBitmap = IconFactory.getInstance().getIconForName("big13000");
                break;
            case OutdoorActiveTour.TOURCAT_JOGGING:
                iconBitmap = IconFactory.getInstance().getIconForName("big12150");
                break;
            case OutdoorActiveTour.TOURCAT_TRAILRUNNING:
                iconBitmap = IconFactory.getInstance().getIconForName("big12320");
                break;
            case OutdoorActiveTour.TOURCAT_INLINESKATING:
                iconBitmap = IconFactory.getInstance().getIconForName("big12080");
                break;
            case OutdoorActiveTour.TOURCAT_KLETTERSTEIG:
                iconBitmap = IconFactory.getInstance().getIconForName("big12120");
                break;
            case OutdoorActiveTour.TOURCAT_BERGTOUR:
                iconBitmap = IconFactory.getInstance().getIconForName("big12050");
                break;
            case OutdoorActiveTour.TOURCAT_HOCHTOUR:
                iconBitmap = IconFactory.getInstance().getIconForName("big12510");
                break;
            case OutdoorActiveTour.TOURCAT_WINTERWANDERN:
                iconBitmap = IconFactory.getInstance().getIconForName("big12130");
                break;
            case OutdoorActiveTour.TOURCAT_RODELN:
                iconBitmap = IconFactory.getInstance().getIconForName("big12090");
                break;
            case OutdoorActiveTour.TOURCAT_SKITOUR:
                iconBitmap = IconFactory.getInstance().getIconForName("big12010");
                break;
            case OutdoorActiveTour.TOURCAT_SCHNEESCHUH:
                iconBitmap = IconFactory.getInstance().getIconForName("big12100");
                break;
            case OutdoorActiveTour.TOURCAT_LANGLAUF:
                iconBitmap = IconFactory.getInstance().getIconForName("big5610");
                break;
            case OutdoorActiveTour.TOURCAT_SKIFREERIDE:
                iconBitmap = IconFactory.getInstance().getIconForName("big12040");
                break;
            case OutdoorActiveTour.TOURCAT_STADTRUNDGANG:
                iconBitmap = IconFactory.getInstance().getIconForName("big12220");
                break;
            case OutdoorActiveTour.TOURCAT_CANYONING:
                iconBitmap = IconFactory.getInstance().getIconForName("big12280");
                break;
            case OutdoorActiveTour.TOURCAT_KANU:
                iconBitmap = IconFactory.getInstance().getIconForName("big12300");
                break;
            case OutdoorActiveTour.TOURCAT_KUTSCHFAHRT:
                iconBitmap = IconFactory.getInstance().getIconForName("big12370");
                break;
            case OutdoorActiveTour.TOURCAT_REITEN:
                iconBitmap = IconFactory.getInstance().getIconForName("big12360");
                break;
        }
        
        // Returned exactly as the factory gave it; no fallback icon is substituted when the type
        // has no case.
        return iconBitmap;
    }
    
    /**
     * Returns the difficulty as a text.
     * 
     * @param difficulty the difficulty value.
     * @return the text.
     */
    public static String getDifficultyAsText(int difficulty)
    {
        String result;
        
        // Maps 1, 2 and 3 to the easy, medium and difficult strings. Every other value, including
        // the unset default -1 and 0, falls to the not-available string. Strings are read from the
        // application context on each call, so the text follows the current locale.
        switch (difficulty)
        {
            case 1:
                result = OutdoorAtlasApp.getContext().getString(R.string.easy_txt);
                break;
            case 2:
                result = OutdoorAtlasApp.getContext().getString(R.string.medium_txt);
                break;
            case 3:
                result = OutdoorAtlasApp.getContext().getString(R.string.difficult_txt);
                break;
            default:
                result = OutdoorAtlasApp.getContext().getString(R.string.na_txt);
                break;
        }
        
        return result;
    }

    /**
     * Returns a String representation of the tour type.
     * 
     * @param type the type.
     * @return the String representation.
     */
    public static String getTypeNameForTour(int type)
    {
        String result;
        
        // Most categories have a string of their own. TOURCAT_ALPINKLETTERN, TOURCAT_EISKLETTERN,
        // TOURCAT_KAJAK and TOURCAT_PFERDESCHLITTEN name the default string explicitly.
        // TOURCAT_EISTOUR, TOURCAT_SKIDURCHQUERUNG and unknown values reach it through the default
        // branch, so every input yields some text.
        switch (type)
        {
            case OutdoorActiveTour.TOURCAT_WANDERUNG:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12000_txt);
                break;
            case OutdoorActiveTour.TOURCAT_THEMENWEG:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12200_txt);
                break;
            case OutdoorActiveTour.TOURCAT_FERNWANDERWEG:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12400_txt);
                break;
            case OutdoorActiveTour.TOURCAT_PILGERWEG:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12410_txt);
                break;
            case OutdoorActiveTour.TOURCAT_RADFAHREN:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12030_txt);
                break;
            case OutdoorActiveTour.TOURCAT_MOUNTAINBIKE:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12060_txt);
                break;
            case OutdoorActiveTour.TOURCAT_MTBTRANSALP:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12020_txt);
                break;
            case OutdoorActiveTour.TOURCAT_RENNRAD:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12070_txt);
                break;
            // TOURCAT_FERNRADWEG gets a name of its own here even though getIconForTour has no
            // icon for it, so it shows text without an icon.
            case OutdoorActiveTour.TOURCAT_FERNRADWEG:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype13550_txt);
                break;
            case OutdoorActiveTour.TOURCAT_NORDICWALKING:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype13000_txt);
                break;
            case OutdoorActiveTour.TOURCAT_JOGGING:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12150_txt);
                break;
            case OutdoorActiveTour.TOURCAT_TRAILRUNNING:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12320_txt);
                break;
            case OutdoorActiveTour.TOURCAT_INLINESKATING:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12080_txt);
                break;
            case OutdoorActiveTour.TOURCAT_KLETTERSTEIG:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12120_txt);
                break;
            case OutdoorActiveTour.TOURCAT_BERGTOUR:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12050_txt);
                break;
            case OutdoorActiveTour.TOURCAT_HOCHTOUR:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12510_txt);
                break;
            case OutdoorActiveTour.TOURCAT_ALPINKLETTERN:
                // Explicit default text; giving this category its own name means adding a new
                // string resource and changing only this case.
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtypedefault_txt);
                break;
            case OutdoorActiveTour.TOURCAT_WINTERWANDERN:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12130_txt);
                break;
            case OutdoorActiveTour.TOURCAT_RODELN:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12090_txt);
                break;
            case OutdoorActiveTour.TOURCAT_SKITOUR:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12010_txt);
                break;
            case OutdoorActiveTour.TOURCAT_SCHNEESCHUH:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12100_txt);
                break;
            case OutdoorActiveTour.TOURCAT_LANGLAUF:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype5610_txt);
                break;
            case OutdoorActiveTour.TOURCAT_SKIFREERIDE:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12040_txt);
                break;
            case OutdoorActiveTour.TOURCAT_EISKLETTERN:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtypedefault_txt);
                break;
            case OutdoorActiveTour.TOURCAT_STADTRUNDGANG:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12220_txt);
                break;
            case OutdoorActiveTour.TOURCAT_CANYONING:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12280_txt);
                break;
            case OutdoorActiveTour.TOURCAT_KANU:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12300_txt);
                break;
            case OutdoorActiveTour.TOURCAT_KAJAK:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtypedefault_txt);
                break;
            case OutdoorActiveTour.TOURCAT_KUTSCHFAHRT:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12370_txt);
                break;
            case OutdoorActiveTour.TOURCAT_REITEN:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtype12360_txt);
                break;
            case OutdoorActiveTour.TOURCAT_PFERDESCHLITTEN:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtypedefault_txt);
                break;
            // Catches the unset type 0 as well as TOURCAT_EISTOUR and TOURCAT_SKIDURCHQUERUNG,
            // which have no case of their own.
            default:
                result = OutdoorAtlasApp.getContext().getString(R.string.tourtypedefault_txt);
                break;
        }
        
        return result;
    }
}
