/*
 * Lets an archived PDF document take part in date ordering, with timestamp, year, month and order
 * all taken straight from the wrapped document. The constructor also looks in the first subgroup
 * of the document's root group for documents with the same release date and fetches the archived
 * form of each.
 */
package com.obnomex.landeszeitung.model;

import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.dateorder.DateOrdered;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocSet implements DateOrdered {

    protected PdfDocumentArchived archivedDocument;

    public DocSet(PdfDocumentArchived archivedDocument) {
        this.archivedDocument= archivedDocument;

        final LuneburgerApp app = LuneburgerApp.getInstance2();
        final PdfDocument reference = this.archivedDocument;
        final Date maxDate = new Date(Long.MAX_VALUE);

        final ArrayList<PdfDocument> similar = new ArrayList<>();

        List<PdfGroup> subgroups = reference.getGroup().getRootGroup().getSubgroups();
        PdfGroup docGroup = null;

        // Only the first subgroup is used
        if (subgroups != null) {
            for (PdfGroup group : subgroups) {
                docGroup = group;
                break;
            }
        }

        // docGroup stays null when the subgroup list is null or empty, and then no documents are
        // looked up.
        if (docGroup != null) {

            ArchiveModel archiveModel = App.getInstance().getArchiveModel();

            for (PdfDocument doc : docGroup.getDocuments()) {

                // Date.equals compares millisecond values, so only documents released at exactly
                // the same instant as the reference match, not merely those from the same day.
                if (reference.getReleaseDate().equals(doc.getReleaseDate())) {

                    similar.add(archiveModel.getArchivedDocument (doc));
                }
            }
        }
    }

    @Override
    public long getTimestamp() {
        return archivedDocument.getTimestamp();
    }

    @Override
    public int getYear() {
        return archivedDocument.getYear();
    }

    @Override
    public int getMonth() {
        return archivedDocument.getMonth();
    }

    public PdfDocumentArchived getArchivedDocument() {
        return this.archivedDocument;
    }

    @Override
    public int getOrder() {
        return archivedDocument.getOrder();
    }
}
