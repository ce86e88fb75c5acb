/*
 * Robolectric tests that drive the server list activity, the server editor and the widget picker
 * against servers saved through FileRepository, then check what the screens show and what ends up
 * stored. The static helpers are shared: store saves servers before an activity is built, so the
 * list reads them when it is created; stored reads them back for assertions; and row, text and
 * light read a laid-out list row. PingServiceTest imports row, text and light as well.
 */
package net.priridex.pingmyserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import net.priridex.pingmyserver.model.Ping;
import net.priridex.pingmyserver.model.ServerInfo;
import net.priridex.pingmyserver.model.ServerInfoCollection;
import net.priridex.pingmyserver.repositories.FileRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PingMyServerTest {

    /** Stores the named servers, the first pinged Ok 42 ms ago if ok is set, the others never. */
    static ServerInfoCollection store(boolean ok, String... names) {
        // Each server gets Interval 5 and an https url. The editor test below expects these to
        // show as "5", protocol position 1 and the url with the scheme removed.
        ServerInfoCollection servers = new ServerInfoCollection();
        for (String name : names) {
            ServerInfo server = new ServerInfo();
            server.Name = name;
            server.Url = "https://" + name + ".example.com";
            server.Interval = 5;
            servers.AddServer(server);
        }
        if (ok) {
            Ping ping = new Ping();
            ping.Date = new Date();
            ping.Latency = 42;
            ping.Result = Ping.PingResult.Ok;
            // Only the first server gets a LastPing. The others keep none, which the list shows as
            // "Waiting for information..." with a red light.
            servers.Servers.get(0).LastPing = ping;
        }
        // The servers must be saved before buildActivity, since the assertions expect the list to
        // show them on its first layout.
        FileRepository.getInstance().saveServers(RuntimeEnvironment.getApplication(), servers);
        return servers;
    }

    static ServerInfoCollection stored() {
        return FileRepository.getInstance().getServers(RuntimeEnvironment.getApplication());
    }

    public static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Idling the main looper runs the pending layout, so the ListView has child views. Without
        // it, getChildAt can return null.
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static int light(View view, int id) {
        // The shadow records which drawable resource the ImageView was created from, so tests can
        // compare it with R.drawable ids such as light_green.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherOpensEmptyListThatToastsAndDropsTheAdView() {
        // Started as a home screen starts it: the manifest's launcher intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.priridex.pingmyserver");
        // The launcher intent must resolve to PingMyServer, proving the manifest declares it as
        // the launcher activity.
        assertEquals(PingMyServer.class.getName(), launch.getComponent().getClassName());
        PingMyServer activity = Robolectric.buildActivity(PingMyServer.class, launch).setup().get();
        assertEquals("Ping my server", activity.getTitle().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals("Add an item to start monitoring!", ShadowToast.getTextOfLatestToast());
        // The ad view is expected to be gone from the view hierarchy, not just hidden.
        assertNull(activity.findViewById(R.id.adView));
    }

    @Test
    public void listShowsStoredServers() {
        store(true, "alpha", "beta");
        PingMyServer activity = Robolectric.buildActivity(PingMyServer.class).setup().get();

        View first = row(activity, 0);
        assertEquals("alpha", text(first, R.id.rowitem_name));
        // The 42 is the Latency that store set on the first server.
        assertEquals("latency: 42 ms", text(first, R.id.rowitem_lastlatency));
        assertTrue(text(first, R.id.rowitem_lastping).startsWith("last: "));
        assertEquals(R.drawable.light_green, light(first, R.id.row_imageview));

        View second = row(activity, 1);
        assertEquals("Waiting for information...", text(second, R.id.rowitem_lastping));
        // INVISIBLE rather than GONE, so the row keeps its layout when no latency is known.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.rowitem_lastlatency).getVisibility());
        assertEquals(R.drawable.light_red, light(second, R.id.row_imageview));
    }

    @Test
    public void addServerStoresItAndListShowsIt() {
        PingMyServer list = Robolectric.buildActivity(PingMyServer.class).setup().get();
        // This calls the add handler directly with no clicked view. The activity then starts the
        // editor for a result, which is picked up next.
        list.createNew(null);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        PingMyServerEditServer editor = Robolectric.buildActivity(PingMyServerEditServer.class, intent).setup().get();
        assertEquals("New server", editor.getTitle().toString());

        ((EditText) editor.findViewById(R.id.edittext_name)).setText("home");
        ((Spinner) editor.findViewById(R.id.spinner_protocol)).setSelection(1);
        ((EditText) editor.findViewById(R.id.edittext_url)).setText("example.com");
        ((EditText) editor.findViewById(R.id.edittext_repeat_time)).setText("3");
        ((CheckBox) editor.findViewById(R.id.chk_notify)).setChecked(true);
        editor.findViewById(R.id.button).performClick();

        assertTrue(editor.isFinishing());
        ServerInfo saved = stored().Servers.get(0);
        assertEquals("https://example.com", saved.Url);
        assertEquals(3, saved.Interval);
        assertTrue(saved.Notify);
        // Saving is expected to start some service; only that one was started is checked, not
        // which one.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor returns the new server's key under "new-server-key". The 0 is only the
        // default for a missing extra.
        assertEquals(saved.Key, shadowOf(editor).getResultIntent().getIntExtra("new-server-key", 0));
        // Feeding the editor's result back into the list is what makes the list show the new row.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("home", text(row(list, 0), R.id.rowitem_name));
    }

    @Test
    public void editorRefusesInvalidFields() {
        PingMyServerEditServer editor = Robolectric.buildActivity(PingMyServerEditServer.class).setup().get();
        EditText interval = (EditText) editor.findViewById(R.id.edittext_repeat_time);
        ((EditText) editor.findViewById(R.id.edittext_url)).setText("not a url");
        // This first click has an empty name, a url that isn't one and an empty interval, so all
        // three fields get an error.
        editor.findViewById(R.id.button).performClick();
        assertEquals("Mandatory", ((EditText) editor.findViewById(R.id.edittext_name)).getError().toString());
        assertEquals("Needs to be a url", ((EditText) editor.findViewById(R.id.edittext_url)).getError().toString());
        assertEquals("Mandatory", interval.getError().toString());

        interval.setText("0");
        editor.findViewById(R.id.button).performClick();
        // An interval of 0 is refused with the same "Mandatory" error as an empty field.
        assertEquals("Mandatory", interval.getError().toString());
        interval.setText("99999999999");
        editor.findViewById(R.id.button).performClick();
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), and the editor reports it as
        // "Error" rather than "Mandatory".
        assertEquals("Error", interval.getError().toString());

        assertFalse(editor.isFinishing());
        // None of the failed attempts may finish the editor or save anything.
        assertTrue(stored().Servers.isEmpty());
    }

    @Test
    public void sixthServerIsRefused() {
        // Five servers are already stored, which is the limit the toast names. createNew must
        // therefore show the toast and start no editor.
        store(false, "a", "b", "c", "d", "e");
        PingMyServer list = Robolectric.buildActivity(PingMyServer.class).setup().get();
        list.createNew(null);
        assertEquals("Only up to 5 servers are allowed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void tappingARowEditsThatServer() {
        // AddServer assigns each server's Key. The second server's key is the one the row tap must
        // pass on.
        int key = store(false, "alpha", "beta").Servers.get(1).Key;
        PingMyServer list = Robolectric.buildActivity(PingMyServer.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listView);
        listView.performItemClick(row(list, 1), 1, listView.getItemIdAtPosition(1));
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        // The list passes the tapped server's key to the editor as "item-id".
        assertEquals(key, intent.getIntExtra("item-id", 0));

        PingMyServerEditServer editor = Robolectric.buildActivity(PingMyServerEditServer.class, intent).setup().get();
        assertEquals("Edit server", editor.getTitle().toString());
        EditText name = (EditText) editor.findViewById(R.id.edittext_name);
        assertEquals("beta", name.getText().toString());
        assertEquals("beta.example.com", ((EditText) editor.findViewById(R.id.edittext_url)).getText().toString());
        assertEquals(1, ((Spinner) editor.findViewById(R.id.spinner_protocol)).getSelectedItemPosition());
        assertEquals("5", ((EditText) editor.findViewById(R.id.edittext_repeat_time)).getText().toString());

        name.setText("gamma");
        editor.findViewById(R.id.button).performClick();
        // Editing replaces the server with the same key instead of adding one. The count stays 2,
        // and the url is rebuilt from the unchanged spinner and host.
        assertEquals(2, stored().Servers.size());
        assertEquals("gamma", stored().getServerById(key).Name);
        assertEquals("https://beta.example.com", stored().getServerById(key).Url);
    }

    @Test
    public void deleteAsksThenRemovesTheServer() {
        store(true, "alpha", "beta");
        PingMyServer list = Robolectric.buildActivity(PingMyServer.class).setup().get();

        row(list, 0).findViewById(R.id.rowitem_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        // The negative button cancels. The looper is idled so any posted work has run before
        // storage is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, stored().Servers.size());

        row(list, 0).findViewById(R.id.rowitem_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming removes alpha, leaving one server. Row 0 is then beta, laid out in the view
        // alpha used.
        assertEquals(1, stored().Servers.size());
        View remaining = row(list, 0);
        assertEquals("beta", text(remaining, R.id.rowitem_name));
        // The recycled row that showed alpha's green light goes back to red.
        assertEquals(R.drawable.light_red, light(remaining, R.id.row_imageview));
    }

    @Test
    public void widgetPickerBindsTheTappedServer() {
        int key = store(false, "alpha").Servers.get(0).Key;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widgetId = widgets.createWidget(PingMyServerWidget.class, R.layout.ping_my_server_widget);
        // Starting the list with EXTRA_APPWIDGET_ID puts it in picker mode, which shows the
        // "Please, select an item" toast.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PingMyServer list = Robolectric.buildActivity(PingMyServer.class, intent).setup().get();
        assertEquals("Please, select an item", ShadowToast.getTextOfLatestToast());

        ListView listView = (ListView) list.findViewById(R.id.listView);
        listView.performItemClick(row(list, 0), 0, listView.getItemIdAtPosition(0));

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
        // The tapped server's key is stored in the "pref" preferences under "serverKey-" plus the
        // widget id, where the widget looks up its server.
        assertEquals(key, list.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("serverKey-" + widgetId, 0));
        // The bound widget's views are updated at once with the server's name.
        assertEquals("alpha", text(widgets.getViewFor(widgetId), R.id.appwidget_text));
    }
}
