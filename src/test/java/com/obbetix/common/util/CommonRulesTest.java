/*
 * Pins shared rules by example: mainland phone-number validation, CSS colour strings parsed into
 * ARGB ints, equality of playlist ad lists parsed twice, and DelayHandler replacing a pending
 * message with the same what. Each test calls the helper directly. Only the DelayHandler test
 * depends on the main looper, which it advances by hand.
 */
package com.obbetix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.obbetix.common.bean.MPlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    @Test
    public void phoneMustBeAMainlandMobileNumber() {
        assertTrue(PhoneUtils.isValidPhone("13800138000"));
        assertTrue(PhoneUtils.isValidPhone("19912345678"));
        assertFalse(PhoneUtils.isValidPhone("12800138000")); // second digit 3-9
        assertFalse(PhoneUtils.isValidPhone("1380013800"));  // 10 digits
        // Twelve digits fail, and so does any non-digit.
        assertFalse(PhoneUtils.isValidPhone("138001380001"));
        assertFalse(PhoneUtils.isValidPhone("1380013800a"));
        assertFalse(PhoneUtils.isValidPhone(""));
        // Empty and null inputs return false rather than throwing.
        assertFalse(PhoneUtils.isValidPhone(null));
    }

    @Test
    public void cssColoursParseToArgb() {
        // Short hex doubles each digit (a becomes aa), and opaque alpha FF is added in front.
        assertEquals(0xFFAABBCC, ColorHelper.parse("#abc").toInt());
        assertEquals(0xFF1E3A5F, ColorHelper.parse("#1e3a5f").toInt());
        assertEquals(0xFFFFD666, ColorHelper.parse("rgb(255,214,102)").toInt());
        // Alpha 0.5 becomes 0x80: 0.5 × 255 = 127.5, which lands on 128.
        assertEquals(0x80FF0000, ColorHelper.parse("rgba(255, 0, 0, 0.5)").toInt());
        assertEquals(0, ColorHelper.parse("transparent").toInt());
        // Each malformed string must throw IllegalArgumentException. If one parses, fail reports
        // that string.
        for (String bad : new String[]{"rgb(1,2)", "#12", "nocolour"}) {
            try {
                ColorHelper.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aPlaylistFetchedAgainIsTheSameList() {
        String json = "{\"adMedias\":[{\"detail\":\"x\",\"duration\":15,\"media\":{\"id\":\"11\",\"url\":\"u\"}}]}";
        List<?> before = JSON.parseObject(json, MPlayList.class).getAdMedias();
        // Two separate parses give distinct objects, so isSameList has to compare contents, not
        // references.
        assertTrue(ClickUtils.isSameList(before, JSON.parseObject(json, MPlayList.class).getAdMedias()));
        String changed = json.replace("\"11\"", "\"12\"");
        // Changing only the nested media id is enough to make the lists differ.
        assertFalse(ClickUtils.isSameList(before, JSON.parseObject(changed, MPlayList.class).getAdMedias()));
    }

    @Test
    public void delayHandlerKeepsOnlyTheLastSendOfAWhat() {
        final List<Integer> handled = new ArrayList<>();
        DelayHandler handler = new DelayHandler(msg -> handled.add(msg.what));
        // The second send of 1 replaces the 5 s message with a 100 ms one, 2 goes at once, and 3
        // is cancelled before its 50 ms pass. After 10 s of idling, the order is 2 then 1, with 1
        // handled once.
        handler.sendDelayed(1, 5000);
        handler.sendDelayed(1, 100);
        handler.send(2);
        handler.sendDelayed(3, 50);
        handler.cancel(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[2, 1]", handled.toString());
    }
}
