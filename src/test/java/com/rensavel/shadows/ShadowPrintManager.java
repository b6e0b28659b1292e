package com.rensavel.shadows;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no print service: PrintManager.print finds no spooler and returns without
 * showing anything. This print manager keeps the job that the print dialog would have been opened
 * for (name and document adapter). Registered for the tests that print.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static String lastJobName;
    public static PrintDocumentAdapter lastAdapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        lastJobName = printJobName;
        lastAdapter = documentAdapter;
        return null;
    }
}
