package com.norvetra.cambwa;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure decision logic: we only touch direct 1:1 chats, never groups, never our own
 * messages, never summaries, and we dedupe.
 */
public final class ReplyRules {

    public static final String WHATSAPP = "com.whatsapp";
    public static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";

    /** What the notification listener captured about one incoming notification. */
    public static final class Seen {
        public String pkg;            // com.whatsapp or com.whatsapp.w4b
        public String title;          // conversation title (sender or group name)
        public String conversationId; // WhatsApp conversation id: "<phoneOrLid>@s.whatsapp.net"/"@lid"/"@g.us" ...
        public String text;           // message body
        public long at;               // notification time
        public boolean hasReplyAction;  // a RemoteInput (inline reply) exists
        public boolean fromMe;          // sender is us?
        public boolean groupConversation; // notification marked as a group conversation
        public boolean groupSummary;      // summary notification
    }

    public static final class Chat {
        /** digits-only JID user or digits of a phone-number title; may be null */
        public final String phone;
        /** LID user number; null when the conversation id is not a LID */
        public final String lid;
        /** human name from the title; null when the title is empty or a phone number */
        public final String name;
        Chat(String phone, String lid, String name) { this.phone = phone; this.lid = lid; this.name = name; }
    }

    private ReplyRules() {}

    private static final Pattern JID =
            Pattern.compile("^(\\d{8,15})@(s\\.whatsapp\\.net|c\\.us)");
    private static final Pattern LID = Pattern.compile("^(\\d{6,25})@lid");
    private static final Pattern PHONE_TITLE =
            Pattern.compile("^\\+?[\\d\\s\\-()]{8,}$");
    /** group titles look like "Name @ Group" */
    private static final Pattern GROUP_TITLE = Pattern.compile("^.+ @ .+$");

    public static String listenedApp(boolean useBusiness) {
        return useBusiness ? WHATSAPP_BUSINESS : WHATSAPP;
    }

    /** Skip check that also requires the notification to come from the listened app. */
    public static String skipReason(Seen seen, String listenedApp) {
        // A personal WhatsApp notification gets its own reason when Business is being listened to,
        // and this is checked before the general package mismatch below.
        if (WHATSAPP.equals(seen.pkg) && WHATSAPP_BUSINESS.equals(listenedApp)) {
            return "personal WhatsApp";
        }
        if (!listenedApp.equals(seen.pkg)) return "not WhatsApp";
        return skipReason(seen);
    }

    /** Returns a short reason to skip, or null when the message is an eligible candidate. */
    public static String skipReason(Seen seen) {
        // Without a listened app, either WhatsApp package is accepted.
        if (!WHATSAPP.equals(seen.pkg) && !WHATSAPP_BUSINESS.equals(seen.pkg)) {
            return "not WhatsApp";
        }
        if (seen.groupSummary) return "summary";
        if (!seen.hasReplyAction) return "no reply action";
        if (isGroup(seen)) return "group";
        if (seen.fromMe) return "own message";
        if (seen.text == null || seen.text.trim().isEmpty()) return "empty";
        // The chat lookup runs last because it is the only check that uses regexes on the id and
        // title.
        if (chat(seen) == null) return "unknown chat";
        return null;
    }

    public static boolean isGroup(Seen seen) {
        if (seen.groupConversation) return true;
        if (seen.conversationId != null && seen.conversationId.contains("@g.us")) return true;
        return seen.title != null && GROUP_TITLE.matcher(seen.title).matches();
    }

    /** Extract a contact handle, or null if this chat cannot be resolved safely. */
    public static Chat chat(Seen seen) {
        String phone = null;
        String lid = null;
        if (seen.conversationId != null) {
            Matcher m = JID.matcher(seen.conversationId);
            // Both patterns are anchored at the start only, so any trailing text after the domain
            // is ignored. The JID and LID domains differ, so at most one of them matches.
            if (m.find()) phone = m.group(1);
            Matcher ml = LID.matcher(seen.conversationId);
            if (ml.find()) lid = ml.group(1);
        }

        String title = seen.title == null ? "" : seen.title.trim();
        // A title that looks like a phone number supplies the phone digits;
        // any other non-empty title is used as the name.
        String name = null;
        if (PHONE_TITLE.matcher(title).matches()) {
            // A phone taken from the conversation id wins over the title. For example, the title
            // "+1 (555) 123-4567" gives "15551234567".
            if (phone == null) phone = title.replaceAll("\\D", "");
        } else if (!title.isEmpty()) {
            // Names are capped at 120 characters.
            name = title.length() > 120 ? title.substring(0, 120) : title;
        }

        // A name alone is enough to resolve a chat.
        if (phone == null && lid == null && name == null) return null; // not automatable
        return new Chat(phone, lid, name);
    }

    /** Dedupe window for the same notification firing repeatedly. Bounded: last N entries. */
    public static final class Recent {
        private final int max;
        private final Map<String, Boolean> keys;

        public Recent(int max) {
            this.max = max;
            // Insertion order (accessOrder false) means a repeated key keeps its original
            // position, so eviction always drops the oldest first-seen entry.
            this.keys = new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > Recent.this.max;
                }
            };
        }

        /** True if this (chat, time, text) was not seen recently; records it either way. */
        public synchronized boolean firstTime(Seen seen) {
            Chat c = ReplyRules.chat(seen);
            // The id prefers phone, then LID, then name, so the same chat gives the same key while
            // its phone stays resolvable.
            String id = c == null ? "" : (c.phone != null ? c.phone : (c.lid != null ? c.lid : c.name));
            String key = id + "|" + seen.at + "|" + seen.text;
            // put returns null only when the key was absent, so a repeat leaves the map unchanged
            // and returns false.
            return keys.put(key, Boolean.TRUE) == null;
        }
    }
}
