import com.norvetra.cambwa.ReplyRules;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Plays the notification listener's part: reads notifications from standard input, one a line,
 * tab-separated (package, title, conversation id, time, text), and prints what the library decides.
 * Every line has a reply action and is not from us. Argument "business" listens to the business app.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        String listened = ReplyRules.listenedApp(args.length > 0 && args[0].equals("business"));
        ReplyRules.Recent recent = new ReplyRules.Recent(100);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("\t", -1);
            ReplyRules.Seen seen = new ReplyRules.Seen();
            seen.pkg = f[0];
            seen.title = f[1];
            seen.conversationId = f[2];
            seen.at = Long.parseLong(f[3]);
            seen.text = f[4];
            seen.hasReplyAction = true;
            String reason = ReplyRules.skipReason(seen, listened);
            if (reason != null) {
                System.out.println("skip: " + reason);
            } else if (!recent.firstTime(seen)) {
                System.out.println("repeat");
            } else {
                ReplyRules.Chat c = ReplyRules.chat(seen);
                System.out.println("reply: phone=" + c.phone + " lid=" + c.lid + " name=" + c.name);
            }
        }
    }
}
