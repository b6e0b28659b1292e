/*
 * Prints whatever the Capacitor WebView currently shows through Android's print framework. The job
 * name from JS, default "rensavel", names both the adapter and the job. The work runs on the UI
 * thread, where the WebView must be used, and any exception rejects the call.
 */
package com.rensavel;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Opens the Android print dialog with the WebView's page.
@CapacitorPlugin(name = "TechnoPrint")
public class TechnoPrintPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        final String jobName = call.getString("name", "rensavel");
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adapter = getBridge().getWebView().createPrintDocumentAdapter(jobName);
                printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
                // Resolving means the print dialog was started, not that printing finished.
                call.resolve();
            } catch (Exception e) {
                call.reject("print failed", e);
            }
        });
    }
}
