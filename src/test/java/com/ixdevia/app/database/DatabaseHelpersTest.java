/*
 * Exercises the entity models' static database methods, and the helper classes behind them,
 * against Robolectric's SQLite with the application context. Each test writes through an update
 * method, often twice, then reads back to pin down a merge rule. A partial user record keeps
 * fields it leaves unset, and the category and country wrappers leave stored rows alone on an
 * empty list. The helper classes themselves clear their table on an empty list, and a message
 * keeps its local and remote file lists apart. CategoryModel's timestamp is static state, so the
 * category test sets it explicitly around each write and read.
 */
package com.ixdevia.app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.Country;
import com.ixdevia.app.entity.DialogModel;
import com.ixdevia.app.entity.ErrorModel;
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

    /**
     * Builds a category with a fixed type of "2"; only the id and the name vary between callers.
     */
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
        // The second record sets only the e-mail, so the merge must keep the stored auth token
        // rather than overwrite it with the unset value.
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

        // An empty list is expected to leave the two stored rows in place rather than wipe them.
        CategoryModel.updateCategoryInDatabase(context, new ArrayList<CategoryModel>());
        assertEquals(2, CategoryModel.getCategoryFromDatabase(context).size());

        CategoryModel.setUpdated(200);
        CategoryModel.updateCategoryInDatabase(context, new ArrayList<>(Arrays.asList(category(5, "Video"), category(-1, "All"))));
        // The static timestamp is zeroed before the read, so the final check proves the read
        // restores 200 from storage rather than from the setter.
        CategoryModel.setUpdated(0);
        ArrayList<CategoryModel> read = CategoryModel.getCategoryFromDatabase(context);
        // Only one row, id 5, comes back from this second list of two. The rows stored earlier, id
        // 3 among them, are gone.
        assertEquals(1, read.size());
        assertEquals(5, read.get(0).getId());
        assertEquals("Video", read.get(0).getName());
        assertEquals(200, CategoryModel.getUpdated());
    }

    @Test
    public void countriesAreStoredAndAnEmptyListIsIgnored() {
        // The leading empty update must change nothing, so the single country written below is all
        // the table holds.
        Country.updateCountryInDatabase(context, new ArrayList<Country>());
        Country country = new Country();
        country.setId(7);
        country.setName("Russia");
        country.setFlag("ru");
        Country.updateCountryInDatabase(context, new ArrayList<>(Arrays.asList(country)));

        // The helper is opened before the read and closed after it, as with every direct helper
        // use in this class.
        CountryDatabaseHelper helper = new CountryDatabaseHelper(context);
        helper.open();
        ArrayList<Country> read = helper.getAllCountries();
        helper.close();
        assertEquals(1, read.size());
        assertEquals("ru", read.get(0).getFlag());
    }

    @Test
    public void anEmptyListFillsOrClearsEachTable() {
        // the server's getErrors may answer an empty list: first fill, then a stored table cleared
        ErrorModel.updateErrorsInDatabase(context, new ArrayList<ErrorModel>());
        ErrorModel.updateErrorsInDatabase(context, new ArrayList<>(Arrays.asList(new ErrorModel(5, "Wrong password"))));
        // Errors are read by an array of codes; here only code 5 is asked for.
        assertEquals(1, ErrorModel.getErrorsFromDatabase(context, new int[]{5}).size());
        // Unlike the category wrapper, the error update with an empty list clears the stored row,
        // so the second read finds nothing.
        ErrorModel.updateErrorsInDatabase(context, new ArrayList<ErrorModel>());
        assertEquals(0, ErrorModel.getErrorsFromDatabase(context, new int[]{5}).size());

        // the helpers themselves: an empty list on an empty table, then on a filled one
        for (CategoryModel c : Arrays.asList(null, category(3, "Games"), null)) {
            CategoryDatabaseHelper categories = new CategoryDatabaseHelper(context);
            categories.open();
            categories.updateCategories(c == null ? new ArrayList<CategoryModel>() : new ArrayList<>(Arrays.asList(c)));
            categories.close();
        }
        Country country = new Country();
        country.setId(7);
        // The same empty, filled, empty sequence is run for countries, using a country that only
        // has its id set.
        for (Country c : Arrays.asList(null, country, null)) {
            CountryDatabaseHelper countries = new CountryDatabaseHelper(context);
            countries.open();
            countries.updateCountries(c == null ? new ArrayList<Country>() : new ArrayList<>(Arrays.asList(c)));
            countries.close();
        }
        CategoryDatabaseHelper categories = new CategoryDatabaseHelper(context);
        categories.open();
        assertEquals(0, categories.getAllCategory().size());
        categories.close();
        CountryDatabaseHelper countries = new CountryDatabaseHelper(context);
        countries.open();
        assertEquals(0, countries.getAllCountries().size());
        countries.close();
    }

    @Test
    public void messageKeepsItsLocalFilesApartFromItsRemoteOnes() {
        DialogModel message = new DialogModel();
        message.setId(31);
        message.setDialogID(4);
        message.setLocalFiles(new ArrayList<>(Arrays.asList("/sdcard/photo.png")));
        DialogModel.updateMessagesInDatabase(context, new ArrayList<>(Arrays.asList(message)));
        // The same message is saved again, now with a remote file list. The second save must not
        // replace the local list stored by the first.
        message.setFiles(new ArrayList<>(Arrays.asList("/files/photo.png")));
        DialogModel.updateMessagesInDatabase(context, new ArrayList<>(Arrays.asList(message)));

        // Messages are looked up by their dialog id passed as a string, so "4" matches
        // setDialogID(4).
        DialogModel read = DialogModel.getMessagesByRoom(context, "4").get(0);
        assertEquals(Arrays.asList("/files/photo.png"), read.getFiles());
        assertEquals(Arrays.asList("/sdcard/photo.png"), read.getLocalFiles());
    }
}
