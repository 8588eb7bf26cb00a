package com.ixdevia.app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.Country;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static CategoryModel category(int id, String name) {
        CategoryModel c = new CategoryModel();
        c.setId(id);
        c.setName(name);
        c.setType("2");
        return c;
    }

    @Test
    public void userIsSavedPartlyUpdatedAndReadBack() {
        UserModel user = new UserModel();
        user.setAuth("token-1");
        user.setEmail("a@example.org");
        UserModel.updateUserInDatabase(context, user);
        UserModel change = new UserModel();
        change.setEmail("b@example.org");
        UserModel.updateUserInDatabase(context, change);

        UserModel read = UserModel.getUserFromDatabase(context);
        assertEquals("token-1", read.getAuth());
        assertEquals("b@example.org", read.getEmail());
    }

    @Test
    public void categoriesAreReplacedKeptOnEmptyAndCarryTheirTimestamp() {
        CategoryModel.setUpdated(100);
        CategoryModel.updateCategoryInDatabase(context, new ArrayList<>(Arrays.asList(category(3, "Games"), category(-1, "All"))));
        assertEquals(2, CategoryModel.getCategoryFromDatabase(context).size());

        CategoryModel.updateCategoryInDatabase(context, new ArrayList<CategoryModel>());
        assertEquals(2, CategoryModel.getCategoryFromDatabase(context).size());

        CategoryModel.setUpdated(200);
        CategoryModel.updateCategoryInDatabase(context, new ArrayList<>(Arrays.asList(category(5, "Video"), category(-1, "All"))));
        CategoryModel.setUpdated(0);
        ArrayList<CategoryModel> read = CategoryModel.getCategoryFromDatabase(context);
        assertEquals(1, read.size());
        assertEquals(5, read.get(0).getId());
        assertEquals("Video", read.get(0).getName());
        assertEquals(200, CategoryModel.getUpdated());
    }

    @Test
    public void countriesAreStoredAndAnEmptyListIsIgnored() {
        Country.updateCountryInDatabase(context, new ArrayList<Country>());
        Country country = new Country();
        country.setId(7);
        country.setName("Russia");
        country.setFlag("ru");
        Country.updateCountryInDatabase(context, new ArrayList<>(Arrays.asList(country)));

        CountryDatabaseHelper helper = new CountryDatabaseHelper(context);
        helper.open();
        ArrayList<Country> read = helper.getAllCategory();
        helper.close();
        assertEquals(1, read.size());
        assertEquals("ru", read.get(0).getFlag());
    }
}
