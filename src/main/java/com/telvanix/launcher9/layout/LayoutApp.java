/*
 * Describes one grid entry (an app, folder, widget or empty slot, told apart by the code in type)
 * and converts it to and from the org.json form kept in the layout configuration. A folder keeps
 * its contents in children as pages, so toJson and fromJson recurse through LayoutPage. Only the
 * fields toJson writes survive a round trip: pageIndex, userApp and launchIntent are not written,
 * so a parsed entry has pageIndex 0, no launch intent, and userApp derived from type.
 */
package com.telvanix.launcher9.layout;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutApp  {

    public static int TYPE_NONE=0, TYPE_SYSTEM_APP=1, TYPE_USER_APP =2, TYPE_FOLDER=3, TYPE_WIDGET=4;


    public String title = "";
    public int type = TYPE_NONE;
    /**
     * The layout code also uses this value as a regular expression matched against an app's class
     * name.
     */
    public String intentUri ="null";
    public String packageName = "none";
    public String className = "none";
    public int pageIndex =0;
    public String icon = null;
    public int positionInPage=0;
    public int id = -1;
    public Boolean userApp;
    public Intent launchIntent;
    public ArrayList<LayoutPage> children = new ArrayList<LayoutPage>();



    public final void initLaunchIntent(ComponentName componentName, int launchFlags)
    {

        // Builds the intent that starts an app's main launcher activity; setFlags replaces any
        // flags set before rather than adding to them.
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        launchIntent.setComponent(componentName);

        launchIntent.setFlags(launchFlags);

    }

    public JSONObject toJson() {

        JSONObject result = new JSONObject();
        try {
            result.put("title", title);
            result.put("type", type);
            result.put("intent", intentUri);
            result.put("packagename", packageName);
            result.put("classname", className);
            result.put("icon", icon);
            result.put("positioninpage", positionInPage);
            result.put("id", id);
            if (children != null) {
                result.put("children", childrenToJson(children));
            }
        }catch (JSONException e){
            e.printStackTrace();
            // On any failure the whole object is replaced by an empty one, so a caller never gets
            // a half-filled entry.
            return new JSONObject();
        }


        return result;
    }

    public static LayoutApp fromJson(JSONObject json)
    {


        LayoutApp result = new LayoutApp();

        // Keys are read in this order and the first missing or mistyped one ends the parse; fields
        // after it keep their defaults, and the partly filled entry is still returned.
        try {
            result.title = json.getString("title");
            result.intentUri = json.getString("intent");
            result.type = json.getInt("type");
            result.packageName = json.getString("packagename");
            result.className = json.getString("classname");
            result.icon = json.optString("icon",null);
            result.positionInPage = json.getInt("positioninpage");
            result.id = json.getInt("id");
            result.userApp = (result.type == LayoutApp.TYPE_USER_APP);
            if (json.has("children")) {
                result.children = LayoutPage.listFromJsonArray(json.getJSONArray("children"));
            } else {
                result.children =new ArrayList<LayoutPage>();
            }
        }catch (JSONException ex) {
            ex.printStackTrace();


        }

        return result;
    }

    public static ArrayList<LayoutApp> listFromJson(JSONArray applist )
    {
        ArrayList<LayoutApp> result = new ArrayList<LayoutApp>();
        if (applist != null) {
            int len = applist.length();

            for (int i=0;i<len; i++) {
                // An element that is not an object is skipped, so the result can be shorter than
                // the array.
                try {
                    result.add( fromJson(applist.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private JSONArray childrenToJson(ArrayList<LayoutPage> childList) {
        ArrayList<JSONObject> jsonList =new ArrayList<JSONObject>();
        for (int i=0; i<childList.size();i++) {
            jsonList.add(childList.get(i).toJson());
        }
        return new JSONArray(jsonList);
    }

}
