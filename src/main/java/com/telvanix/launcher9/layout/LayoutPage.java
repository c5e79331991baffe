/*
 * One page of grid entries, holding its position and the LayoutApp entries on it in list order,
 * converted to and from JSON objects with keys position and apps. Pages and apps nest, since a
 * folder app holds pages of its own, so these parsers serve both the top-level lists and a
 * folder's children.
 */
package com.telvanix.launcher9.layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutPage  {


    public int position =0;
    public ArrayList<LayoutApp> apps = new ArrayList<LayoutApp>();


    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("position", position);
            ArrayList<JSONObject> jsonappslist = new ArrayList<JSONObject>();
            for (int i=0; i<apps.size(); i++) {

                jsonappslist.add(apps.get(i).toJson());

            }

            result.put("apps", new JSONArray(jsonappslist));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ArrayList<LayoutPage> listFromJsonKey(JSONObject json, String jsonkey) {
        ArrayList<LayoutPage> result = new ArrayList<LayoutPage>();
        try {
            // A missing or non-array key yields an empty list instead of an exception.
            result = LayoutPage.listFromJsonArray(json.getJSONArray(jsonkey));
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static ArrayList<LayoutPage> listFromJsonArray(JSONArray pagelist) {
        ArrayList<LayoutPage> result = new ArrayList<LayoutPage>();
        if (pagelist != null) {

            int len = pagelist.length();
            // The try wraps the whole loop, so the first malformed page stops parsing and only the
            // pages read before it are returned.
            try {
                for (int i = 0; i < len; i++) {

                    JSONObject pageitem = pagelist.getJSONObject(i);
                    LayoutPage page = new LayoutPage();
                    // position comes from the JSON, not from the index in the array.
                    page.position = pageitem.getInt("position");
                    page.apps = LayoutApp.listFromJson(pageitem.getJSONArray("apps"));
                    result.add(page);
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return result;
    }

}
