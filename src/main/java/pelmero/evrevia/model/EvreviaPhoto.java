/*
 * Holds one photo parsed from a JSON object and turns its fields into display values. The JSON
 * constructor fills each field only when its key is present, parses the poster as a user with
 * 75-pixel thumbnails, and picks one thumbnail from the list. getDateInWord turns the stored
 * timestamp into relative wording, and like and unlike keep the liked flag and the like count in
 * step.
 */
package pelmero.evrevia.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.sf.jfuzzydate.FuzzyDateFormat;
import net.sf.jfuzzydate.FuzzyDateFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvreviaPhoto {

    private String pid;
    private String url;
    private String description;
    private int likesCount;
    private int commentsCount;
    private EvreviaUser user;
    private String taken_at;
    private boolean liked;
    private EvreviaImage thumb;

    private static final String TAG = "EvreviaPhoto";

    public EvreviaPhoto() {
    }

    /**
     * A missing key leaves its field at the Java default (null, 0 or false). A present key of the
     * wrong type throws JSONException and stops parsing there, so fields read earlier keep their
     * values and later ones stay at defaults.
     */
    public EvreviaPhoto(JSONObject json) {
        try {
            if(json.has("pid"))
                pid = json.getString("pid");
            if(json.has("url"))
                url = json.getString("url");
            if(json.has("description"))
                description = json.getString("description");
            if(json.has("likes_count"))
                likesCount = json.getInt("likes_count");
            if(json.has("comments_count"))
                commentsCount = json.getInt("comments_count");
            if(json.has("user"))
                user = new EvreviaUser(json.getJSONObject("user"),
                                false, 75);
            if(json.has("taken_at"))
                taken_at = json.getString("taken_at");
            if(json.has("liked"))
                liked = json.getBoolean("liked");
            if(json.has("thumbnails"))
            {
                JSONArray thumbs = json.getJSONArray("thumbnails");

                int n = thumbs.length();

                // keep the first 100px-wide thumbnail once found, otherwise take the latest
                for(int i = 0; i < n; i++)
                {
                    EvreviaImage t = new EvreviaImage(thumbs.getJSONObject(i));

                    // Example: widths 50, 100, 200 give 50, then 100, which is then kept; widths
                    // 50, 200 end on 200. An empty array leaves thumb null.
                    if(thumb == null)
                        thumb = t;
                    else
                        if(thumb.getWidth() == 100)
                            continue;
                        else
                            thumb = t;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public EvreviaImage getThumb() {
        return thumb;
    }

    public EvreviaUser getUser() {
        return user;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getPid() {
        return pid;
    }

    /**
     * Returns an empty string when no timestamp is stored and the raw timestamp when it does not
     * fit the pattern; otherwise it returns jfuzzydate's distance wording from now.
     */
    public String getDateInWord() {
        String result = "";
        if(taken_at == null)
            result = "";
        else
        {
            // Z takes a numeric offset such as +0900; input that does not fit the pattern throws
            // ParseException.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ");
            try {
                Locale locale = Locale.getDefault();
                FuzzyDateFormatter format = FuzzyDateFormat.getInstance();
                
                Log.d(TAG, locale.toString());
                
                // Only the exact locales ko and ko_KR get Korean wording; every other default
                // locale gets English.
                if(locale.equals(Locale.KOREAN) || locale.equals(Locale.KOREA))
                {
                    Log.d(TAG, "korean");
                    result = format.formatDistance(sdf.parse(taken_at), Locale.KOREA);
                }
                else
                {
                    result = format.formatDistance(sdf.parse(taken_at), Locale.ENGLISH);
                }
                
                
            } catch (ParseException e) {
                e.printStackTrace();
                result = taken_at;
            }
        }

        return result;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }
    
    public boolean getLiked()
    {
        return liked;
    }

    /**
     * The count moves only when the flag changes: unliked with 5 likes becomes liked with 6, and a
     * second call leaves 6.
     */
    public void like()
    {
        if(liked == false)
        {
            likesCount++;
        }
        
        liked = true;
    }
    
    /**
     * Mirrors like: 6 likes while liked become 5, and calling it again leaves 5.
     */
    public void unlike()
    {
        if(liked)
        {
            likesCount--;
        }
        
        liked = false;
    }
}
