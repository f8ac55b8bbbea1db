/*
 * Unit tests fix how ReplyRules screens notifications, picks the chat to answer and suppresses
 * repeats. Each case starts from the seen helper's eligible direct chat and changes one field, so
 * a single rule decides the outcome. Screening is checked with the one-argument skipReason and
 * with an app chosen by listenedApp, while chat resolution and the bounded Recent set are called
 * directly.
 */
package com.norvetra.cambwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class ReplyRulesTest {

    /** An eligible direct chat, as the listener would hand it in. */
    private static ReplyRules.Seen seen(String pkg, String title, String conversationId, String text) {
        ReplyRules.Seen s = new ReplyRules.Seen();
        s.pkg = pkg;
        s.title = title;
        s.conversationId = conversationId;
        s.text = text;
        // A fixed time means two Seen built here differ only in the fields a test sets, which the
        // dedupe test relies on.
        s.at = 1000L;
        s.hasReplyAction = true;
        return s;
    }

    private static ReplyRules.Seen direct() {
        return seen(ReplyRules.WHATSAPP, "Ana", "4915112345678@s.whatsapp.net", "hi");
    }

    @Test
    public void screensByListenedApp() {
        // Without a listened app, personal WhatsApp passes just as with listenedApp(false), while
        // a business listener rejects it and a foreign package is "not WhatsApp" either way.
        assertNull(ReplyRules.skipReason(direct()));
        assertNull(ReplyRules.skipReason(direct(), ReplyRules.listenedApp(false)));
        String business = ReplyRules.listenedApp(true);
        assertEquals("personal WhatsApp", ReplyRules.skipReason(direct(), business));
        ReplyRules.Seen other = direct();
        other.pkg = "org.example.chat";
        assertEquals("not WhatsApp", ReplyRules.skipReason(other, business));
        assertEquals("not WhatsApp", ReplyRules.skipReason(other));
    }

    @Test
    public void eachSkipReason() {
        ReplyRules.Seen s = direct();
        s.groupSummary = true;
        assertEquals("summary", ReplyRules.skipReason(s));
        s = direct();
        s.hasReplyAction = false;
        assertEquals("no reply action", ReplyRules.skipReason(s));
        s = direct();
        s.groupConversation = true;
        assertEquals("group", ReplyRules.skipReason(s));
        // Besides the groupConversation flag, isGroup also returns true for a g.us id and for a
        // "name @ group" title with no id.
        assertTrue(ReplyRules.isGroup(seen(ReplyRules.WHATSAPP, "Team", "12036302@g.us", "hi")));
        assertTrue(ReplyRules.isGroup(seen(ReplyRules.WHATSAPP, "Ana @ Team", null, "hi")));
        s = direct();
        s.fromMe = true;
        assertEquals("own message", ReplyRules.skipReason(s));
        assertEquals("empty", ReplyRules.skipReason(seen(ReplyRules.WHATSAPP, "Ana", null, "  ")));
        assertEquals("unknown chat", ReplyRules.skipReason(seen(ReplyRules.WHATSAPP, " ", "x@y", "hi")));
    }

    @Test
    public void resolvesChat() {
        assertEquals("4915112345678", ReplyRules.chat(direct()).phone);
        // An @lid id fills lid and leaves phone null; a formatted phone title keeps only digits
        // and sets no name.
        ReplyRules.Chat lid = ReplyRules.chat(seen(ReplyRules.WHATSAPP, "", "123456789@lid", "hi"));
        assertEquals("123456789", lid.lid);
        assertNull(lid.phone);
        ReplyRules.Chat titled = ReplyRules.chat(seen(ReplyRules.WHATSAPP, "+1 (555) 123-4567", null, "hi"));
        assertEquals("15551234567", titled.phone);
        assertNull(titled.name);
        assertEquals("Ana", ReplyRules.chat(seen(ReplyRules.WHATSAPP, " Ana ", null, "hi")).name);
        // With neither title nor id there is nothing to answer, so chat returns null.
        assertNull(ReplyRules.chat(seen(ReplyRules.WHATSAPP, null, null, "hi")));
    }

    @Test
    public void idPhoneWinsAndNameIsCapped() {
        ReplyRules.Seen s = direct();
        s.title = "+1 (555) 123-4567";
        // A phone in the id outranks a phone-like title, and a 130-character title is cut to 120.
        assertEquals("4915112345678", ReplyRules.chat(s).phone);
        s.title = "n".repeat(130);
        assertEquals(120, ReplyRules.chat(s).name.length());
    }

    @Test
    public void dedupesWithinBound() {
        // With capacity 2, a and b fill the set, c makes a third key and pushes out a, so a later
        // counts as new again.
        ReplyRules.Recent recent = new ReplyRules.Recent(2);
        ReplyRules.Seen a = direct();
        ReplyRules.Seen b = direct();
        b.text = "b";
        ReplyRules.Seen c = direct();
        c.at = 2000L;
        assertTrue(recent.firstTime(a));
        assertFalse(recent.firstTime(direct()));
        assertTrue(recent.firstTime(b));
        assertFalse(recent.firstTime(a)); // a repeat does not refresh a's place
        assertTrue(recent.firstTime(c));  // evicts a, the oldest first-seen key
        assertTrue(recent.firstTime(a));
    }
}
