package com.pririvel.healthtree.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product category of the navigation drawer, with its sub-categories.
 *
 * The home page answer carries them as "categories", a JSON array of objects:
 * <pre>
 * "categories": [
 *     { "id": "12", "name": "Ayurveda",
 *       "sub_categories": [ { "id": "31", "name": "Hair Oils" }, { "id": "32", "name": "Tonics" } ] },
 *     ...
 * ]
 * </pre>
 * "id" and "name" are required in both levels (numbers or strings, read as text); "sub_categories"
 * may be empty or left out. A sub-category is a Category without sub-categories.
 */
public class Category {

    private String mId;
    private String mName;
    /**
     * Starts empty so a Category built by hand has no null sub-category list.
     */
    private ArrayList<Category> mSubCategories = new ArrayList<Category>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public ArrayList<Category> getSubCategories() {
        return mSubCategories;
    }

    public void setSubCategories(ArrayList<Category> subCategories) {
        this.mSubCategories = subCategories;
    }

    /**
     * Required keys use getString, so a category missing one of them (or holding a sub-category
     * that misses one) throws and is skipped; the result holds only fully parsed categories, in
     * the server's order.
     */
    public static ArrayList<Category> parseJSON(JSONArray jsonArray) {

        ArrayList<Category> parsedCategories = new ArrayList<Category>();
        // Each category is parsed in its own try, so one bad entry drops only that category.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Category category = new Category();
                category.setId(jsonObject.getString("id"));
                category.setName(jsonObject.getString("name"));

                // A fresh list per category; a missing "sub_categories" key leaves it empty.
                ArrayList<Category> subCategories = new ArrayList<Category>();
                if (jsonObject.has("sub_categories")) {
                    // Throws if the key holds anything but an array, which drops the whole
                    // category.
                    JSONArray jsonArraySubCategories = jsonObject.getJSONArray("sub_categories");
                    for (int j = 0; j < jsonArraySubCategories.length(); j++) {
                        JSONObject jsonObjectSubCategory = jsonArraySubCategories.getJSONObject(j);
                        Category subCategory = new Category();
                        subCategory.setId(jsonObjectSubCategory.getString("id"));
                        subCategory.setName(jsonObjectSubCategory.getString("name"));
                        subCategories.add(subCategory);
                    }
                }
                category.setSubCategories(subCategories);

                // Added only after all its sub-categories parsed, so no half-built category
                // reaches the result.
                parsedCategories.add(category);
            } catch (JSONException e) {
                // The failure is only logged; the caller cannot tell how many entries were
                // dropped.
                e.printStackTrace();
            }
        }
        return parsedCategories;

    }
}
