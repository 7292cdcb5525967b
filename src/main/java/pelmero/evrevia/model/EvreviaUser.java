/*
 * Holds a user profile parsed from JSON, including which sharing services the account has linked.
 * The three-argument constructor does all the parsing, and the shorter ones default to small
 * thumbnails of width 100. Profile fields are read key by key. A profile picture is chosen from
 * profile_pictures according to largeThumb and thumbWidth, and the services array becomes an
 * AdditionalShare whose fields mark the linked services.
 */
package pelmero.evrevia.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvreviaUser {

    private String userName;
    private String displayName;
    private String profilePicUrl;
    private int followersCnt;
    private int followingsCnt;
    private int photosCnt;
    private String web;
    private String description;
    private AdditionalShare share;

    public EvreviaUser() {
    }

    public EvreviaUser(JSONObject json) {
        this(json, false);
    }

    /**
     * Each field holds the service id string itself when that service appears in the array and
     * null otherwise, so a non-null getter means the service is linked.
     */
    public class AdditionalShare {
        String twitter;
        String facebook;
        String flickr;
        String tumblr;
        String weibo;
        String posterous;

        public AdditionalShare() {

        }

        /**
         * Ids other than the six known names are ignored, and a repeated id sets the same field
         * again. A malformed element is logged and skipped without stopping the loop.
         */
        public AdditionalShare(JSONArray services) {
            int n = services.length();
            for (int i = 0; i < n; i++) {
                try {
                    JSONObject service = services.getJSONObject(i);

                    if (service.has("id")) {
                        String id = service.getString("id");

                        if (id.equals("twitter"))
                            twitter = id;
                        else if (id.equals("facebook"))
                            facebook = id;
                        else if (id.equals("tumblr"))
                            tumblr = id;
                        else if (id.equals("weibo"))
                            weibo = id;
                        else if (id.equals("flickr"))
                            flickr = id;
                        else if (id.equals("posterous"))
                            posterous = id;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public String getFacebook() {
            return facebook;
        }

        public String getTwitter() {
            return twitter;
        }

        public String getFlickr() {
            return flickr;
        }

        public String getTumblr() {
            return tumblr;
        }

        public String getWeibo() {
            return weibo;
        }

        public String getPosterous() {
            return posterous;
        }
    }

    public EvreviaUser(JSONObject json, boolean largeThumb) {
        this(json, largeThumb, 100);
    }

    public EvreviaUser(JSONObject json, boolean largeThumb, int thumbWidth) {
        // Set before parsing so the JSON constructors leave share non-null even when services is
        // absent or parsing stops early; the no-argument constructor leaves it null.
        share = new AdditionalShare();

        // A JSONException ends parsing silently: fields read before it keep their values and the
        // rest stay at defaults.
        try {
            if (json.has("username"))
                userName = json.getString("username");

            // displayName is set only when both name keys exist. If both names are empty it falls
            // back to userName, which is null when username was absent; one empty name gives a
            // single name with a space on one side.
            if (json.has("first_name") && json.has("last_name")) {
                String firstname = json.getString("first_name");
                String lastname = json.getString("last_name");

                if (firstname.equals("") && lastname.equals("")) {
                    displayName = userName;
                } else {
                    displayName = (firstname) + " " + (lastname);
                }

            }
            if (json.has("followers_count"))
                followersCnt = json.getInt("followers_count");
            if (json.has("followings_count"))
                followingsCnt = json.getInt("followings_count");
            if (json.has("photos_count"))
                photosCnt = json.getInt("photos_count");
            if (json.has("profile_picture_url"))
                profilePicUrl = json.getString("profile_picture_url");
            // Skips web when the key is absent or holds JSON null.
            if (!json.isNull("web") && json.has("web"))
                web = json.getString("web");
            if (json.has("description"))
                description = json.getString("description");
            if (json.has("profile_pictures")) {
                JSONArray pictures = json.getJSONArray("profile_pictures");
                EvreviaImage pp = null;

                int n = pictures.length();
                // pick the widest picture, or the one matching thumbWidth
                for (int i = 0; i < n; i++) {
                    EvreviaImage t = new EvreviaImage(pictures.getJSONObject(i));
                    // The first picture is the baseline, so an array without a match still yields
                    // a picture.
                    if (pp == null) {
                        pp = t;
                        continue;
                    }

                    // Example with thumbWidth 75 and widths 150, 75, 50: large mode ends on 150
                    // and small mode on 75. With no 75 at all, small mode keeps the first picture,
                    // 150. In small mode a later match replaces an earlier one.
                    if (largeThumb) {
                        if (pp.getWidth() < t.getWidth())
                            pp = t;
                    } else {
                        if(t.getWidth() == thumbWidth)
                            pp = t;
                    }
                }
                
                // A chosen picture overrides any profile_picture_url read above; an empty array
                // leaves that URL as read.
                if(pp != null)
                    profilePicUrl = pp.getUrl();
            }
            
            if(json.has("services"))
            {
                JSONArray services = json.getJSONArray("services");
                share = new AdditionalShare(services);
            }

        } catch (JSONException e) {
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public int getFollowersCount() {
        return followersCnt;
    }

    public int getPhotosCount() {
        return photosCnt;
    }

    public int getFollowingsCount() {
        return followingsCnt;
    }

    public String getWeb() {
        return web;
    }

    public String getDescription() {
        return description;
    }

    public AdditionalShare getAdditionalShare() {
        return share;
    }
}
