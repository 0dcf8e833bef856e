package com.obnomex.landeszeitung.xmlfeatures;

import com.obnomex.p4p.model.PdfDocument;

import java.util.Comparator;

/**
 * A comparator over PdfDocument with no methods of its own.
 */
abstract class ThemenMonitorManager$1 implements Comparator<PdfDocument> {
}
