package com.obnomex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.PdfDocument;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** AutoDownloadService: an action downloading the newest issues of a group, with its notifications. */
public final class AutoDownloadExample extends AutoDownloadService {

    /** The issues of a group released in the last two days. */
    static final class NewestIssues extends Action {
        final String group;
        final List<NotificationCompat.Builder> notifications = new ArrayList<>();

        NewestIssues(String group) {
            this.group = group;
        }

        @Override
        public PdfDocument[] resolveDocuments(AppState state) {
            List<PdfDocument> newest = new ArrayList<>();
            for (PdfDocument doc : state.getPdfPlaces().findGroupByShortName(group).getDocuments()) {
                // Keeps issues released within the last 48 hours: 2 * 86400000L is 172,800,000 ms.
                // The L suffix keeps the product in long arithmetic.
                if (doc.getReleaseDate().getTime() > System.currentTimeMillis() - 2 * 86400000L) newest.add(doc);
            }
            return newest.toArray(new PdfDocument[0]);
        }

        @Override
        public NotificationCompat.Builder buildProgressNotification() {
            return note("Neue " + group + "-Ausgaben werden geladen");
        }

        @Override
        public NotificationCompat.Builder buildCompletionNotification(boolean success) {
            return note(success ? "Neue " + group + "-Ausgaben geladen" : "Nicht alle Ausgaben geladen");
        }

        PdfDocument[] issues() {
            return documents;
        }

        NotificationCompat.Builder note(String title) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(App.getInstance())
                    .setSmallIcon(R.drawable.push_icon).setContentTitle(title);
            // Every builder the service asks for is kept, so run() can later read the title and
            // progress each notification showed.
            notifications.add(b);
            return b;
        }
    }

    static NewestIssues run() throws Exception {
        NewestIssues action = new NewestIssues("PRP");
        // The action is queued before the service is built and started.
        pendingActions.add(action);
        AutoDownloadExample service = Robolectric.buildService(AutoDownloadExample.class).create().startCommand(0, 1).get();
        App.getInstance().initApp(false); // as MainActivity.onResume does: posts "evAppInitDone" with the state
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 60 s until notification 124 exists and no longer carries a progress bar
        // (progress max 0).
        AppRun.settle(() -> {
            Notification n = shadowOf(nm).getNotification(124);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0;
        }, 60000);
        // Insertion order is kept and identical lines collapse, so a progress step shown twice,
        // e.g. "3/5", is listed once.
        Set<String> shown = new LinkedHashSet<>();
        for (NotificationCompat.Builder b : action.notifications) {
            Notification n = b.build();
            int max = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            // Title alone, or title plus progress such as " 2/4" when a bar was shown.
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + (max > 0 ? " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : ""));
        }
        List<String> issues = new ArrayList<>();
        for (PdfDocument doc : action.issues()) {
            // The files now in each issue's download directory.
            issues.add(doc.getDocumentId() + " " + doc.getName() + " " + Arrays.toString(App.getInstance().getDownloadDir(doc).getDir().list()));
        }
        System.out.println("AutoDownloadService: downloaded " + issues + "; notifications " + shown
                + "; service stopped itself: " + shadowOf(service).isStoppedBySelf());
        return action;
    }
}
