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
import java.util.List;

/** AutoDownloadService: an action downloading the newest issues of a group, with its notifications. */
public final class AutoDownloadExample extends AutoDownloadService {

    /** The issues of a group released in the last two days. */
    static final class NewestIssues extends Action {
        final String group;

        NewestIssues(String group) {
            this.group = group;
        }

        @Override
        public PdfDocument[] resolveDocuments(AppState state) {
            List<PdfDocument> newest = new ArrayList<>();
            for (PdfDocument doc : state.getPdfPlaces().findGroupByShortName(group).getDocuments()) {
                if (doc.getReleaseDate().getTime() > System.currentTimeMillis() - 2 * 86400000L) newest.add(doc);
            }
            return newest.toArray(new PdfDocument[0]);
        }

        @Override
        public NotificationCompat.Builder buildProgressNotification() {
            return new NotificationCompat.Builder(App.getInstance()).setSmallIcon(R.drawable.push_icon)
                    .setContentTitle("Neue " + group + "-Ausgaben werden geladen");
        }

        @Override
        public NotificationCompat.Builder buildCompletionNotification(boolean success) {
            return new NotificationCompat.Builder(App.getInstance()).setSmallIcon(R.drawable.push_icon)
                    .setContentTitle(success ? "Neue " + group + "-Ausgaben geladen" : "Nicht alle Ausgaben geladen");
        }
    }

    static void run() throws Exception {
        pendingActions.add(new NewestIssues("PRP"));
        Robolectric.buildService(AutoDownloadExample.class).create().startCommand(0, 1);
        App.getInstance().initApp(false); // as MainActivity.onResume does: posts "evAppInitDone" with the state
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        AppRun.settle(() -> {
            Notification n = shadowOf(nm).getNotification(124);
            String text = n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + " ("
                    + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + ")";
            if (text != null && !shown.contains(text)) shown.add(text);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0;
        }, 60000);
        System.out.println("AutoDownloadService, notifications: " + shown);
    }
}
