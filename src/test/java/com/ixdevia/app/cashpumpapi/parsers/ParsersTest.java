/*
 * Feeds hand-written JSON strings straight into the app's static parsers and checks which model
 * getter each field comes back through. The first test covers the three offer-list parsers. The
 * second covers the two single-offer parsers, whose fields come partly from a nested "profile"
 * object and partly from the top level. The third covers the category, country, rating,
 * push-history and referral parsers. No network or database is involved, and each input sits right
 * beside the values expected from it.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.Country;
import com.ixdevia.app.entity.PushModel;
import com.ixdevia.app.entity.RateModel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void offerListsFillTheModels() {
        // Of the three list entries only the first is expected to survive, so the entry whose id
        // is "x" and the bare entry with id "14" must both be left out of the result.
        ArrayList<CPObject> cpa = ListCPParser.parseCPAList("{\"list\":[{\"id\":\"12\",\"title\":\"Sign up\","
                + "\"descr\":\"d\",\"reward\":\"5\",\"image\":\"i.png\",\"category_id\":\"72\",\"hold\":\"30\","
                + "\"point\":\"p\",\"status_my\":\"-1\",\"test\":\"2\"},{\"id\":\"x\"},{\"id\":\"14\"}]}");
        assertEquals(1, cpa.size());
        CPObject o = cpa.get(0);
        assertEquals(12L, o.getId());
        assertEquals("Sign up", o.getTitle());
        assertEquals("i.png", o.getImage());
        assertEquals(72, o.getCategory_id());
        // The list's "hold" value of 30 is read back through getReqdays, not through a getter of
        // its own name.
        assertEquals(30, o.getReqdays());
        assertEquals(-1, o.getStatus());
        assertEquals(2, o.getTest());

        ArrayList<CPObject> cpi = ListCPParser.parseCPIList("{\"list\":[{\"id\":\"3\",\"was_opened\":\"1700000000\"},"
                + "{\"id\":\"4\",\"was_opened\":\"0\"}]}");
        // was_opened decides isWasOpen by its value: a non-zero time gives true and "0" gives
        // false.
        assertTrue(cpi.get(0).isWasOpen());
        assertFalse(cpi.get(1).isWasOpen());

        CPObject deal = ListCPParser.parseCPIStateList("{\"list\":[{\"id\":\"7\",\"image_logo\":\"l.png\","
                + "\"reqdays\":\"3\",\"status\":\"1\",\"created\":\"1700000000\"}]}").get(0);
        // In the state list the logo comes from "image_logo" and is read back through getImage,
        // while "created" comes back as a long.
        assertEquals("l.png", deal.getImage());
        assertEquals(3, deal.getReqdays());
        assertEquals(1, deal.getStatus());
        assertEquals(1700000000L, deal.getCreated());
    }

    @Test
    public void offerObjectReadsProfileAndTopLevelState() {
        // Here status and was_opened sit at the top level beside "profile". The countries array
        // mixes a number and a string, and a JSON null for search must come back as a Java null,
        // not as a string.
        CPObject o = ObjectCPParcer.parseCPIObject("{\"status\":\"0\",\"was_opened\":\"0\",\"was_installed\":\"1\","
                + "\"profile\":{\"id\":\"9\",\"title\":\"App\",\"reqdays\":\"2\",\"modering\":\"1\",\"link\":\"u\","
                + "\"package\":\"org.example.app\",\"image_logo\":\"logo.png\",\"users_id\":\"44\",\"search\":null,"
                + "\"countries\":[1,\"2\"]}}");
        assertEquals(9L, o.getId());
        assertEquals(0, o.getStatus());
        assertFalse(o.isWasOpen());
        assertTrue(o.isWasIntalled());
        assertEquals("org.example.app", o.getPakage());
        assertEquals("logo.png", o.getLogo());
        assertEquals("44", o.getUsersId());
        assertEquals(1, o.getModering());
        assertEquals(null, o.getSearch());

        // In the CPA form was_opened is read from inside "profile" and hold again maps to
        // getReqdays. An empty countries array must not break the parse.
        CPObject cpa = ObjectCPParcer.parseCPAObject("{\"status\":\"2\",\"profile\":{\"id\":\"5\",\"hold\":\"14\","
                + "\"was_opened\":\"1700000000\",\"countries\":[]}}");
        assertEquals(2, cpa.getStatus());
        assertEquals(14, cpa.getReqdays());
        assertTrue(cpa.isWasOpen());
    }

    @Test
    public void referenceListsFillTheModels() {
        ArrayList<CategoryModel> cats = CategoryParcer.parseCategory(
                "{\"updated\":\"1600000000\",\"list\":[{\"id\":\"3\",\"name\":\"Games\",\"image\":\"g.png\",\"type\":\"2\"}]}");
        assertEquals(3, cats.get(0).getId());
        assertEquals("2", cats.get(0).getType());
        // The list's "updated" value is not stored in the list's models. It is read back through
        // the static CategoryModel.getUpdated.
        assertEquals(1600000000L, CategoryModel.getUpdated());

        Country country = CountryParser.parseCountry(
                "{\"list\":[{\"country_id\":\"7\",\"title_ru\":\"Russia\",\"flag\":\"ru\"}]}").get(0);
        assertEquals(7, country.getId());
        assertEquals("Russia", country.getName());
        assertEquals("ru", country.getFlag());

        RateModel rate = RateParser.parseRating(
                "{\"list\":[{\"id\":\"1\",\"nickname\":\"ann\",\"rating_position\":\"4\",\"photo\":\"a.png\"}]}").get(0);
        assertEquals("ann", rate.getNickname());
        // rating_position comes back as the string "4" through getRate, and the push history's
        // created value below also stays a string.
        assertEquals("4", rate.getRate());
        assertEquals("a.png", rate.getLogo());

        PushModel push = PushHistoryParser.parsePushList(
                "{\"push_list\":[{\"id\":\"1\",\"text\":\"hi\",\"created\":\"1700000000\"}]}").get(0);
        assertEquals("hi", push.getText());
        assertEquals("1700000000", push.getCreated());

        // Only the promo code of the referral answer is checked. The numeric clicks and regs
        // sitting beside the string fields must not stop the parse.
        assertEquals("PROMO1", RefParcer.parseRating(
                "{\"link\":\"l\",\"balance\":\"3\",\"clicks\":4,\"regs\":1,\"promo_code\":\"PROMO1\"}").getPromo());
    }
}
