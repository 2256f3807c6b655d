/*
 * Checks that AutoGreetingMessageCache returns greetings in the order they were added, and that
 * deleting by a stored id removes only that greeting.
 */
package kr.pelvara.common.entity.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kr.pelvara.common.entity.AutoGreetingMessage;

@RunWith(RobolectricTestRunner.class)
public class AutoGreetingMessageCacheTest {

    @Test
    public void addsListsInOrderAndDeletes() {
        AutoGreetingMessageCache cache = AutoGreetingMessageCache.INSTANCE;
        cache.addMessage("hi");
        cache.addMessage("hello");

        // Indices 0 and 1 assume the cache holds nothing but these two greetings.
        List<AutoGreetingMessage> all = cache.loadAll();
        assertEquals("hi", all.get(0).getMessage());
        assertEquals("hello", all.get(1).getMessage());

        // The id comes from the stored row, so deletion is by database identity, not by text.
        cache.deleteById(all.get(0).getId());

        assertEquals(1, cache.loadAll().size());
        assertEquals("hello", cache.loadAll().get(0).getMessage());
    }
}
