package local.codex.carassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskJournalTest {
    @Test
    public void recoverReceiveAndPrune() throws Exception {
        TaskJournal journal = new TaskJournal(RuntimeEnvironment.getApplication());
        assertTrue(journal.receive("one", new JSONObject().put("id", "a")));
        assertTrue(journal.receive("one", new JSONObject().put("id", "b")));
        journal.result("b", "succeeded", new JSONObject());
        assertTrue(journal.receive("two", new JSONObject().put("id", "c")));
        // A redelivered task is refused.
        assertFalse(journal.receive("one", new JSONObject().put("id", "a")));

        journal.recover();
        assertEquals("uncertain", journal.get("a").getString("state"));
        assertEquals("succeeded", journal.get("b").getString("state"));

        journal.prune("one");
        assertNull(journal.get("c"));
        assertEquals(2, journal.all("one").length());
    }
}
