/*
 * Holds the whole launcher layout as two lists of LayoutPage, dock and pages, and converts them to
 * and from one JSON object keyed by those names. Parsing never fails: a null object, or a missing
 * or malformed key, yields an empty list for that part. toJson returns the serialized text, not
 * the JSONObject.
 */
package com.telvanix.launcher9.layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig  {

    public ArrayList<LayoutPage>  pages;
    public ArrayList<LayoutPage>  dock;

    public LayoutConfig () {
        // The layout code reads the dock through dock.get(0), so a usable layout needs at least
        // one dock page.
        dock = new ArrayList<LayoutPage>(1);
        pages = new ArrayList<LayoutPage>();
    }


    public static LayoutConfig fromJson(JSONObject json) {
        LayoutConfig result = new LayoutConfig();
        if (json!= null) {
            result.dock= LayoutPage.listFromJsonKey(json, "dock");
            result.pages = LayoutPage.listFromJsonKey(json, "pages");
        }
        return result;
    }

    public String toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("dock", toJsonArray(dock));
            result.put("pages", toJsonArray(pages));
        } catch (JSONException e) {
            e.printStackTrace();
        }
       return result.toString();
    }

    private JSONArray toJsonArray(ArrayList<LayoutPage> pagelist) {
        ArrayList<JSONObject> temp=new ArrayList<JSONObject>();
        for (int i=0; i<pagelist.size(); i++) {
            temp.add(pagelist.get(i).toJson());
        }
        return (new JSONArray(temp));
    }

}
