/*
 * Each instance holds one category row. The static methods move whole lists to and from
 * CategoryDatabaseHelper, opening a fresh helper per call and closing it in finally. They do all
 * of this under CategoryDatabaseHelper.LOCK, so reads and replacements from different threads
 * never overlap. The static updated value is shared by every caller in the process.
 */
package com.ixdevia.app.entity;

import android.content.Context;

import com.ixdevia.app.database.CategoryDatabaseHelper;

import java.util.ArrayList;

/**
 * An offer category. updated is the time of the last category download, kept for the process and
 * in the category database.
 */
public class CategoryModel {

    /**
     * Static, so there is one value per process, starting at 0 until setUpdated runs.
     */
    private static long updated;

    private int id;
    private String name;
    private String image;
    private String type;

    public CategoryModel() {
    }

    /**
     * The stored categories of the signed-in user; an empty list when there are none.
     */
    public static ArrayList<CategoryModel> getCategoryFromDatabase(Context context) {
        // Holding LOCK across open, read and close keeps a concurrent update from closing or
        // rewriting the database in the middle of a read.
        synchronized (CategoryDatabaseHelper.LOCK) {
            CategoryDatabaseHelper categoryDatabaseHelper = new CategoryDatabaseHelper(context);
            try {
                categoryDatabaseHelper.open();
                return categoryDatabaseHelper.getAllCategory();
            } finally {
                // Runs even when the read throws, so no helper stays open.
                categoryDatabaseHelper.close();
            }
        }
    }

    /**
     * Replaces the stored categories. An empty list is not stored: the helper reads its first item.
     */
    public static void updateCategoryInDatabase(Context context, ArrayList<CategoryModel> categoryModels) {
        // Leaves the previously stored categories in place when the new list is empty.
        if (categoryModels.isEmpty())
            return;
        synchronized (CategoryDatabaseHelper.LOCK) {
            CategoryDatabaseHelper categoryDatabaseHelper = new CategoryDatabaseHelper(context);
            try {
                categoryDatabaseHelper.open();
                categoryDatabaseHelper.updateCategories(categoryModels);
            } finally {
                categoryDatabaseHelper.close();
            }
        }
    }

    public static void setUpdated(long updated) {
        CategoryModel.updated = updated;
    }

    public static long getUpdated() {
        return updated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
