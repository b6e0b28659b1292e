package com.rensavel.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric has no WebView provider, so WebView.createPrintDocumentAdapter gives null. This
 * WebView hands out a document adapter named as asked, as the provider does; it lays the page out
 * as one document but has no renderer to write it. Registered for the tests that print.
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PageAdapter(documentName);
    }

    public static final class PageAdapter extends PrintDocumentAdapter {
        public final String documentName;

        PageAdapter(String documentName) {
            this.documentName = documentName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal, WriteResultCallback callback) {
            callback.onWriteFailed("no page renderer on this host");
        }
    }
}
