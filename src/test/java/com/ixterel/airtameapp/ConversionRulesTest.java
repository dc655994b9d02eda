/*
 * Checks how conversion to slides fails and recovers in Documents mode, using Docs helpers and
 * ConversionTracker, and how CloudConvertService hands the server's answers to a ResultReceiver.
 * setUp clears the test folder, resets the managers as for a new process, turns on the convert
 * option and empties the tracker, so each test begins with no conversion tracked. The first two
 * tests follow a row's status text through Docs.follow. The last starts the service directly with
 * three requests and waits for three results.
 */
package com.ixterel.airtameapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;

import com.ixterel.airtameapp.conversion.ConversionTracker;
import com.ixterel.airtameapp.fragment.left.DocListFragment;
import com.ixterel.airtameapp.service.CloudConvertService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the failures on the way to slides, the service's answers, and the tracker on a retry. */
@RunWith(AppTestRunner.class)
public class ConversionRulesTest {
    /**
     * Lives under App.STORAGE and is deleted by setUp before every test.
     */
    private static final File ROOT = new File(App.STORAGE, "ConversionRulesTest");

    @Before
    public void setUp() throws Exception {
        Docs.delete(ROOT);
        Docs.documentsMode();
        // A new process: the lists are scanned again
        CloudTest.newManagers();
        // commit writes the option that allows conversion synchronously, before any test starts
        // the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_app_options", Context.MODE_PRIVATE)
                .edit().putBoolean("com.ixterel.airtameapp.convert_allowed", true).commit();
        // The tracker is emptied after conversion is allowed, so the count of 1 asserted on the
        // retry counts only that retry.
        ConversionTracker.allowConversion();
        ConversionTracker.clear();
    }

    private static View panel(ExplorerActivity explorer) {
        // The conversionDone view inside the fragment in the explorer container, shown once a
        // conversion ends, here a failed one.
        return explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container).getView().findViewById(R.id.conversionDone);
    }

    @Test
    public void unreadablePdfFailsAndARetryAfterTheFileIsMendedStartsAfreshUnderTheSameKey() throws Exception {
        File folder = new File(ROOT, "Broken");
        File pdf = new File(folder, "broken.pdf");
        folder.mkdirs();
        // Plain text with a .pdf name, so its conversion must fail.
        Files.write(pdf.toPath(), "not a pdf".getBytes("UTF-8"));
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, folder, pdf);

        Docs.tapSideIcon(list, pdf);
        // Follows the row's status until it reads "Conversion failed", with 20000 passed as the
        // limit.
        Docs.follow(list, pdf, "Conversion failed", 20000);
        App.run(300);
        assertEquals(View.VISIBLE, panel(explorer).getVisibility());

        // The same path is rewritten as a readable three-page PDF, so the retry keeps the same
        // file and tracker key.
        Docs.pdf(pdf, 3);
        panel(explorer).performClick();
        // The retry is tracked under the absolute path, and only once: the failed run left no
        // second entry.
        assertNotNull(ConversionTracker.get(pdf.getAbsolutePath()));
        assertEquals(1, ConversionTracker.nbTotal());
        List<String> seen = Docs.follow(list, pdf, "3 slides", 20000);
        // The first status seen must be a fresh progress line such as "Converting 1 / 3 slides...
        // 33%", with a two-digit percentage, so the retry starts over and does not resume the
        // failed state.
        assertTrue(seen.toString(), seen.get(0).matches("Converting [123] / 3 slides... [1-9][0-9]%"));
    }

    @Test
    public void withoutNetworkOnlyLocalPdfsConvert() throws Exception {
        File folder = new File(ROOT, "Offline");
        File pdf = Docs.pdf(new File(folder, "offline.pdf"), 1);
        File odp = Docs.odp(new File(folder, "offline.odp"), "One");
        ExplorerActivity explorer = App.start();
        DocListFragment list = Docs.open(explorer, folder, odp);
        // Removing the active network after the list is open makes the taps below run offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        // The ODP needs the conversion server, so the tap shows the network banner, tracks
        // nothing, and leaves the status at "Needs to be converted".
        Docs.tapSideIcon(list, odp);
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.networkStatus).getVisibility());
        assertNull(ConversionTracker.get(odp.getAbsolutePath()));
        assertEquals("Needs to be converted", Docs.status(list, odp));
        // A local PDF converts without the network and reaches "1 slide".
        Docs.tapSideIcon(list, pdf);
        Docs.follow(list, pdf, "1 slide", 20000);
    }

    /** The service's answers as CloudConvertService hands them on: 0 with the body, -1 on an error code, also to an upload. */
    @Test
    public void serviceAnswersAreHandedOnWithTheirCodes() throws Exception {
        App.start();
        final List<Object[]> results = new ArrayList<>();
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Each result is kept as its code and the response_result string, or null when no
                // data came with it.
                results.add(new Object[] {resultCode, resultData == null ? null : resultData.getString("com.ixterel.airtameapp.response_result")});
            }
        };
        String server = System.getProperty("conversion.server.url");
        Bundle create = new Bundle();
        // The first request is a POST to the server root naming the input and output formats, the
        // second a GET to an unknown path, the third an upload POST of a one-page PDF to that
        // path.
        create.putString("inputformat", "odp");
        create.putString("outputformat", "jpg");
        Bundle upload = new Bundle();
        upload.putString("input", "upload");
        upload.putString("outputformat", "jpg");
        upload.putString("file", Docs.pdf(new File(ROOT, "upload.pdf"), 1).getPath());
        // All three are started before waiting, and the assertions read the results by index, so
        // they expect the answers in the order the requests were sent.
        for (Object[] request : new Object[][] {{server, "POST", create}, {server + "/unknown", "GET", null}, {server + "/unknown", "POST", upload}}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudConvertService.class)
                    .setData(Uri.parse((String) request[0]))
                    .putExtra("com.ixterel.airtameapp.http_verb", (String) request[1])
                    .putExtra("com.ixterel.airtameapp.request_params", (Bundle) request[2])
                    .putExtra("com.ixterel.airtameapp.response_receiver", receiver);
            RuntimeEnvironment.getApplication().startService(intent);
        }
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 3;
            }
        });
        assertEquals(0, results.get(0)[0]);
        assertTrue((String) results.get(0)[1], ((String) results.get(0)[1]).matches("\\{\"id\":\"p\\d+\",\"url\":\"//127.0.0.1:\\d+/process/p\\d+\"}"));
        // An error status gives -1 with no body for the GET, and -1 again for the upload.
        assertEquals(-1, results.get(1)[0]);
        assertNull(results.get(1)[1]);
        assertEquals(-1, results.get(2)[0]);
    }
}
