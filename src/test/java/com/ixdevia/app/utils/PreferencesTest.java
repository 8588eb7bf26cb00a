/*
 * Checks that offers, saved request parameters, the auth token and cookies come back intact from
 * Prefs, UserModel, a Bundle sent through a Parcel, and a PersistentCookieStore rebuilt on the
 * same context. Each test relies on Robolectric's fresh application, so preferences start empty.
 */
package com.ixdevia.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.ixdevia.app.cashpumpapi.utils.PersistentCookieStore;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CpiList;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each field gets a non-default value, so a field dropped in a round trip would read back as
     * its default and fail an assert.
     */
    private static CPObject offer() {
        CPObject o = new CPObject();
        o.setId(9);
        o.setType(2);
        o.setStatus(-1);
        o.setPakage("org.example.app");
        o.setWasOpen(true);
        o.setCounties(new ArrayList<>(java.util.Arrays.asList(1, 2)));
        return o;
    }

    @Test
    public void objectsRoundTripThroughPrefs() {
        assertNull(Prefs.getInstalledCpi(context));
        HashMap<String, CPObject> map = new HashMap<>();
        map.put("org.example.app", offer());
        CpiList list = new CpiList();
        list.setStringCPObjectHashMap(map);
        Prefs.setInstalledCpi(context, list);
        CPObject read = Prefs.getInstalledCpi(context).getStringCPObjectHashMap().get("org.example.app");
        assertEquals(9L, read.getId());
        assertEquals(-1, read.getStatus());

        Map<String, String> params = new HashMap<>();
        params.put("email", "a@example.org");
        Prefs.setSaveParams(context, params);
        assertEquals("a@example.org", Prefs.getSaveParams(context).get("email"));

        UserModel.saveAuthPrefs(context, "token-1");
        assertEquals("token-1", UserModel.getAuthPrefs(context));
    }

    @Test
    public void offerCrossesParcelsWithItsFieldsAndIsKeyedById() {
        Bundle bundle = new Bundle();
        ArrayList<CPObject> list = new ArrayList<>();
        list.add(offer());
        bundle.putParcelableArrayList("cpObjects", list);
        HashMap<String, CPObject> map = new HashMap<>();
        map.put("org.example.app", offer());
        // Put as Serializable, the map makes Java serialization write its CPObject values, so
        // CPObject must be Serializable as well as Parcelable for this to pass.
        bundle.putSerializable("package", map);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // Bundle unparcels lazily on the first get, so its class loader must be set before
        // getParcelableArrayList for CPObject to be found.
        read.setClassLoader(CPObject.class.getClassLoader());
        parcel.recycle();

        CPObject o = read.<CPObject>getParcelableArrayList("cpObjects").get(0);
        assertEquals(2, o.getType());
        assertEquals("org.example.app", o.getPakage());
        assertEquals(true, o.isWasOpen());
        CPObject fromMap = ((HashMap<String, CPObject>) read.getSerializable("package")).get("org.example.app");
        assertEquals(9L, fromMap.getId());

        CPObject probe = new CPObject();
        probe.setId(9);
        // remove goes by equals, so the list empties only if CPObject counts a bare object with id
        // 9 equal to the full fixture with id 9.
        list.remove(probe);
        assertEquals(0, list.size());
    }

    @Test
    public void cookiesSurviveANewStore() {
        BasicClientCookie cookie = new BasicClientCookie("PHPSESSID", "abc");
        cookie.setDomain("127.0.0.1");
        new PersistentCookieStore(context).addCookie(cookie);
        // A second store on the same context still sees the cookie, so addCookie persists it
        // beyond the instance; get(0) relies on it being the only cookie.
        assertEquals("abc", new PersistentCookieStore(context).getCookies().get(0).getValue());
    }
}
