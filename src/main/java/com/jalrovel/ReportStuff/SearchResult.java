/*
 * Lists reports from one of three sources picked by the SearchWhere extra. "Last" parses the
 * tagged string DBAdapter builds, "online" asks the SearchRSs2 SOAP service on a worker thread,
 * and any other value reads the reports saved on the device after refreshing their distances.
 * Every source fills m_Reports with String[] rows indexed by the TAGS constants, and ShowList
 * binds those rows to a two-line list whose positions the click handlers use to index m_Reports.
 * On the online path the worker only fetches the reply; parsing, dismissing the progress dialog
 * and showing the list are posted back to the main looper, so m_Reports and the views change on
 * the main thread only.
 */
package com.jalrovel.ReportStuff;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * List of reports: the last ones gone to ("Last"), the ones saved on the device ("myRSs") or an
 * online search ("online"). A tap opens the report's details, a long press sends feedback on it.
 */
public class SearchResult extends ListActivity {

    /**
     * Name of the shared-preferences file; CodeVersion is read from it, with 0 when absent, and
     * sent with each online search.
     */
    public static final String thePrefs = "MyPrefs";
    private DBAdapter dbHelper;
    private ProgressDialog m_ProgressDialog = null;
    /**
     * One String[] of TAGS.length (11) entries per report; a list position is the index into this
     * list, which the tap and long-press handlers rely on.
     */
    ArrayList<String[]> m_Reports = new ArrayList<>();
    /**
     * SplashMessage carries the raw online reply from the worker thread to the Runnable posted on
     * the main thread.
     */
    String SearchWhere, RSName, RSHashtag, SearchStatus, MyID, SplashMessage;
    double MyLat, MyLon;
    int CodeVersion;
    /**
     * Formats a distance in km to one decimal with grouping, e.g. 1234.56 becomes "1,234.6".
     */
    final DecimalFormat df1 = new DecimalFormat("#,###,###,##0.0");

    // The fields of one report, in the order of the tagged list sFetchAllRSLast and SearchRSs2 build
    static final String[] TAGS = {"RSNo", "Lat", "Lon", "Dist", "Desc", "Date", "Nfy", "User", "SURL", "cPI", "Stat"};
    /**
     * Positions in a report row; they must stay in step with TAGS and with the column order
     * ReadSavedReports copies.
     */
    static final int RSNO = 0, LAT = 1, LON = 2, DIST = 3, DESC = 4, DATE = 5, NFY = 6, USER = 7, SURL = 8, CPI = 9, STAT = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.colourBack));
        dbHelper = new DBAdapter(this);
        dbHelper.open();
        CodeVersion = getSharedPreferences(thePrefs, MODE_PRIVATE).getInt("CodeVersion", 0);

        // getExtras() returns null when the intent carries no extras, and SearchWhere has no
        // default, so the starting intent must supply SearchWhere or onCreate throws.
        Bundle extras = getIntent().getExtras();
        SearchWhere = extras.getString("SearchWhere");
        MyLat = extras.getDouble("MyLat");
        MyLon = extras.getDouble("MyLon");
        // A missing name, hashtag, status or ID falls back to "", "", "Any" or "999".
        RSName = extras.getString("RSName", "");
        RSHashtag = extras.getString("RSHashtag", "");
        SearchStatus = extras.getString("SearchStatus", "Any");
        MyID = extras.getString("MyID", "999");

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so onListItemClick is not also run for it.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(SearchResult.this, rscomment.class);
                i.putExtra("RSName", m_Reports.get(position)[DESC]);
                i.putExtra("RSNo", m_Reports.get(position)[RSNO]);
                startActivity(i);
                return true;
            }
        });

        if (SearchWhere.equals("online")) {
            // Indeterminate and shown before the worker starts; only the Runnable posted by
            // ExecSearchOnline dismisses it.
            m_ProgressDialog = ProgressDialog.show(this, "Please wait...", "Searching online ...", true);
            ExecSearchOnline();
        } else {
            if (SearchWhere.equals("Last")) {
                ReadTaggedList(dbHelper.sFetchAllRSLast(MyLat, MyLon));
            } else {
                ReadSavedReports();
            }
            // The local sources fill the list synchronously, so it can be shown at once; the
            // online path calls ShowList from its posted Runnable instead.
            ShowList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) dbHelper.close();
    }

    /**
     * Reads a tagged list: "OK" and the count in 6 characters, then each field followed by its
     * closing tag. Anything that isn't "OK..." lists nothing.
     */
    void ReadTaggedList(String s) {
        m_Reports.clear();
        // "None" and "Error: ..." replies fail this check and leave the list empty, so ShowList
        // shows its "No Reports found." toast.
        if (!s.startsWith("OK")) return;
        // The first six characters, "OK" and the count, are skipped; the count itself is never
        // read, and the loop instead runs while another "</Stat>" closes a row.
        int pos = 6;
        while (s.indexOf("</Stat>", pos) >= 0) {
            String[] report = new String[TAGS.length];
            for (int f = 0; f < TAGS.length; f++) {
                // Fields carry no opening tag: each runs from pos to its own closing tag, and pos
                // then moves past "</" + name + ">", the name's length plus 3. For "Bench</Desc>"
                // at pos, the field is "Bench" and pos lands 4 + 3 = 7 characters after end.
                int end = s.indexOf("</" + TAGS[f] + ">", pos);
                report[f] = s.substring(pos, end);
                pos = end + TAGS[f].length() + 3;
            }
            m_Reports.add(report);
        }
    }

    /** The reports saved on the device, with their distance from here, nearest first. */
    void ReadSavedReports() {
        // First pass: writes each saved report's distance from MyLat/MyLon into its row, so the
        // second query returns current distances; lat and lon are stored as text and must parse as
        // doubles.
        Cursor c = dbHelper.fetchAllRSDist();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            dbHelper.UpdateDist(c.getLong(c.getColumnIndexOrThrow("_id")), mDistance2(MyLat, MyLon,
                    Double.parseDouble(c.getString(c.getColumnIndexOrThrow("lat"))),
                    Double.parseDouble(c.getString(c.getColumnIndexOrThrow("lon")))));
        }
        c.close();

        m_Reports.clear();
        // Second pass: rows matching the name part and status, copied column by column in TAGS
        // order.
        c = dbHelper.searchRSsDist(RSName, SearchStatus);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            m_Reports.add(new String[]{c.getString(c.getColumnIndexOrThrow("RSno")), c.getString(c.getColumnIndexOrThrow("lat")),
                    c.getString(c.getColumnIndexOrThrow("lon")), c.getString(c.getColumnIndexOrThrow("Dist")),
                    c.getString(c.getColumnIndexOrThrow("description")), c.getString(c.getColumnIndexOrThrow("sCreated")),
                    c.getString(c.getColumnIndexOrThrow("notify")), c.getString(c.getColumnIndexOrThrow("owner")),
                    c.getString(c.getColumnIndexOrThrow("shorturl")), c.getString(c.getColumnIndexOrThrow("photoinfo")),
                    c.getString(c.getColumnIndexOrThrow("status"))});
        }
        c.close();
    }

    void ShowList() {
        // The adapter is still set when the list is empty, so an empty result replaces whatever
        // list was shown before.
        if (m_Reports.isEmpty())
            Toast.makeText(getApplicationContext(), "No Reports found.", Toast.LENGTH_LONG).show();

        // The base adapter writes the array's toString into text1; getView then overwrites it with
        // the description and fills text2 with number, distance and status.
        setListAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_2, android.R.id.text1, m_Reports) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // DIST must parse as a double; "12.34" shows as "12.3 km".
                String[] r = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(r[DESC]);
                ((TextView) v.findViewById(android.R.id.text2)).setText(r[RSNO] + "   "
                        + df1.format(Double.parseDouble(r[DIST])) + " km   " + r[STAT]);
                // Exactly "Open" gets the open colour; any other status, including null, gets the
                // closed colour.
                v.setBackgroundColor(ContextCompat.getColor(SearchResult.this,
                        "Open".equals(r[STAT]) ? R.color.StatusOpen : R.color.StatusClosed));
                return v;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String[] r = m_Reports.get(position);
        // A report found online is kept on the device, marked Lose, so its details can be read
        if (!dbHelper.RSExists(r[RSNO])) {
            // Only when the number isn't already on the device, so a saved report keeps its own
            // row; blanks and zeros fill the fields a list row doesn't carry.
            dbHelper.createLocalReport(r[RSNO], r[DESC], r[LAT], r[LON], "", "", "", "", r[CPI], r[DATE],
                    0, 0, "", 0, "Lose", r[NFY], r[SURL], r[USER], r[STAT]);
        }
        // RSDetails gets the report number, notify flag, short URL and owner from the row, plus
        // the device's own position.
        Intent i = new Intent(this, RSDetails.class);
        i.putExtra("CalledFrom", "Search");
        i.putExtra("RSNo", r[RSNO]);
        i.putExtra("Notify", r[NFY]);
        i.putExtra("SURL", r[SURL]);
        i.putExtra("Username", r[USER]);
        i.putExtra("MyLat", MyLat);
        i.putExtra("MyLon", MyLon);
        startActivity(i);
    }

    private void ExecSearchOnline() {
        // Bound to the main looper so the reply is handled on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A new single-thread executor per search runs SearchOnline off the main thread, where a
        // network call would block the UI.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SplashMessage = SearchOnline();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the main thread: parse, then dismiss, then show, so the list appears
                        // as the dialog goes.
                        ReadTaggedList(SplashMessage);
                        m_ProgressDialog.dismiss();
                        ShowList();
                    }
                });
            }
        });
    }

    /** Returns the tagged list of matches, "None", or text starting with "Error". */
    public String SearchOnline() {
        // Every property is sent as a string, e.g. MyLat 51.5 goes as "51.5".
        SoapObject request = new SoapObject("https://www.reportservice.example/", "SearchRSs2");
        request.addProperty("UID", MyID);
        request.addProperty("NamePart", RSName);
        request.addProperty("NumberPart", RSHashtag);
        request.addProperty("Status", SearchStatus);
        request.addProperty("Lat", String.valueOf(MyLat));
        request.addProperty("Lon", String.valueOf(MyLon));
        request.addProperty("CodeVersion", String.valueOf(CodeVersion));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 encode the request the way .NET ASMX services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.reportservice.example/WebServiceRS.asmx");
        try {
            androidHttpTransport.call("https://www.reportservice.example/SearchRSs2", envelope);
            // Any failure, including a reply that isn't a single primitive and so fails this cast,
            // returns "Error: " plus the exception message, which ReadTaggedList treats as no
            // results.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            return response.toString();
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    /** Haversine distance in km between two points given in degrees; DBAdapter calls it here. */
    public static double mDistance2(double lat1, double lon1, double lat2, double lon2) {
        // Delegates to RS.mDistance2, so distances here and in RS come from one calculation.
        return RS.mDistance2(lat1, lon1, lat2, lon2);
    }
}
